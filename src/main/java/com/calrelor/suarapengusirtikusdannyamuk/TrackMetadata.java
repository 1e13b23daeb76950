package com.calrelor.suarapengusirtikusdannyamuk;

/**
 * What a stream server's status page tells of the stream.
 */
class TrackMetadata {
    final String song;

    TrackMetadata(String song) {
        this.song = song;
    }
}
