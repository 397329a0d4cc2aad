package com.mivorio.dev872461.app1007508;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client; the weak reference lets the service be freed while a client
 * still holds the binder.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
