package com.calrelor.suarapengusirtikusdannyamuk;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints the rows that its screen shows.
 * The README's start command runs it with the stand-in sound server up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        final ListView tracks = new AndroidHost().launch().get().findViewById(R.id.tracks);
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println(tracks.getItemAtPosition(i));
        }
    }
}
