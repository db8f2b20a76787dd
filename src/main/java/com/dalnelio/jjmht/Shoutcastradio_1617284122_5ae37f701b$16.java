/*
 * Result callback for one AudioItem. It closes the progress dialog, rebuilds the activity's
 * track-info fields from the item and the optional TrackInfo, refreshes the views and opens the
 * track-info dialog.
 */
package com.dalnelio.jjmht;

final class Shoutcastradio_1617284122_5ae37f701b$16 implements ResultCallback {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem audioItem;

    Shoutcastradio_1617284122_5ae37f701b$16(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // Removed before the info dialog is shown, so the progress dialog does not stay on screen
        // behind it.
        this.activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        // With no track info, artist, album and year are cleared to empty strings, so nothing
        // from an earlier track is left.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always emptied here, whether or not track info was returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Here refreshTrackInfoDisplay runs after showingTrackInfo is set.
        this.activity.refreshTrackInfoDisplay();
        this.activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
