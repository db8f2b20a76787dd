package com.dalnelio.jjmht;

/**
 * A handle on a binding to the cache service; the screen only drops it when the service goes.
 */
public interface CacheServiceBinding {
}
