/*
 * Fills the activity's track-info fields from a lookup result and shows the track-info dialog,
 * after first closing the progress dialog.
 */
package com.dalnelio.jjmht;

final class Shoutcastradio_1617284122_bdc5d68def$16 implements ResultCallback {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem item;

    Shoutcastradio_1617284122_bdc5d68def$16(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioitem) {
        super();
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo) {
        activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are updated from the fields set above, then showingTrackInfo is set before
        // refreshTrackInfoDisplay runs.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDisplay();
        activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
