package com.calrelor.suarapengusirtikusdannyamuk;

/**
 * Keeps the playlist that the playlist manager last told of. The app plays nothing itself.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
