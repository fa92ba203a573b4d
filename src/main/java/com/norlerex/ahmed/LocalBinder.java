package com.norlerex.ahmed;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind: a bound client reaches the service through it.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
