package com.calrelor.suarapengusirtikusdannyamuk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded to PATH in the cache named AUDIO_CACHE_FILENAME, which
 * is not the current one, and saves that cache. It answers SAVED or ERROR with the request's
 * extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started with startForegroundService, so it is
 * in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.workNotification(this));
        String result = "ERROR";
        if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String filename = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.KEY");
            final String path = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.PATH");
            try {
                // A map still in memory is updated there, so that its next save keeps this entry.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
                }
                map.setFilename(key, new File(path).getName());
                map.setKeep(key, true);
                map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        final Intent bi = new Intent("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheUpdater.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
