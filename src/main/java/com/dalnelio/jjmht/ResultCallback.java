/*
 * A one-method callback through which track metadata, or null, reaches the caller.
 */
package com.dalnelio.jjmht;

/**
 * Gets the metadata of a track; trackInfo is null when it could not be read.
 */
public interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
