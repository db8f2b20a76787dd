/*
 * Value type for one playlist track, passed between components as a Parcelable. TrackType decides
 * how a track is played and whether it can be cached: only FILE items with a URL are downloadable,
 * ASSET items open from the app's assets, and only STREAM counts as live. Two items are the same
 * track when their type and URL match, whatever their titles.
 */
package com.dalnelio.jjmht;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it plays from, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named in the track-types resource arrays.
     */
    public enum TrackType {
        /** A playlist file (.pls) that expands into live streams. */
        PLAYLIST,
        /** A live stream. */
        STREAM,
        /** A remote audio file over HTTP. */
        FILE,
        /** An audio file in the app's assets. */
        ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a track-types array value ("pls", "stream", "file", "asset") to its kind.
         */
        static TrackType fromName(String name) {
            if ("pls".equals(name)) {
                return PLAYLIST;
            } else if ("stream".equals(name)) {
                return STREAM;
            } else if ("asset".equals(name)) {
                return ASSET;
            }
            // Any other value, including null or an unknown name, falls back to FILE.
            return FILE;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        // Url, title and description are empty strings rather than null, so hasUrl is false;
        // artist, album and year stay null.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    /**
     * Only remote files can be downloaded; streams never end and assets are already here.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE && hasUrl();
    }

    public boolean isLocal() {
        return type == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and metadata are ignored, so two entries with the same type and URL but different
        // titles match. TextUtils.equals treats two null URLs as equal.
        return other != null && type == other.type && TextUtils.equals(url, other.url);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null against a non-null does not, in either order.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name and must be non-null here. createFromParcel reads the fields
        // back in exactly this order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads give url, title and
            // description in the order they were written. The type comes last in the parcel, after
            // year, and is filled in at the end.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
