package com.dalnelio.jjmht;

/**
 * Same result as the track-info callback with no info: every track field except title and
 * description is empty.
 */
final class Shoutcastradio_1617284122_5ae37f701b$17 implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem audioItem;

    Shoutcastradio_1617284122_5ae37f701b$17(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        // Unlike the track-info callback, refreshTrackInfoDisplay runs here before the fields and
        // showingTrackInfo are set.
        this.activity.refreshTrackInfoDisplay();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
