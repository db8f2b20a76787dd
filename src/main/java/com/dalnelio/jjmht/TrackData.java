/*
 * An immutable value built from one Shoutcast status page. Every field is set once in the
 * constructor, and the song title is reached only through getText.
 */
package com.dalnelio.jjmht;

/**
 * The status of a Shoutcast stream: song title, whether it is online, listener counts and bitrate.
 */
public class TrackData {
    /**
     * Empty title and every count zero. It is created once so that reference comparison with
     * empty() is reliable.
     */
    private static final TrackData EMPTY = new TrackData("", 0, 0, 0, 0, 0, 0);

    /**
     * Holds the status number exactly as parsed, not a boolean.
     */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String text;

    public TrackData(String text, int online, int currentListeners, int uniqueListeners,
                     int peakListeners, int maxListeners, int bitrate) {
        this.text = text;
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The one shared "no status" instance; callers compare it by reference. */
    public static TrackData empty() {
        return EMPTY;
    }

    /** The song title the server reports. */
    public String getText() {
        return text;
    }
}
