package com.dalnelio.jjmht;

final class Shoutcastradio_1617284123_7972fcb314$16 implements TrackInfoCallback {
    Shoutcastradio_1617284123_7972fcb314$16(Shoutcastradio_1617284123_7972fcb314 shoutcastradio_1617284123_7972fcb314, AudioItem audioItem) {
        this.activity = shoutcastradio_1617284123_7972fcb314;
        this.item = audioItem;
    }

    final AudioItem item;
    final Shoutcastradio_1617284123_7972fcb314 activity;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.mSrc = this.item.url;
        // A null result clears the fields to empty strings so no earlier track's values remain.
        if (trackInfo != null) {
            this.activity.mTitle = trackInfo.title;
            this.activity.mType = trackInfo.type;
            this.activity.mDescription = trackInfo.description;
        } else {
            this.activity.mTitle = "";
            this.activity.mType = "";
            this.activity.mDescription = "";
        }
        this.activity.mDetails = "";
        this.activity.mName = this.item.name;
        // Fields are all set before listeners are notified, so they see one consistent state.
        this.activity.firePropertyChange();
        this.activity.isFirstIntent = true;
        // Runs after isFirstIntent is set and the fields are filled.
        this.activity.refreshValues();
        this.activity.showDialog(2);
    }
}
