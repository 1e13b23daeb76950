/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {
    }

    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
