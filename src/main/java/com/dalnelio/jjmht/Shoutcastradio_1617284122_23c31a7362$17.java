package com.dalnelio.jjmht;

/**
 * Shows the track info dialog with only the audio item's own details.
 */
final class Shoutcastradio_1617284122_23c31a7362$17 implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem item;

    Shoutcastradio_1617284122_23c31a7362$17(final Shoutcastradio_1617284123_b0b6cf5415 activity,
                                     final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same flow as the fetched-info callback, but without track data. Artist,
        // album and year are always empty.
        activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        activity.refreshTrackInfoDisplay();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        // The flag is set only after all fields are filled and before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
