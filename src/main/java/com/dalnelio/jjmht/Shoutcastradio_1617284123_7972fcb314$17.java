/*
 * Fallback task that closes the progress dialog and opens the track-info dialog with only what the
 * item itself holds: its title and description.
 */
package com.dalnelio.jjmht;

final class Shoutcastradio_1617284123_7972fcb314$17 implements Runnable {
    Shoutcastradio_1617284123_7972fcb314$17(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    final AudioItem item;
    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        // Unlike the track-info callback, refreshTrackInfoDisplay runs here before the fields are
        // reset.
        this.activity.refreshTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        // This path has no lookup data, so artist, album, year and Shoutcast are all left blank.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
