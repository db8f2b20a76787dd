package com.dalnelio.jjmht;

/**
 * Shows the track info once it has been fetched.
 */
final class Shoutcastradio_1617284123_40432bff84$16 implements TrackInfoCallback {
    /**
     * Captures the item whose title and URL are shown, whatever the lookup returns.
     */
    Shoutcastradio_1617284123_40432bff84$16(
            Shoutcastradio_1617284123_40432bff84 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
        this.activity.removeDialog(3);
        this.activity.dismissProgress();

        this.activity.trackTitle = this.item.title;
        // A null result blanks artist, album and genre instead of keeping the previous track's
        // values.
        if (result != null) {
            this.activity.trackArtist = result.artist;
            this.activity.trackAlbum = result.album;
            this.activity.trackGenre = result.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;

        this.activity.updateTrackInfo();
        // trackInfoAvailable is set and the dialog reset before showDialog(2), so the dialog is
        // rebuilt with the new fields.
        this.activity.trackInfoAvailable = true;
        this.activity.resetTrackInfoDialog();
        this.activity.showDialog(2);
    }

    final Shoutcastradio_1617284123_40432bff84 activity;

    final AudioItem item;
}
