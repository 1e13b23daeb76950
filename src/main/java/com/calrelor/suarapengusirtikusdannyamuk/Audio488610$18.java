package com.calrelor.suarapengusirtikusdannyamuk;

final class Audio488610$18 implements Runnable {
    final Audio488610 this$0;
    final AudioItem val$track;

    Audio488610$18(Audio488610 audio488610, AudioItem audioItem) {
        this.this$0 = audio488610;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        // Here access$5500 runs before the fields are filled, not after.
        this.this$0.removeDialog(3);
        Audio488610.access$5300(this.this$0);
        Audio488610.access$5500(this.this$0);
        // Same outcome as the metadata listener, but every field except title and description is
        // always empty.
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Audio488610.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
