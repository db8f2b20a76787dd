package com.dalnelio.jjmht;

final class Shoutcastradio_1617284123_7972fcb314$17 implements Runnable {
    Shoutcastradio_1617284123_7972fcb314$17(Shoutcastradio_1617284123_7972fcb314 shoutcastradio_1617284123_7972fcb314, AudioItem audioItem) {
        this.activity = shoutcastradio_1617284123_7972fcb314;
        this.item = audioItem;
    }

    final AudioItem item;
    final Shoutcastradio_1617284123_7972fcb314 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Unlike the track-info callback, refreshValues runs here before the fields are reset.
        this.activity.refreshValues();
        this.activity.mSrc = this.item.url;
        this.activity.mTitle = "";
        this.activity.mType = "";
        this.activity.mDescription = "";
        this.activity.mDetails = "";
        this.activity.mName = this.item.name;
        this.activity.firePropertyChange();
        this.activity.isFirstIntent = true;
        this.activity.showDialog(2);
    }
}
