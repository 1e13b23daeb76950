package com.calrelor.suarapengusirtikusdannyamuk;

import android.widget.Toast;

final class Audio488610$19 implements Runnable {
    final Audio488610 this$0;

    Audio488610$19(Audio488610 audio488610) {
        this.this$0 = audio488610;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track fields change.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
