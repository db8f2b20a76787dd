package com.dalnelio.jjmht;

/**
 * Callback that shows the track info dialog once the track info has been fetched.
 */
final class Shoutcastradio_1617284122_23c31a7362$16 implements ResultCallback {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem item;

    Shoutcastradio_1617284122_23c31a7362$16(final Shoutcastradio_1617284123_b0b6cf5415 activity,
                                     final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo track) {
        // When the track is null, artist, album and year become empty strings rather than
        // null.
        activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        // Every trackInfo field is assigned before the availability flag is set and dialog 2 is
        // shown.
        activity.showingTrackInfo = true;

        activity.refreshTrackInfoDisplay();
        activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
