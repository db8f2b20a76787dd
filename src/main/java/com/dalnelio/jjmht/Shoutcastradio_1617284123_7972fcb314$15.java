package com.dalnelio.jjmht;

final class Shoutcastradio_1617284123_7972fcb314$15 implements TrackInfoLookup.LookupCallback {
    Shoutcastradio_1617284123_7972fcb314$15(Shoutcastradio_1617284123_b0b6cf5415 shoutcastradio_1617284123_7972fcb314, AudioItem audioItem) {
        this.activity = shoutcastradio_1617284123_7972fcb314;
        this.item = audioItem;
    }

    final AudioItem item;
    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    @Override
    public final void onLookupResult(TrackData lookupResult) {
        this.activity.showTrackInfo(this.item, lookupResult);
    }

    @Override
    public final void onLookupError(String str, int i) {
        // Only codes -3 and -1 record the message. Other error codes are dropped.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
