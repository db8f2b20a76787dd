package com.dalnelio.jjmht;

/**
 * Shows the track info dialog with only the item's title and description, all other fields blank.
 */
final class Shoutcastradio_1617284123_40432bff84$17 implements Runnable {
    Shoutcastradio_1617284123_40432bff84$17(
            Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        // Here the reset comes before the fields are set. It must still come before showDialog.
        this.activity.refreshTrackInfoDisplay();

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }

    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    final AudioItem item;
}
