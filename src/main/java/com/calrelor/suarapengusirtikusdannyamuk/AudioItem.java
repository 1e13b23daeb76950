package com.calrelor.suarapengusirtikusdannyamuk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One track of a playlist. The file is the URL that the audio cache downloads and keys it by.
 */
class AudioItem {
    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem read(DataInputStream in) throws IOException {
        return new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
    }

    void write(DataOutputStream out) throws IOException {
        Playlist.writeString(out, file);
        Playlist.writeString(out, title);
        Playlist.writeString(out, description);
        Playlist.writeString(out, type);
    }
}
