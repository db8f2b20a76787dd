/*
 * Typed ServiceBinder subclass that adds nothing; it only passes the service to the ServiceBinder
 * constructor.
 */
package com.dalnelio.jjmht;

import android.app.Service;

/**
 * Binder of AudioCacheService.
 */
public class AudioCacheBinder<S extends Service> extends ServiceBinder<S> {
    public AudioCacheBinder(S service) {
        super(service);
    }
}
