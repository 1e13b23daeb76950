/*
 * Runs the app's main activity end to end under AndroidHost, against a local sound server that is
 * started once per class. The tests cover a playlist expanded and saved on the first launch and
 * loaded on a later one, and a tap that caches a track. They also cover the long-press menu's
 * delete and track info choices for cached files, plain tracks and streams. The last test covers a
 * stream whose status page can't be parsed.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class Audio488610Test {
    private static HttpServer sounds;
    private AndroidHost host;

    @BeforeClass
    public static void startSounds() throws Exception {
        // One server serves every test in the class; it is stopped after the last one.
        sounds = SoundServer.start(SoundServer.PORT);
    }

    @AfterClass
    public static void stopSounds() {
        sounds.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // A fresh host each test resets the broadcast manager, the current playlist and the cache
        // map, which would otherwise carry over between tests.
        host = new AndroidHost();
    }

    private static List<String> rows(Audio488610 activity) {
        final ListView list = activity.findViewById(R.id.tracks);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The rows are the adapter's items as strings, just as shown, including any " (in
            // cache)" suffix.
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndALaterStartLoadsIt() {
        final List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
        final ActivityController<Audio488610> first = host.launch();
        assertEquals(titles, rows(first.get()));
        // SAVED shows that this launch expanded the playlist and wrote it to a file.
        assertEquals(ServiceStatus.SAVED, Audio488610_PlaylistManager.readStatus(host.app));
        first.destroy();
        // Settling after destroy lets any work that destroy started finish before the second
        // launch.
        host.settle();

        // Clearing the in-memory playlist makes the second launch read the file; FRESH confirms
        // that it loaded.
        Audio488610_PlaylistManager.setCurrentPlaylist(null);
        final ActivityController<Audio488610> second = host.launch();
        assertEquals(ServiceStatus.FRESH, Audio488610_PlaylistManager.readStatus(host.app));
        assertEquals(titles, rows(second.get()));
    }

    private Audio488610 activity;
    private ListView list;

    private void launch() {
        activity = host.launch().get();
        list = activity.findViewById(R.id.tracks);
    }

    private void longPress(int position, int choice) {
        // Calls the long-click listener directly, picks a menu entry of the newest dialog by
        // index, then waits for the work that follows. Index 0 is track info and 1 is delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        host.settle();
    }

    private String trackInfoShown() {
        // Fails unless an info dialog is up, so an earlier dialog can't pass for this one.
        assertTrue(activity.showingTrackInfo);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String trackInfo(String title, String artist, String album, String year, String nowPlaying, String description) {
        // Builds the expected text with the app's own format string, so the check doesn't depend
        // on its wording. A missing tag is passed as "".
        return activity.getString(R.string.track_info_fields, title, artist, album, year, nowPlaying, description);
    }

    @Test
    public void tapDownloadsTheTrackIntoTheCacheAndTheDeleteChoiceRemovesIt() {
        launch();
        // Tapping row 0 caches its track; settling waits for the download to finish.
        list.performItemClick(null, 0, 0);
        host.settle();
        assertEquals("Mosquito repeller (in cache)", rows(activity).get(0));
        final File file = new File(host.service(AudioCacheService.class).getItemPath("http://127.0.0.1:8750/tones/17000.wav"));
        assertEquals(44 + 2 * 44100, file.length());

        // The delete entry removes the cached file, and the row loses its suffix.
        longPress(0, 1);
        assertEquals("Mosquito repeller", rows(activity).get(0));
        assertFalse(file.exists());
    }

    @Test
    public void trackInfoShowsTagsOfCachedFilesAndTheTextOfOtherTracks() {
        launch();
        list.performItemClick(null, 1, 1);
        host.settle();
        final String path = host.service(AudioCacheService.class).getItemPath("http://127.0.0.1:8750/tones/22000.wav");
        // The shadow retriever returns tags only for paths registered here. Album is left unset,
        // so it shows as "".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Calrelor");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        longPress(1, 0);
        assertEquals(trackInfo("Rat repeller", "Calrelor", "", "2019", "", "A steady 22 kHz tone"), trackInfoShown());

        // Row 0 isn't cached in this test, so its info has blank tags and its description.
        longPress(0, 0);
        assertEquals(trackInfo("Mosquito repeller", "", "", "", "", "A steady 17 kHz tone"), trackInfoShown());
    }

    @Test
    public void streamTrackInfoShowsTheSongNowPlaying() {
        launch();
        // Row 3 is a stream, so its now-playing text comes from the sound server's status page.
        longPress(3, 0);
        assertEquals(trackInfo("Live repeller stream", "", "", "", "Repeller tone 16000 Hz", "A stream of changing high tones"), trackInfoShown());
    }

    @Test
    public void unreadableStatusPageEndsInTheToastAndIsKept() throws Exception {
        final String page = "<html><body>off air</body></html>";
        // Port 0 lets the system pick a free port. Every path, including the status page, gets
        // this page. Its body, "off air", splits into one figure, fewer than seven, so the fetch
        // fails and the page is kept as the bad HTML.
        final HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        station.createContext("/", exchange -> {
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        try {
            launch();
            activity.showTrackInfo(new AudioItem("http://127.0.0.1:" + station.getAddress().getPort() + "/stream", "Station", "", "stream"));
            host.settle();
            assertEquals(page, activity.lastBadHtml);
            assertFalse(activity.showingTrackInfo);
            // Moving the main looper's clock 15 seconds ahead runs delayed posts; the toast is
            // checked after that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            // The extra server is stopped even when an assertion fails.
            station.stop(0);
        }
    }
}
