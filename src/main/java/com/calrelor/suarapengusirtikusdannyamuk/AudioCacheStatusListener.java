package com.calrelor.suarapengusirtikusdannyamuk;

/**
 * Implemented by what follows an AudioCacheMap's status changes.
 */
interface AudioCacheStatusListener {
    interface AudioCacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemState status);
    }
}
