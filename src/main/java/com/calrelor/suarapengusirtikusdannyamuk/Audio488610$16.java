package com.calrelor.suarapengusirtikusdannyamuk;

/**
 * Relays metadata for the captured track. Error codes -3 and -1 keep the text in lastBadHtml, and
 * other codes are dropped.
 */
final class Audio488610$16 implements TrackMetadataFetcher.Listener {
    final Audio488610 this$0;
    final AudioItem val$track;

    Audio488610$16(Audio488610 audio488610, AudioItem audioItem) {
        this.this$0 = audio488610;
        this.val$track = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        Audio488610.access$3300(this.this$0, this.val$track, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
