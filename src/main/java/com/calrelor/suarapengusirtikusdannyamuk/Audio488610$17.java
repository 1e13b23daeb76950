package com.calrelor.suarapengusirtikusdannyamuk;

final class Audio488610$17 implements TrackInfoListener {
    final Audio488610 this$0;
    final AudioItem val$track;

    Audio488610$17(Audio488610 audio488610, AudioItem audioItem) {
        this.this$0 = audio488610;
        this.val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio488610.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track never
        // carry over.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Audio488610.access$5100(this.this$0);
        // All fields are set before dialog 2 is shown, and dialog 3 is removed first.
        this.this$0.showingTrackInfo = true;
        Audio488610.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
