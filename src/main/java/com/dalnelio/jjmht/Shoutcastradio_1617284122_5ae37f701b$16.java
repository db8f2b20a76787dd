package com.dalnelio.jjmht;

/**
 * Fills the activity's track fields for one AudioItem once track info arrives, then shows dialog
 * 2.
 */
final class Shoutcastradio_1617284122_5ae37f701b$16 implements TrackInfoCallback {
    final Shoutcastradio_1617284122_5ae37f701b activity;
    final AudioItem audioItem;

    Shoutcastradio_1617284122_5ae37f701b$16(Shoutcastradio_1617284122_5ae37f701b activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Shoutcastradio_1617284122_5ae37f701b.access$5200(this.activity);
        this.activity.trackStation = this.audioItem.title;
        // With no track info, artist, title and album are cleared to empty strings, so nothing
        // from an earlier track is left.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackTitle = trackInfo.title;
            this.activity.trackAlbum = trackInfo.album;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackTitle = "";
            this.activity.trackAlbum = "";
        }
        this.activity.trackExtra = "";
        this.activity.trackUrl = this.audioItem.url;
        Shoutcastradio_1617284122_5ae37f701b.access$5000(this.activity);
        this.activity.p = true;
        // Here access$5400 runs after p is set.
        Shoutcastradio_1617284122_5ae37f701b.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
