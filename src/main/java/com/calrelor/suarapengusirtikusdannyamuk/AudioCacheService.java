/*
 * Keeps the current audio cache map, which is keyed by media key, and coordinates the worker
 * services that load it from a file (AudioCacheLoader), save it (AudioCacheSaver), download audio
 * into it (FileDownloader) and record downloads in a cache file that is not current
 * (AudioCacheUpdater). Requests come in through onStartCommand actions or through direct calls on
 * the bound instance. Results come back as local broadcasts to four inner receivers, which update
 * the map and re-announce them as AudioCache broadcasts. A static registry maps cache filenames to
 * maps and is shared across the process. savingFilename and loaderFilename drop duplicate save and
 * load requests, activeDownloads and pendingDownloads decide how long the foreground notification
 * stays, and lastChangeTime compared with lastSaveTime decides whether a save is needed.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheStatusListener {

    /**
     * Adds a filename's map to the static registry, or removes the entry when cacheMap is null. A
     * null or empty filename is ignored. The registry is created on the first call with a usable
     * name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(filename, cacheMap);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Reads the persisted flag that markNotFound sets, from the private preferences file
     * "AudioCacheService" under the key "notfound_" plus the filename. For example, "a.dat"
     * becomes "notfound_a.dat". The filename must not be null, because length() is called before
     * any null check; an empty name returns false.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Persists the not-found flag as true. apply() writes it asynchronously. Nothing in this class
     * ever sets the flag back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * The registry is static, so its entries outlive any one service instance. The loader, saver
     * and merge steps find maps by cache filename through getCacheMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    private NotificationManager mNotificationManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Names the file a save is in progress for, or "" when no save is running. A save request for
     * this same name is dropped until the saver reports SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Names the file a load is in progress for, or "". It blocks a repeat load of the same name
     * until the loader's result clears it.
     */
    private String loaderFilename;
    /**
     * Names a load that waits for the running save to end. Each of the saver receiver's three
     * outcomes starts this load and then clears the field.
     */
    private String queuedFilename = "";

    /**
     * Names the cache file that cacheMap belongs to. Save and load commands fall back to it when
     * they have no FILENAME, and each download is tagged with it so its results can be matched to
     * the right map.
     */
    String currentFilename = "";

    /**
     * An optional extra listener. statusForwarder tells it about each status change after the
     * broadcast has been sent.
     */
    private AudioCacheStatusListener.AudioCacheStatusCallback statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Holds the keys whose downloads this service is waiting on. The field is null while no keys
     * are held, and isPending checks for null before using it.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the downloads that keep the service in the foreground. download() raises it, and
     * decrementActiveDownloads lowers it but never below zero.
     */
    private int activeDownloads;
    /**
     * The three times below are wall-clock milliseconds. They start at 0, so a new instance has no
     * unsaved changes until something stamps lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;

    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set as the current map's status listener. Each item status change stamps lastChangeTime,
     * which marks the map as unsaved. It then sends a STATUS_CHANGE broadcast and passes the
     * change on to statusListener if one is set.
     */
    private AudioCacheStatusCallback statusForwarder = new AudioCacheStatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Turns the map's file-deletion events into a DELETED broadcast or, on failure, an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.EventListener mapListener = new AudioCacheMap.EventListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The initial map is created without a status listener. onCreate attaches statusForwarder, and
     * selectCache attaches it to each map it makes current.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private boolean hasChangesSinceSave() {
        // The comparison is strict. If a change at time 1000 happens during a save that started at
        // 900, lastSaveTime becomes 900 when the save finishes, 1000 > 900 holds, and the map
        // still counts as changed.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            // The save goes to currentFilename. startSaver ignores an empty name, so nothing is
            // saved while no cache has been selected.
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager, so it reaches only receivers
     * inside this app's process. The status travels as the enum constant's name.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.STATUS", status.name());
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is sent as an empty string and there is no ERROR_MESSAGE extra, so listeners cannot
     * tell which item or file failed.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Here FILE carries the media key of the item that failed.
     */
    final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED uses the same FROM_URI and TO_PATH extras as DOWNLOADED: the media key and the file
     * path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI", key);
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI", key);
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED and CANCELLED identify the cache by FILENAME. CANCELLED is sent for both cancelled
     * saves and cancelled loads.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void startSaver(String newFilename, AudioCacheMap map) {
        // The request is dropped for a null or empty name, a null map, or a name whose save is
        // already running. A request for a different name is not blocked. It replaces
        // savingFilename, so the saver receiver then acts only on the result for the newer name.
        if (newFilename != null && newFilename.length() > 0 && map != null && !newFilename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename. The map itself is published in the static
            // registry under that name.
            registerCacheMap(newFilename, map);
            intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME", newFilename);
            savingFilename = newFilename;
            // The start time, not the finish time, becomes lastSaveTime once SAVED arrives.
            // Changes made during the save therefore still count as unsaved.
            savingStartTime = System.currentTimeMillis();
            // On Android 8.0 and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Loads the cache for the given filename from the filesystem.
     */
    final void loadCacheFile(String newFilename) {
        // A null or empty name, or a repeat of the load already running, is ignored. The result
        // comes back through AudioCacheLoaderReceiver, which clears loaderFilename.
        if (newFilename != null && newFilename.length() > 0 && !newFilename.equals(loaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME", newFilename);
            loaderFilename = newFilename;
            startService(intent);
            // Starting the waiting load now means the saver receiver will not start it a second
            // time.
            if (newFilename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Instructs the AudioCache service to save the current cache set to the filesystem.
     * @param stateFile filename to save to
     */
    final void saveCache(String stateFile) {
        // Always saves the current map, even when stateFile names a different cache, and registers
        // the map under that name as well.
        startSaver(stateFile, cacheMap);
    }

    /**
     * Makes the cache with the given filename the current cache, loading it if it is not yet known.
     */
    final void selectCache(String filename, boolean replaceEntries) {
        // For an unknown name, a new empty map becomes current and is registered at once, then an
        // async load starts. When LOADED arrives for the current name, the receiver calls this
        // method again with replaceEntries true, and this time the registry branch is taken.
        AudioCacheMap thisCache = getCacheMap(filename);
        if (thisCache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusForwarder;
            registerCacheMap(filename, cacheMap);
            loadCacheFile(filename);
        } else {
            // Attaches this instance's listeners to a map taken from the registry, so that its
            // events reach this service.
            thisCache.eventListener = mapListener;
            thisCache.statusListener = statusForwarder;
            // Only when replaceEntries is set and the map really changes does the selected map
            // take in the previous current map's entries through mergeFrom.
            if (replaceEntries && cacheMap != null && thisCache != cacheMap) {
                thisCache.mergeFrom(cacheMap);
            }
            cacheMap = thisCache;
        }
        // The name is set even while its load is still running. Downloads started from now on are
        // tagged with this name.
        currentFilename = filename;
    }

    /**
     * These item accessors pass through to the current map. After onDestroy cacheMap is null, so
     * they return an empty item, false or "", or do nothing.
     */
    public final CacheItem getItem(String mediaKey) {
        if (cacheMap != null) {
            return cacheMap.getItem(mediaKey);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String mediaKey) {
        if (cacheMap != null) {
            return cacheMap.hasItem(mediaKey);
        }
        return false;
    }

    public final boolean isCached(String mediaKey) {
        if (cacheMap != null) {
            return cacheMap.isCached(mediaKey);
        }
        return false;
    }

    public final String getItemPath(String mediaKey) {
        if (cacheMap != null) {
            return cacheMap.getPath(mediaKey);
        }
        return "";
    }

    public final void setItemProgress(String mediaKey, int newPercent) {
        if (cacheMap != null) {
            cacheMap.setProgress(mediaKey, newPercent);
        }
    }

    public final void setItemStatus(String mediaKey, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(mediaKey, status);
        }
    }

    public final void setItemKeep(String mediaKey, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(mediaKey, keep);
        }
    }

    /**
     * Returns true whenever the map lists the key as cached: either a file deletion was started
     * or, when the path is empty or the file is already gone, the record was handled. Returns
     * false for a null or empty key, for storage that cannot be written, or for a key that is not
     * cached.
     */
    public final boolean deleteItem(final String mediaKey) {
        if (cacheMap != null) {
            if ((mediaKey != null) && (mediaKey.length() > 0)) {
                if (StorageUtils.isWritable()) {
                    if (cacheMap.isCached(mediaKey)) {
                        final String fullPath = cacheMap.getPath(mediaKey);
                        if ((fullPath != null) && (fullPath.length() > 0)) {
                            File f = new File(fullPath);
                            if (f.exists()) {
                                final AudioCacheMap map = cacheMap;
                                // The deletion runs through FileDeleteTask and its result arrives
                                // later in onDeleted. The method therefore returns true before the
                                // file is actually gone.
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // The item is updated in the map that held it when the
                                        // delete started.
                                        if (success) {
                                            // Delete succeeded
                                            map.setKeep(mediaKey, false);
                                            // The keep flag is cleared first, then the item goes
                                            // back to READY, and only after that is the path
                                            // announced as deleted.
                                            map.setStatus(mediaKey, CacheItem.CacheItemState.READY);
                                            broadcastDeleted(mediaKey, fullPath);
                                        } else {
                                            // Unable to delete
                                            broadcastError(mediaKey, getString(R.string.unable_to_delete_file, fullPath));
                                        }
                                    }
                                }).execute(new String[]{fullPath});
                                return true;
                            } else {
                                // The file is already missing, so the record is reset at once and
                                // no DELETED broadcast is sent.
                                cacheMap.setKeep(mediaKey, false);
                                cacheMap.setStatus(mediaKey, CacheItem.CacheItemState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean downloadFile(String mediaKey) {
        // A plain download: it skips a key that is already cached, and it has no autoplay.
        return download(mediaKey, false,false,null);
    }

    /**
     * Runs when a loader result asks for merge-and-delete. The other file's registered map takes
     * in the current map's entries, becomes current, and is registered under currentFilename. Its
     * own file is deleted, flagged as not found, and removed from the registry. For example, with
     * current "a" and loaded "b", b's map ends up in use under "a". Returns true only when
     * filename differs from currentFilename and has a registered map.
     */
    private boolean mergeCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(currentFilename)) {
                final AudioCacheMap thatMap = getCacheMap(filename);
                if (thatMap != null) {
                    if (thatMap != null) {
                        thatMap.eventListener = mapListener;
                        thatMap.statusListener = statusForwarder;
                        if (thatMap != cacheMap && cacheMap != null) {
                            thatMap.mergeFrom(cacheMap);
                        }
                        cacheMap = thatMap;
                        registerCacheMap(currentFilename, cacheMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, which is where cache files are looked up here.
                    final File f = getFileStreamPath(filename);
                    final String path = f.getAbsolutePath();
                    if (f.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                // Result is ignored
                            }
                        }).execute(new String[]{path});
                    }
                    // The name is flagged even when no file existed, so wasNotFound reports it
                    // from now on.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0) {
                        if (audioCacheMaps != null) {
                            audioCacheMaps.remove(filename);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach this instance through a ServiceBinder that is created for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and later require a channel before any notification can be posted. The id
        // "audio_cache" must match the one used in buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel.
            String NOTIFICATION_CHANNEL_ID = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map, or the shared AudioCacheMap.EMPTY instance, is replaced by a new map
        // before the listener is attached. statusForwarder is therefore never set on EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            // Use an empty AudioCacheMap
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Set here because the field initializer creates cacheMap without a status listener.
        cacheMap.statusListener = statusForwarder;
        // Each receiver is registered with LocalBroadcastManager, so it hears only the worker
        // services' broadcasts sent within this process. onDestroy unregisters all four.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The service starts with no save in progress. The loader block below does the
                // same for loads.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loaderFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first. From then on, results of saves, loads and
        // downloads still in progress are no longer handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was just reset to "", so startSaver's duplicate check cannot drop this
        // final save of currentFilename.
        saveIfChanged();
        // The map may still be held in the static registry. Clearing its listeners stops it from
        // calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action, because getAction().equals is called without a
        // null check.
        String action = intent.getAction();
        // START only makes sure the service exists, and its setup happens in onCreate. SET_ITEM
        // below does nothing.
        if (action.equals("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.action.START")) {
        } else if (action.equals("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.action.SAVE_CACHE")) {
            String newFileName = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
            // A missing FILENAME falls back to the current cache. If both are empty, startSaver
            // receives null or "" and does nothing.
            if (newFileName == null || newFileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    newFileName = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped when lastChangeTime is not after
            // lastSaveTime.
            if (intent.getBooleanExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.ONLY_IF_CHANGED", false)) {
                if (hasChangesSinceSave()) {
                    saveCache(newFileName);
                }
            } else {
                saveCache(newFileName);
            }
        } else if (action.equals("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.action.LOAD_CACHE")) {
            String newFileName = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE. A reload of the current file is ignored while
            // that same load is still running.
            if (newFileName == null || newFileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    newFileName = currentFilename;
                }
            }
            loadCacheFile(newFileName);
        } else if (action.equals("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUTOPLAY_INTENT");
            // The boolean result is not used when the request arrives as a command.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // Returning START_NOT_STICKY means the system does not recreate the service after killing
        // it, so a restart with a null intent does not happen through this path.
        return START_NOT_STICKY;
    }

    private NotificationCompat.Builder buildNotification() {
        // A single builder is created and then reused. download() and the PROGRESS handler change
        // its text and progress before each build, so these settings carry over between
        // notifications.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when the file is already cached (an
     * ALREADY_IN_CACHE broadcast is sent), or when a transfer was started. Returns false when
     * there is no map, the URI is null or empty, or storage cannot be written.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A repeat request for a pending key returns before the counter is raised, so each pending
        // key adds only one to activeDownloads.
        if (isPending(fromUri)) return true;
        final Notification notification = buildNotification().setContentText("").build();
        // The counter is raised and the foreground notification shown before any of the checks
        // below. It is lowered here when no transfer starts, else by the receivers, when a
        // pending download finishes, is cancelled or fails.
        activeDownloads++;
        // Uses the same notification id as the PROGRESS handler, so progress updates replace this
        // foreground notification.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // Unless overwrite is set, a cached item whose file still exists is reported
                // instead of downloaded. The counter raised above is lowered again first.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    final String fullPath = cacheMap.getPath(fromUri);
                    final File cacheFile = new File(fullPath);
                    if (cacheFile.exists()) {
                        decrementActiveDownloads();
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI", fromUri);
                        intent.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TO_PATH", fullPath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (StorageUtils.isWritable()) {
                    // The status becomes QUEUED before the downloader starts. The map picks the
                    // target filename and records it, so that getPath(fromUri) gives the TO_PATH
                    // sent below.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
                    final File cacheLocation = new File(cacheMap.getDirectory());
                    // The result of mkdirs() is not checked. The directory may already exist.
                    cacheLocation.mkdirs();
                    String toName = cacheMap.createFilename(fromUri);
                    cacheMap.setFilename(fromUri, toName);
                    Intent service = new Intent(this, FileDownloader.class);
                    service.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI", fromUri);
                    service.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TO_PATH", cacheMap.getPath(fromUri));
                    service.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUTOPLAY", autoPlay);
                    // Tags the request with the current cache name. The receivers compare the tag
                    // with currentFilename to decide which map the result belongs to.
                    service.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    service.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        service.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The overwrite argument only affects the cached-file check above. The
                    // downloader request always carries OVERWRITE false.
                    service.putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    service.putStringArrayListExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(service);
                    // Marking the key pending makes later requests for it return early until a
                    // result removes it.
                    addPending(fromUri);
                    return true;
                }
            }
        }
        // No transfer started, so the counter raised above is lowered again. This can end the
        // foreground state.
        decrementActiveDownloads();
        return false;
    }

    /**
     * Returns the text after the last '/'. Only when there is no '/' does it split on the last
     * '\'. For example, "/x/song.mp3" gives "song.mp3", "a\b.mp3" gives "b.mp3", "name" stays
     * "name", and null gives "".
     */
    static String baseName(String path) {
        String fileName = path;
        if (fileName == null) return "";
        int lastSep = fileName.lastIndexOf('/');
        if (lastSep < 0) lastSep = fileName.lastIndexOf('\\');
        if (lastSep >= 0) fileName = fileName.substring(lastSep + 1);
        return fileName;
    }

    /**
     * The set is created on first use. Adding a key that is already there changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * An empty set is dropped back to null, which is the state isPending tests for.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * The count is clamped at zero, so extra decrements cannot push it negative. With two
     * downloads running, the first to end takes it to 1 and the notification stays. The second
     * takes it to 0, which triggers a save if anything changed and removes the notification
     * through stopForeground(true).
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Acts only on results whose FILENAME matches savingFilename and ignores results for older
     * save requests. Each matching outcome clears savingFilename and then starts any waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is when the save started, so changes made while it was
                    // running still count as unsaved.
                    lastSaveTime = savingStartTime;
                    // The initializer block of an anonymous Intent subclass adds the category and
                    // extra before the AudioCache SAVED broadcast is sent.
                    broadcastManager.sendBroadcast(new Intent("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.SAVED") {{
                        addCategory(Intent.CATEGORY_DEFAULT);
                        putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME", filename);
                    }});
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastGenericError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Merge-and-delete loads go through mergeCache, while normal loads are
     * applied only when they are for the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // On this path the loaded file is folded into the current map. LOADED is
                    // announced only when mergeCache took the map over.
                    if (intent.getBooleanExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its name is still current. A load that
                        // finishes after a switch to another cache is ignored.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Stamping the change time marks the loaded state as unsaved, so it
                            // will be written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only flagged for wasNotFound. For
                // a normal load that is still awaited, a generic error is announced.
                if (intent.getBooleanExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastGenericError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored. Only the awaited normal load
                // reports a generic error.
                if (!intent.getBooleanExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastGenericError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache. The counter is lowered only for keys still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.KEY");
                if ((fromUri != null) && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // CanceledException means the PendingIntent is no longer valid.
                                // Autoplay is then skipped, and the download is still announced.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // DOWNLOADED is announced either way. Only a pending key also leaves the
                    // pending set and lowers the counter.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.KEY");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.KEY");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * A result counts as for the current cache when its AUDIO_CACHE_FILENAME tag equals
     * currentFilename. Otherwise it is applied only when the current map already has the key. It
     * relies on cacheMap being non-null, which holds while the receiver is registered.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean isForCurrent = false;
            final String fileName = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFilename)) {
                isForCurrent = true;
            }
            if ("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0) {
                    // Marks the key pending even if this instance did not start the download, so a
                    // later download() for the key returns early.
                    if (isForCurrent || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        addPending(fromUri);
                        broadcastManager.sendBroadcast(new Intent() {{
                            setAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.DOWNLOADING");
                            addCategory(Intent.CATEGORY_DEFAULT);
                            putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI", fromUri);
                            putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TO_PATH", toPath);
                        }});
                    }
                }
            }
            if ("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isForCurrent || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TO_PATH");
                        // A finished download is marked to be kept and set to DOWNLOADED before
                        // the optional autoplay intent is sent.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // The counter is lowered for results tagged with the current cache or for
                        // pending keys. Either case matches a raise made in download(), and the
                        // clamp absorbs any extra decrement.
                        boolean decrement = false;
                        if (isForCurrent || isPending(fromUri)) {
                            decrement = true;
                        }
                        // Clearing the pending entry here means that the updater's SAVED result
                        // for the same key, if one follows, will not lower the counter a second
                        // time.
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            decrementActiveDownloads();
                        }
                    }
                    // A result tagged with another cache is passed to AudioCacheUpdater even if
                    // the current map was updated above. If the current map lacks the key, the
                    // pending entry stays until the updater's SAVED result clears it.
                    if (!isForCurrent) {
                        // This was for another cache
                        final String toPath = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TO_PATH");
                        if ((fileName != null) && !fileName.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
                            // Let AudioCacheUpdater record the download in the other cache file
                            ContextCompat.startForegroundService(AudioCacheService.this, new Intent("com.calrelor.suarapengusirtikusdannyamuk.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class) {{
                                if (intent != null) {
                                    putExtras(intent.getExtras());
                                }
                                putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.AUDIO_CACHE_FILENAME", fileName);
                                putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.KEY", fromUri);
                                putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.PATH", toPath);
                            }});
                        }
                    }
                }
            } else if ("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isForCurrent || cacheMap.hasItem(fromUri)) {
                        // Missing extras default to 0. The byte counts are cast to int for
                        // setProgress. For example, a total of 5000000 with 1250000 received shows
                        // a bar one quarter full.
                        long nReceived = intent.getLongExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.PROGRESS_BYTES", 0);
                        long nTotal = intent.getLongExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.TO_PATH");
                        String displayName = "";
                        if (toPath != null) {
                            displayName = baseName(toPath);
                        }
                        final Notification notification = buildNotification().setContentText(displayName).setProgress((int)nTotal, (int)nReceived, false).build();
                        // Reposts under the foreground notification's id, so the update replaces
                        // that notification instead of adding a new one.
                        mNotificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isForCurrent || cacheMap.hasItem(fromUri)) {
                        // The item is marked CANCELLED. The counter drops only for results tagged
                        // with the current cache or for pending keys, as for finished downloads.
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                        if (isForCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            } else if ("com.calrelor.suarapengusirtikusdannyamuk.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isForCurrent || cacheMap.hasItem(fromUri)) {
                        // The item is marked ERROR. The downloader's message is passed on with the
                        // media key as FILE when there is one, and otherwise a generic error is
                        // sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastManager.sendBroadcast(new Intent() {{
                                setAction("com.calrelor.suarapengusirtikusdannyamuk.AudioCache.broadcast.ERROR");
                                addCategory(Intent.CATEGORY_DEFAULT);
                                putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.ERROR_MESSAGE", errorMessage);
                                putExtra("com.calrelor.suarapengusirtikusdannyamuk.extra.FILE", fromUri);
                            }});
                        } else {
                            broadcastGenericError();
                        }
                        if (isForCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }
}
