/*
 * Result callback that closes the progress dialog, fills the activity's track-info fields and
 * shows the track-info dialog. The item supplies the title and description, and the result, when
 * present, supplies the artist, album and year.
 */
package com.dalnelio.jjmht;

final class Shoutcastradio_1617284123_7972fcb314$16 implements ResultCallback {
    Shoutcastradio_1617284123_7972fcb314$16(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    final AudioItem item;
    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left as empty strings.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever the result.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Fields are all set before the views update, so they show one consistent state.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and the fields are filled.
        this.activity.refreshTrackInfoDisplay();
        this.activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
