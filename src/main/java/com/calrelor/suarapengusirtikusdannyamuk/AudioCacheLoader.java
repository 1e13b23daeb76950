/*
 * Handles each load request on the IntentService's worker thread, one at a time. It reads the map
 * from the app's private files, registers it with the cache service under its filename, and
 * broadcasts the result for the requester to act on.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME and registers its map under that name. It answers LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
        String result;
        try {
            // Registration happens only after a full read, so a failed load leaves any earlier map
            // under that name in place.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent bi = new Intent("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheLoader.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME", filename);
        // Echoed back, false when absent, so the receiver knows what the load was for.
        bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
