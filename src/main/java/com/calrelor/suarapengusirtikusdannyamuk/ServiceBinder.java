package com.calrelor.suarapengusirtikusdannyamuk;

import android.os.Binder;

/**
 * Handed to a bound client, which takes the service from it.
 */
class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
