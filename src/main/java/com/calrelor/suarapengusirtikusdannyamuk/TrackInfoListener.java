/*
 * Receives the tags that TrackInfo.Reader read, on the main thread.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
