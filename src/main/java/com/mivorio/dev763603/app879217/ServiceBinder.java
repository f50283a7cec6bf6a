package com.mivorio.dev763603.app879217;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the activities that bind to it; the reference is weak so a bound
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
