package com.dalnelio.jjmht;

/**
 * Same result as the track-info callback with no info: every track field except station and URL is
 * empty.
 */
final class Shoutcastradio_1617284122_5ae37f701b$17 implements Runnable {
    final Shoutcastradio_1617284122_5ae37f701b activity;
    final AudioItem audioItem;

    Shoutcastradio_1617284122_5ae37f701b$17(Shoutcastradio_1617284122_5ae37f701b activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Shoutcastradio_1617284122_5ae37f701b.access$5200(this.activity);
        // Unlike the track-info callback, access$5400 runs here before the fields and p are set.
        Shoutcastradio_1617284122_5ae37f701b.access$5400(this.activity);
        this.activity.trackStation = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackTitle = "";
        this.activity.trackAlbum = "";
        this.activity.trackExtra = "";
        this.activity.trackUrl = this.audioItem.url;
        Shoutcastradio_1617284122_5ae37f701b.access$5000(this.activity);
        this.activity.p = true;
        this.activity.showDialog(2);
    }
}
