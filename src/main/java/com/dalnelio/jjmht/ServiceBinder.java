/*
 * Lets a bound client reach the service object directly. The binder holds it only weakly, so get()
 * can return null once the service has been collected.
 */
package com.dalnelio.jjmht;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands the bound service to its client through serviceRef.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
