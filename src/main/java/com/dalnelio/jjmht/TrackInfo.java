/*
 * A mutable holder for three metadata strings, filled in one pass by read.
 */
package com.dalnelio.jjmht;

import android.media.MediaMetadataRetriever;

/**
 * The metadata of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the fields from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a key the file lacks, so any of the three fields may be
        // null. The year is kept as the string the retriever returns.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
