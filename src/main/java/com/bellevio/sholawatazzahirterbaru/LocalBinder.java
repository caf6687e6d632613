package com.bellevio.sholawatazzahirterbaru;

import android.os.Binder;

/** Hands a bound client, in this process, the service that returned it from onBind. */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
