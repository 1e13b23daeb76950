/*
 * Tests AudioCacheService under Robolectric against a loopback HTTP server started fresh for each
 * test. setUp serves an HTML page for paths ending in .html and a fixed sound body for every other
 * path, registers a local-broadcast receiver that collects every result intent into results,
 * creates the service through AndroidHost and selects "cache.dat". Each test calls a service
 * method or starts an intent, calls host.settle(), and then checks the collected broadcasts, the
 * service's item states, the files on disk and saved cache maps.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every result action is this prefix plus a result name such as DOWNLOADED; the receiver and
     * result() build actions the same way.
     */
    private static final String BROADCAST = "com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.";
    private static final String EXTRA = "com.calrelor.suarapengusirtikusdannyamuk.extra.";
    /**
     * Shared by the server and the tests, so a downloaded file can be compared byte for byte with
     * the body that was served.
     */
    private static final byte[] SOUND = new byte[100000];
    private HttpServer server;
    private String soundUrl;
    private String pageUrl;
    private AndroidHost host;
    private AudioCacheService cache;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SOUND, (byte) 7);
        // Port 0 lets the system choose a free port, which the URLs then read back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The content type follows the path: index.html is served as text/html and tones/a.wav
            // as audio/wav, which is what the error test relies on.
            final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            final byte[] body = page ? "<html></html>".getBytes() : SOUND;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            // Passing body.length sends a fixed Content-Length rather than a chunked reply.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        soundUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/a.wav";
        pageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/index.html";

        host = new AndroidHost();
        final IntentFilter filter = new IntentFilter();
        // One action for each result the tests look for; a broadcast with any other action is not
        // collected.
        for (String result : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        cache = host.service(AudioCacheService.class);
        cache.selectCache("cache.dat", false);
        // Broadcasts raised by the first cache selection are dropped so each test sees only its
        // own results.
        host.settle();
        results.clear();
    }

    @After
    public void tearDown() {
        // Stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /**
     * Returns the first collected intent with that result and throws AssertionError if there is
     * none, so a bare call serves as an assertion.
     */
    private Intent result(String name) {
        for (Intent intent : results) {
            if (intent.getAction().equals(BROADCAST + name)) {
                return intent;
            }
        }
        throw new AssertionError("no " + name + " among the results");
    }

    /**
     * Asserts that the service accepted the download before settling.
     */
    private void download(String url) {
        assertTrue(cache.downloadFile(url));
        host.settle();
    }

    @Test
    public void downloadLandsTheFileAndASecondOneFindsItInTheCache() throws Exception {
        download(soundUrl);
        result("DOWNLOADED");
        assertTrue(cache.isCached(soundUrl));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(soundUrl).status);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getItemPath(soundUrl)).toPath()));
        // The last download ending saves the cache.
        assertTrue(AudioCacheMap.load(host.app, "cache.dat").isCached(soundUrl));

        results.clear();
        download(soundUrl);
        // A repeat download of a cached URL yields exactly one broadcast.
        assertEquals(1, results.size());
        result("ALREADY_IN_CACHE");
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(soundUrl).status);
        assertTrue(cache.isCached(soundUrl));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no transfer started, the download notification comes down at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile(pageUrl));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlReplyEndsInAnErrorWithItsMessage() {
        download(pageUrl);
        // The error broadcast carries the URL in FILE and a message naming the rejected content
        // type.
        assertEquals(pageUrl, result("ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(result("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(pageUrl).status);
        assertFalse(cache.isCached(pageUrl));
        assertFalse(new File(cache.getItemPath(pageUrl)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheItemIsNoLongerCached() {
        download(soundUrl);
        final File file = new File(cache.getItemPath(soundUrl));
        assertTrue(cache.deleteItem(soundUrl));
        host.settle();
        result("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(soundUrl));
        // Deleting an item that is no longer cached returns false.
        assertFalse(cache.deleteItem(soundUrl));
    }

    @Test
    public void savedCacheComesBackThroughALoad() {
        download(soundUrl);
        final String path = cache.getItemPath(soundUrl);
        results.clear();
        host.start(new Intent("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        result("SAVED");

        // Once "cache.dat" is registered with null, selecting it again shows the item as not
        // cached until settling delivers LOADED; after that the item comes back with the same path
        // that was saved.
        AudioCacheService.registerCacheMap("cache.dat", null);
        cache.selectCache("cache.dat", false);
        assertFalse(cache.isCached(soundUrl));
        host.settle();
        result("LOADED");
        assertTrue(cache.isCached(soundUrl));
        assertEquals(path, cache.getItemPath(soundUrl));
    }

    @Test
    public void loadOfAMissingFileEndsInAnError() {
        host.start(new Intent("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "missing.dat"));
        // A load of a file that does not exist raises ERROR.
        result("ERROR");
    }

    @Test
    public void downloadStampedWithAnotherCacheIsRecordedInThatCache() throws Exception {
        assertTrue(cache.downloadFile(soundUrl));
        // The cache changes while the download is still pending; the finished download is written
        // into "cache.dat" and not into the newly selected "other.dat".
        cache.selectCache("other.dat", false);
        host.settle();
        result("DOWNLOADED");
        assertFalse(cache.isCached(soundUrl));
        final AudioCacheMap first = AudioCacheMap.load(host.app, "cache.dat");
        assertTrue(first.isCached(soundUrl));
        assertTrue(new File(first.getPath(soundUrl)).exists());
    }

    @Test
    public void mergeAndDeleteMergesAnOldCacheIntoTheCurrentOneAndDeletesIt() throws Exception {
        // An old cache map with one kept entry, saved to "old.dat" to be merged.
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename("http://old/b.wav", "b.wav");
        old.setKeep("http://old/b.wav", true);
        old.save(host.app, "old.dat");
        download(soundUrl);

        // After the merge both the old entry and the downloaded one are cached, "old.dat" is
        // removed, and wasNotFound reports it.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        result("LOADED");
        assertTrue(cache.isCached("http://old/b.wav"));
        assertTrue(cache.isCached(soundUrl));
        assertFalse(host.app.getFileStreamPath("old.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "old.dat"));
    }
}
