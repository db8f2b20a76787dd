/*
 * Callback receiving a cache item's filename key and its new state.
 */
package com.dalnelio.jjmht;

/**
 * Told of every change of a cache item's state.
 */
public interface ItemListener {
    void onItemStateChanged(String filename, CacheItem.State state);
}
