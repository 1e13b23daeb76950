/*
 * Holds a playlist's header fields and an unmodifiable list of its tracks. PlaylistBuilder fills
 * its tracks from parallel arrays, one track per index. PlaylistDefaults is the saved form: it is
 * made from a Playlist with the current time, written as a fixed sequence of fields, read back in
 * the same order, and turned into a Playlist again. The builder and the saved form each keep a
 * volatile state, so one thread can cancel work that is running on another; that work checks for
 * the cancel between tracks.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistBuilder expands one from the app's string arrays, and
 * PlaylistDefaults is its saved form in the app's private files.
 */
class Playlist {
    final String id;
    final String title;
    final String summary;
    final String category;
    final String author;
    final String version;
    final List<AudioItem> tracks;

    private Playlist(String id, String title, String summary, String category, String author,
                     String version, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.category = category;
        this.author = author;
        this.version = version;
        // Copying first means later additions to the builder's or the loaded list never show in
        // this playlist. The wrapper makes add or remove on tracks throw
        // UnsupportedOperationException.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Builds the playlist from a loaded file.
     */
    Playlist(PlaylistDefaults defaults, Context context) {
        // The private constructor copies defaults.tracks, so the PlaylistDefaults can change
        // afterwards without touching this playlist.
        this(defaults.id, defaults.title, defaults.summary, defaults.category, defaults.author,
                defaults.version, defaults.tracks);
    }

    /**
     * writeUTF takes no null, so a missing value is written as "".
     */
    static void writeString(DataOutputStream out, String value) throws IOException {
        // Load reads the value back as "", so a null header field comes back as "" after a save
        // and load.
        out.writeUTF(value == null ? "" : value);
    }

    static class PlaylistBuilder {
        enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        /**
         * Volatile lets the expansion loop's unsynchronized isCancelled see a cancel made on
         * another thread.
         */
        volatile State state = State.PENDING;

        final String id;
        final String title;
        String summary;
        String category;
        String author;
        String version;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Called from the main thread while expand may run on a worker thread.
         */
        synchronized void cancel() {
            // This overrides any state, even FINISHED. Being synchronized with advance, it can't
            // land between advance's check and its write.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A transition that fails because cancel() came first leaves the state CANCELLED.
         */
        private synchronized boolean advance(State from, State to) {
            // For example, a cancel during expansion makes the closing advance(RUNNING, FINISHED)
            // find CANCELLED and return false, so the state stays CANCELLED.
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        /**
         * Adds one track for each entry of the arrays, which go index by index.
         */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING builder expands. A second call, or a builder cancelled beforehand,
            // returns unchanged with no tracks. The other three arrays must be at least as long as
            // files.
            if (advance(State.PENDING, State.RUNNING)) {
                // The cancel is seen before the next entry; tracks already added stay and are kept
                // by build.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                advance(State.RUNNING, State.FINISHED);
            }
            return this;
        }

        Playlist build() {
            return new Playlist(id, title, summary, category, author, version, tracks);
        }
    }

    /**
     * The file layout is a long timestamp, six UTF strings, an int track count, then each track
     * through AudioItem.write and AudioItem.read.
     */
    static class PlaylistDefaults {
        enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        volatile State state = State.PENDING;

        /**
         * When the playlist was saved, in milliseconds.
         */
        long timestamp;
        String id;
        String title;
        String summary;
        String category;
        String author;
        String version;
        /**
         * load appends to this list, so loading into an instance that already has tracks keeps
         * them in front.
         */
        final List<AudioItem> tracks = new ArrayList<>();

        PlaylistDefaults() {
        }

        PlaylistDefaults(Playlist playlist) {
            timestamp = System.currentTimeMillis();
            id = playlist.id;
            title = playlist.title;
            summary = playlist.summary;
            category = playlist.category;
            author = playlist.author;
            version = playlist.version;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads what write wrote. A cancel stops it between tracks. Throws FileNotFoundException
         * where there is no such file.
         */
        void load(Context context, String filename) throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // A state that is CANCELLED before load stays CANCELLED: the header is still read,
                // but the loop adds no tracks and the state never becomes FINISHED.
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                summary = in.readUTF();
                category = in.readUTF();
                author = in.readUTF();
                version = in.readUTF();
                // A zero or negative count adds no tracks. A count larger than the tracks in the
                // file reaches end of file, which is an IOException and leaves the state FAILED.
                for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
                    tracks.add(AudioItem.read(in));
                }
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (IOException e) {
                // A cancel keeps its state even when the read then fails, so callers can tell a
                // cancel from an error. The exception is rethrown either way.
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        void write(DataOutputStream out) throws IOException {
            // The order must match load field for field, or every later field is read wrongly.
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, title);
            writeString(out, summary);
            writeString(out, category);
            writeString(out, author);
            writeString(out, version);
            out.writeInt(tracks.size());
            for (AudioItem track : tracks) {
                track.write(out);
            }
        }
    }
}
