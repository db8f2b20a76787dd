package com.dalnelio.jjmht;

/**
 * Shows the track info dialog with only the item's title and URL, all other fields blank.
 */
final class Shoutcastradio_1617284123_40432bff84$17 implements Runnable {
    Shoutcastradio_1617284123_40432bff84$17(
            Shoutcastradio_1617284123_40432bff84 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
        this.activity.removeDialog(3);
        this.activity.dismissProgress();
        // Here the reset comes before the fields are set. It must still come before showDialog(2).
        this.activity.resetTrackInfoDialog();

        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;

        this.activity.updateTrackInfo();
        this.activity.trackInfoAvailable = true;
        this.activity.showDialog(2);
    }

    final Shoutcastradio_1617284123_40432bff84 activity;

    final AudioItem item;
}
