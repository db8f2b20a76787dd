/*
 * Shows the track-info dialog with only the item's title and description, after closing the
 * progress dialog and blanking artist, album, year and the shoutcast field.
 */
package com.dalnelio.jjmht;

final class Shoutcastradio_1617284122_bdc5d68def$17 implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem item;

    Shoutcastradio_1617284122_bdc5d68def$17(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioitem) {
        super();
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        // Unlike the result callback, this refreshes the display before the fields are filled and
        // before showingTrackInfo is set.
        activity.refreshTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
