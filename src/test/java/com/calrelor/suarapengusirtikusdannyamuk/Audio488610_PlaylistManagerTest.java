/*
 * Drives Audio488610_PlaylistManager with intents started through AndroidHost and records, in
 * order, the name of each result broadcast it sends. The tests cover an expand and save followed
 * by a load of the same file, a load of a missing file, and errors for a load without a filename
 * or a save without a playlist. They also cover cancels of later loads and expansions, and a
 * builder cancelled before it expands.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio488610_PlaylistManagerTest {
    private static final String PREFIX = Audio488610_PlaylistManager.getActionPrefix();
    /**
     * Each extra's key is this prefix followed by its name.
     */
    private static final String EXTRA = "com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.";
    private AndroidHost host;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        final IntentFilter filter = new IntentFilter();
        // Only these five results are listened for; any other broadcast is not recorded.
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast.", leaving names such as "PLAYLIST_SAVED".
                results.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio488610_PlaylistManager.class);
    }

    private void expand(String filename) {
        // These header values are the ones the round-trip test expects back after loading. The
        // tracks come from the four resource arrays, and FILENAME with SAVE_AFTER_EXPANDING adds a
        // save, so two broadcasts follow.
        final Playlist.PlaylistBuilder head = new Playlist.PlaylistBuilder("repellers", "Repellers");
        head.summary = "High tones";
        head.category = "Pests";
        head.author = "Calrelor";
        head.version = "2";
        Audio488610_PlaylistManager.setCurrentPlaylist(head.build());
        host.start(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private ServiceStatus status() {
        return Audio488610_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void expandedAndSavedPlaylistComesBackWholeFromALaterLoad() {
        expand("list.dat");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results);
        assertEquals(ServiceStatus.SAVED, status());

        // With no playlist in memory, the one checked next can only have come from the file.
        Audio488610_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audio488610_PlaylistManager.createLoadIntent(host.app, "list.dat"));
        // Index 2, because the first two results came from the expansion.
        assertEquals("PLAYLIST_LOADED", results.get(2));
        assertEquals(ServiceStatus.FRESH, status());
        final Playlist playlist = Audio488610_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("repellers", "Repellers", "High tones", "Pests", "Calrelor", "2"),
                Arrays.asList(playlist.id, playlist.title, playlist.summary, playlist.category, playlist.author, playlist.version));
        final String[] files = host.app.getResources().getStringArray(R.array.track_files);
        assertEquals(files.length, playlist.tracks.size());
        // Each track is compared with the same index of every array, so the order must survive the
        // save and load.
        for (int i = 0; i < files.length; i++) {
            final AudioItem track = playlist.tracks.get(i);
            assertEquals(files[i], track.file);
            assertEquals(host.app.getResources().getStringArray(R.array.track_titles)[i], track.title);
            assertEquals(host.app.getResources().getStringArray(R.array.track_descriptions)[i], track.description);
            assertEquals(host.app.getResources().getStringArray(R.array.track_types)[i], track.type);
        }
    }

    @Test
    public void loadOfAMissingFileEndsNotFound() {
        // A missing file ends NOT_FOUND with PLAYLIST_NOT_LOADED rather than with ERROR.
        host.start(Audio488610_PlaylistManager.createLoadIntent(host.app, "missing.dat"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), results);
        assertEquals(ServiceStatus.NOT_FOUND, status());
    }

    @Test
    public void loadWithoutAFilenameAndSaveWithoutAPlaylistEndInErrors() {
        // An empty filename ends ERROR_LOADING. The following save has no current playlist,
        // because the host cleared it, so it ends ERROR_SAVING. Each sends ERROR.
        host.start(Audio488610_PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals(ServiceStatus.ERROR_LOADING, status());
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"));
        assertEquals(ServiceStatus.ERROR_SAVING, status());
        assertEquals(Arrays.asList("ERROR", "ERROR"), results);
    }

    @Test
    public void cancelEndsLoadingAndExpandingAsCancelled() {
        expand("list.dat");
        results.clear();
        // The cancel is sent after the expansion has finished, yet the load and expansion after it
        // both end cancelled. The set comparison ignores how many ERROR broadcasts came and in
        // what order.
        host.start(intent("CANCEL"));
        host.start(Audio488610_PlaylistManager.createLoadIntent(host.app, "list.dat"));
        assertEquals(ServiceStatus.CANCELLED_LOADING, status());
        expand("list.dat");
        assertEquals(ServiceStatus.CANCELLED_EXPANDING, status());
        assertEquals(Collections.singleton("ERROR"), new HashSet<>(results));
    }

    @Test
    public void builderCancelledBeforeItsExpansionStaysCancelledAndEmpty() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        // A cancel before expand makes advance from PENDING fail, so no track is added and the
        // state stays CANCELLED.
        builder.cancel();
        // One-element arrays suffice, since the cancelled expansion never reads them.
        final String[] one = {"x"};
        assertTrue(builder.expand(one, one, one, one).isCancelled());
        assertEquals(0, builder.build().tracks.size());
    }
}
