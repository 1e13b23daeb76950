package com.calrelor.suarapengusirtikusdannyamuk;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class Audio488610Test {
    private static HttpServer sounds;
    private AndroidHost host;

    @BeforeClass
    public static void startSounds() throws Exception {
        sounds = SoundServer.start(SoundServer.PORT);
    }

    @AfterClass
    public static void stopSounds() {
        sounds.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    private static List<String> rows(Audio488610 activity) {
        final ListView list = activity.findViewById(R.id.tracks);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndALaterStartLoadsIt() {
        final List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
        final ActivityController<Audio488610> first = host.launch();
        assertEquals(titles, rows(first.get()));
        assertEquals(ServiceStatus.SAVED, Audio488610_PlaylistManager.readStatus(host.app));
        first.destroy();
        host.settle();

        Audio488610_PlaylistManager.setCurrentPlaylist(null);
        final ActivityController<Audio488610> second = host.launch();
        assertEquals(ServiceStatus.FRESH, Audio488610_PlaylistManager.readStatus(host.app));
        assertEquals(titles, rows(second.get()));
    }
}
