package com.dalnelio.jjmht;

/**
 * Shows the track info once it has been fetched.
 */
final class Shoutcastradio_1617284123_40432bff84$16 implements ResultCallback {
    /**
     * Captures the item whose title and description are shown, whatever the lookup returns.
     */
    Shoutcastradio_1617284123_40432bff84$16(
            Shoutcastradio_1617284123_b0b6cf5415 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        this.activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();

        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of keeping the previous track's
        // values.
        if (result != null) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.updateTrackInfoViews();
        // showingTrackInfo is set and the dialog reset before showDialog, so the dialog is
        // rebuilt with the new fields.
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoDisplay();
        this.activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }

    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    final AudioItem item;
}
