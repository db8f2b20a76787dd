/*
 * Holds one cache entry: a fixed filename key plus mutable state, flag, priority and download
 * path. These start as NONE, unflagged, zero and empty.
 */
package com.dalnelio.jjmht;

/**
 * One entry of an audio cache, kept under its key (the track's address).
 */
public class CacheItem {
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final String filename;
    public State state = State.NONE;
    /** True while the item's file is in the cache. */
    public boolean flagged;
    int priority;
    String downloadPath = "";

    CacheItem(String filename) {
        this.filename = filename;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
