package com.callerio.exolyricswallpaper;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service itself, weakly, so that a
 * client kept alive longer does not keep the service.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
