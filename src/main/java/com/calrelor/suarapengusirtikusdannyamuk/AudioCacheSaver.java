package com.calrelor.suarapengusirtikusdannyamuk;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to that private file, and answers SAVED or ERROR
 * with FILENAME. Started with startForegroundService, so it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, workNotification(this));
        final String filename = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        final Intent bi = new Intent("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheSaver.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
