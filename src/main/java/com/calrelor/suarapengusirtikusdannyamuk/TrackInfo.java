package com.calrelor.suarapengusirtikusdannyamuk;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The tags of a cached track's file. A tag that the file does not give is null.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file at the given path off the main thread. The listener answers on
     * the main thread; a file that can't be read runs onFailure instead.
     */
    static final class Reader extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoListener listener;
        private final Runnable onFailure;

        Reader(TrackInfoListener listener, Runnable onFailure) {
            this.listener = listener;
            this.onFailure = onFailure;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(paths[0]);
                return new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            if (trackInfo != null) {
                listener.onTrackInfo(trackInfo);
            } else {
                onFailure.run();
            }
        }
    }
}
