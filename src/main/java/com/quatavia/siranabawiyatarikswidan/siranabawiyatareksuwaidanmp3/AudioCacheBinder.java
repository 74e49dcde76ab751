/*
 * Wraps a service object in a Binder, so a client bound in the same process can cast the binder
 * and call getService to make direct calls.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.os.Binder;

/**
 * What a service hands a client that binds it in the same process: the service itself.
 */
public class AudioCacheBinder<T> extends Binder {

    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
