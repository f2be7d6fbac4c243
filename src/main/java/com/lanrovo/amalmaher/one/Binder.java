/*
 * Lets a bound service return itself from onBind, so a client can cast the binder and call
 * getService.
 */
package com.lanrovo.amalmaher.one;

/**
 * Hands a bound client the service itself, so that it can call the service's methods.
 */
public class Binder<T> extends android.os.Binder {
    private final T service;

    public Binder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
