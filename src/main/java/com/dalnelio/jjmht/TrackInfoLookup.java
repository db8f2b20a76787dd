/*
 * Declares only the nested callback. ShoutcastInfoTask reports through it, passing its own
 * negative codes as responseCode.
 */
package com.dalnelio.jjmht;

/**
 * A lookup of a Shoutcast stream's status.
 */
public interface TrackInfoLookup {

    /** Gets the status lookup's outcome: an error (if any), then the result. */
    interface LookupCallback {
        void onLookupError(String error, int responseCode);

        void onLookupResult(TrackData result);
    }
}
