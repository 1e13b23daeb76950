package com.calrelor.suarapengusirtikusdannyamuk;

/**
 * Status of Audio488610_PlaylistManager, mirrored to shared preferences by its name.
 */
enum ServiceStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
