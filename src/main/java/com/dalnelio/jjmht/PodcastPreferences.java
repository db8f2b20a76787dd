/*
 * A static holder with no instances. It gives the player type for any context without reading
 * stored settings.
 */
package com.dalnelio.jjmht;

import android.content.Context;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has one player type, so there is no setting to read. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
