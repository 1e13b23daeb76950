package com.calrelor.suarapengusirtikusdannyamuk;

/**
 * One entry of an AudioCacheMap: the file's name in the cache folder, whether the file is kept,
 * and the download's state and progress.
 */
class CacheItem {
    enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filename = "";
    boolean keep;
    CacheItemState status = CacheItemState.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.filename = filename;
        item.keep = keep;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
