package com.calrelor.suarapengusirtikusdannyamuk;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio files cached on external storage, keyed by the URL they were downloaded from. An item
 * is cached while it is kept: from its download until it is deleted. The saver and the updater
 * write a map on their worker threads while the service changes it on the main thread.
 */
class AudioCacheMap {
    interface EventListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheStatusListener.AudioCacheStatusCallback statusListener;
    volatile EventListener eventListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    boolean hasItem(String key) {
        return items.containsKey(key);
    }

    boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    /**
     * "" while the item has no file name.
     */
    String getPath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    private String pathOf(CacheItem item) {
        return item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
    }

    void setProgress(String key, int percent) {
        itemFor(key).progress = percent;
    }

    void setStatus(String key, CacheItem.CacheItemState status) {
        final CacheItem item = itemFor(key);
        if (item.status != status) {
            item.status = status;
            final AudioCacheStatusListener.AudioCacheStatusCallback listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    void setKeep(String key, boolean keep) {
        itemFor(key).keep = keep;
    }

    void setFilename(String key, String filename) {
        itemFor(key).filename = filename;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The URL's last path segment, made safe for a file name and prefixed with the URL's hash, so
     * that two URLs that end alike get files of their own.
     */
    String createFilename(String key) {
        final String name = AudioCacheService.baseName(key.replaceFirst("[?#].*", ""));
        return Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The other map's entries replace this map's. A file that a replaced entry leaves behind is
     * deleted, and eventListener is told.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final CacheItem replaced = items.put(entry.getKey(), entry.getValue().copy());
            if (replaced != null && replaced.filename.length() > 0
                    && !replaced.filename.equals(entry.getValue().filename)) {
                final File file = new File(pathOf(replaced));
                if (file.exists()) {
                    final boolean success = file.delete();
                    final EventListener listener = eventListener;
                    if (listener != null) {
                        listener.onFileDeleted(entry.getKey(), file.getPath(), success);
                    }
                }
            }
        }
    }

    void save(Context context, String filename) throws IOException {
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeBoolean(item.keep);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Throws FileNotFoundException where there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int n = in.readInt(); n > 0; n--) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.keep = in.readBoolean();
                item.status = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
