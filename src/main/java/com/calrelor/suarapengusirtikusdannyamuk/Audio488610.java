/*
 * Shows the current playlist's tracks, marks those in the audio cache, and drives the cache
 * service and the playlist manager through intents, binding and one local broadcast receiver.
 * Loading the playlist ends in PLAYLIST_LOADED, or in PLAYLIST_NOT_LOADED, which makes
 * expandPlaylist send EXPAND, whose PLAYLIST_EXPANDED answer redraws the rows like any cache
 * broadcast. Track info takes one of three paths, stream, cached file or plain. Each fills the
 * shared trackInfo fields, ends the wait dialog, disarms the timeout and shows dialog 2. The
 * timeout or a read failure shows a toast instead.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The app's screen: the playlist's tracks, each with whether it is in the audio cache. A tap
 * downloads a track into the cache; a long press offers the track's info or deleting it from the
 * cache. Dialog 1 holds those choices, dialog 2 the track's info and dialog 3 the wait for it.
 */
public class Audio488610 extends Activity {
    /**
     * Loaded at start and also the file an expansion saves to, so a first run's expanded playlist
     * is what later runs load.
     */
    static final String PLAYLIST_FILENAME = "playlist.dat";
    /**
     * Selected in the cache service as soon as the binding connects.
     */
    static final String CACHE_FILENAME = "audiocache.dat";
    private static final String TRACK_TYPE_STREAM = "stream";
    /**
     * 15000 ms, so dialog 3 gives way to the toast after 15 seconds.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;
    /**
     * These prefixes are completed by appending a name, e.g. PLAYLIST_EXTRA + "FILENAME",
     * CACHE_ACTION + "START", CACHE_BROADCAST + "ERROR".
     */
    private static final String PLAYLIST_EXTRA = "com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.";
    private static final String CACHE_ACTION = "com.calrelor.suarapengusirtikusdannyamuk.AudioCache.action.";
    private static final String CACHE_BROADCAST = "com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.";

    /**
     * The format arguments of dialog 2's message, filled by whichever info path finishes.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is shown until it is dismissed.
     */
    boolean showingTrackInfo;
    /**
     * The last status page that came back but could not be read.
     */
    String lastBadHtml;

    /**
     * Main looper, so the timeout runs on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one armed timeout, or null; kept so it can be removed again.
     */
    private Runnable trackInfoTimeout;
    /**
     * Null until the binding connects and after it drops; every use checks it first.
     */
    private AudioCacheService cacheService;
    /**
     * Starts empty so clicks and showTracks never meet null before the playlist arrives.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    /**
     * Set by a long press and read by dialog 1's handler, which gets only the chosen action's
     * index.
     */
    private AudioItem selectedTrack;
    /**
     * One row per track in the same order as tracks, so a list position indexes tracks directly.
     */
    private ArrayAdapter<String> rows;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // showTracks follows so the cached marks appear; rows drawn before binding show plain
            // titles.
            cacheService.selectCache(CACHE_FILENAME, false);
            showTracks();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Taps and deletes do nothing until the service binds again.
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // No saved playlist: build it from resources instead.
            if (action.equals(Audio488610_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (action.equals(CACHE_BROADCAST + "ERROR")) {
                final String message = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.ERROR_MESSAGE");
                // A missing or empty message shows no toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Audio488610.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // The playlist was loaded or expanded, or the cache changed.
                showTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView list = findViewById(R.id.tracks);
        list.setAdapter(rows);
        // A tap asks the cache to download the track's URL; a later DOWNLOADED or ALREADY_IN_CACHE
        // broadcast redraws the rows.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (cacheService != null) {
                cacheService.downloadFile(tracks.get(position).file);
            }
        });
        // Returning true consumes the long press, so no tap download follows it.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            selectedTrack = tracks.get(position);
            showDialog(1);
            return true;
        });

        final IntentFilter filter = new IntentFilter();
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(Audio488610_PlaylistManager.getActionPrefix() + "broadcast." + result);
        }
        for (String result : new String[]{"LOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(CACHE_BROADCAST + result);
        }
        // A filter matches only if it lists every category the intent carries, and the shown
        // senders add CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any service is started, because a local broadcast reaches only
        // receivers registered when it is sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so the service keeps running when onDestroy unbinds it.
        startService(new Intent(CACHE_ACTION + "START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audio488610_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Disarmed first so no toast fires on a destroyed activity.
        cancelTrackInfoTimeout(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        // CANCEL is sent only while a load or expansion is under way.
        if (Audio488610_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audio488610_PlaylistManager.getActionPrefix() + "action.CANCEL", null, this, Audio488610_PlaylistManager.class));
        }
        // Sent after unbinding; ONLY_IF_CHANGED lets the service skip an unchanged save.
        startService(new Intent(CACHE_ACTION + "SAVE_CACHE", null, this, AudioCacheService.class)
                .putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.ONLY_IF_CHANGED", true));
        super.onDestroy();
    }

    /**
     * The first run finds no saved playlist: the playlist is expanded from the app's arrays and
     * saved, so that later runs load it.
     */
    private void expandPlaylist() {
        final Playlist.PlaylistBuilder head = new Playlist.PlaylistBuilder(getString(R.string.playlist_id), getString(R.string.playlist_title));
        head.summary = getString(R.string.playlist_summary);
        head.category = getString(R.string.playlist_category);
        head.author = getString(R.string.playlist_author);
        head.version = getString(R.string.playlist_version);
        // The head becomes the current playlist before EXPAND is sent.
        Audio488610_PlaylistManager.setCurrentPlaylist(head.build());
        // The track arrays go as resource ids; with SAVE_AFTER_EXPANDING the result is stored as
        // PLAYLIST_FILENAME.
        startService(new Intent(Audio488610_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio488610_PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME)
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks() {
        final Playlist playlist = Audio488610_PlaylistManager.getCurrentPlaylist();
        // With no current playlist the earlier tracks stay, an empty list at first.
        if (playlist != null) {
            tracks = playlist.tracks;
        }
        // Cleared and rebuilt so rows and tracks stay index for index.
        rows.clear();
        for (AudioItem track : tracks) {
            // Unbound means no cached mark.
            final boolean cached = cacheService != null && cacheService.isCached(track.file);
            rows.add(cached ? getString(R.string.track_cached, track.title) : track.title);
        }
    }

    /**
     * Dialog 3 waits while the info is fetched; the timeout ends the wait with a toast. A stream
     * track asks the stream's server, a cached track's file is read for its tags, and any other
     * track shows its title and description.
     */
    void showTrackInfo(AudioItem track) {
        // A second request drops the earlier timeout so only one is ever armed.
        cancelTrackInfoTimeout(this);
        showDialog(3);
        trackInfoTimeout = new ShowTrackInfoUnavailable(this);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // The constant is the receiver, so a null type simply fails the test.
        if (TRACK_TYPE_STREAM.equals(track.type)) {
            // onMetadata shows the info; an error leaves dialog 3 up until the timeout ends the
            // wait.
            new TrackMetadataFetcher(new StreamMetadataListener(this, track)).execute(track.file);
        } else if (cacheService != null && cacheService.isCached(track.file)) {
            // The cached file's path is read for tags; the second argument runs on failure and
            // shows the toast at once instead of waiting.
            new TrackInfo.Reader(new CachedTrackInfoListener(this, track), () -> {
                cancelTrackInfoTimeout(this);
                new ShowTrackInfoUnavailable(this).run();
            }).execute(cacheService.getItemPath(track.file));
        } else {
            // Runs at once on the main thread, no fetch needed.
            new ShowPlainTrackInfo(this, track).run();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                // Index 0 of track_actions asks for info; any other index deletes the selected
                // track from the cache.
                return new AlertDialog.Builder(this).setItems(R.array.track_actions, (dialog, which) -> {
                    if (which == 0) {
                        showTrackInfo(selectedTrack);
                    } else if (cacheService != null) {
                        cacheService.deleteItem(selectedTrack.file);
                    }
                }).create();
            case 2:
                // The message is formatted when the dialog is built, and the activity reuses a
                // built dialog for its id.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setMessage(getString(R.string.track_info_fields, trackInfoTitle, trackInfoArtist,
                                trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription))
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(dialog -> showingTrackInfo = false)
                        .create();
            case 3:
                // No buttons; each info path or the timeout removes it.
                return new AlertDialog.Builder(this).setMessage(R.string.please_wait).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows the song now playing on a stream track, as ShowPlainTrackInfo shows any other track.
     */
    static void showStreamMetadata(Audio488610 activity, AudioItem track, TrackMetadata trackMetadata) {
        // Dialog 3 goes and the timeout is disarmed before anything else, so the toast cannot
        // follow the info.
        activity.removeDialog(3);
        cancelTrackInfoTimeout(activity);
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // The stream's current song goes into the shoutcast field; artist, album and year stay
        // blank.
        activity.trackInfoShoutcast = trackMetadata.song;
        activity.trackInfoDescription = track.description;
        // The song, title or description may be null.
        replaceNullTrackInfo(activity);
        activity.showingTrackInfo = true;
        removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Makes the track info fields ready to show: none shows as "null".
     */
    static void replaceNullTrackInfo(Audio488610 activity) {
        activity.trackInfoTitle = orEmpty(activity.trackInfoTitle);
        activity.trackInfoArtist = orEmpty(activity.trackInfoArtist);
        activity.trackInfoAlbum = orEmpty(activity.trackInfoAlbum);
        activity.trackInfoYear = orEmpty(activity.trackInfoYear);
        activity.trackInfoShoutcast = orEmpty(activity.trackInfoShoutcast);
        activity.trackInfoDescription = orEmpty(activity.trackInfoDescription);
    }

    /**
     * Disarms the track info timeout, so that a stale one changes nothing.
     */
    static void cancelTrackInfoTimeout(Audio488610 activity) {
        // Removing then nulling makes a second call do nothing.
        if (activity.trackInfoTimeout != null) {
            activity.handler.removeCallbacks(activity.trackInfoTimeout);
            activity.trackInfoTimeout = null;
        }
    }

    /**
     * Drops dialog 2's last build, so that showDialog(2) builds it from the current fields.
     */
    static void removeTrackInfoDialog(Audio488610 activity) {
        activity.removeDialog(2);
    }

    /**
     * Relays metadata for the captured track. ERROR_TOO_FEW_FIGURES and ERROR_NO_BODY keep the text
     * in lastBadHtml, and other codes are dropped.
     */
    static final class StreamMetadataListener implements TrackMetadataFetcher.Listener {
        /**
         * Captured when the fetch starts, so a later long press on another track cannot change
         * whose info is shown.
         */
        final Audio488610 activity;
        final AudioItem track;

        StreamMetadataListener(Audio488610 activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public final void onMetadata(TrackMetadata trackMetadata) {
            showStreamMetadata(this.activity, this.track, trackMetadata);
        }

        @Override
        public final void onError(String text, int code) {
            // For any code the wait goes on until the timeout shows the toast.
            switch (code) {
                case TrackMetadataFetcher.ERROR_TOO_FEW_FIGURES:
                case TrackMetadataFetcher.ERROR_NO_BODY:
                    this.activity.lastBadHtml = text;
                    return;
                default:
                    return;
            }
        }
    }

    static final class CachedTrackInfoListener implements TrackInfoListener {
        final Audio488610 activity;
        final AudioItem track;

        CachedTrackInfoListener(Audio488610 activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            cancelTrackInfoTimeout(this.activity);
            // The playlist title is shown, not any title tag of the file.
            this.activity.trackInfoTitle = this.track.title;
            // A null trackInfo clears artist, album and year, so values from an earlier track never
            // carry over.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // A cached file has no now-playing song.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.track.description;
            replaceNullTrackInfo(this.activity);
            // All fields are set before dialog 2 is shown, and dialog 3 is removed first.
            this.activity.showingTrackInfo = true;
            removeTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Used for tracks that are neither streams nor cached.
     */
    static final class ShowPlainTrackInfo implements Runnable {
        final Audio488610 activity;
        final AudioItem track;

        ShowPlainTrackInfo(Audio488610 activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public final void run() {
            // Here removeTrackInfoDialog runs before the fields are filled, not after.
            this.activity.removeDialog(3);
            // Disarms the timeout that showTrackInfo armed just before.
            cancelTrackInfoTimeout(this.activity);
            removeTrackInfoDialog(this.activity);
            // Same outcome as the metadata listener, but every field except title and description is
            // always empty.
            this.activity.trackInfoTitle = this.track.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.track.description;
            replaceNullTrackInfo(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Both the timeout's action and the reader's failure action.
     */
    static final class ShowTrackInfoUnavailable implements Runnable {
        final Audio488610 activity;

        ShowTrackInfoUnavailable(Audio488610 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes dialog 3 and shows a long toast. No track fields change.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
