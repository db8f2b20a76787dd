package com.dalnelio.jjmht;

final class Shoutcastradio_1617284122_bdc5d68def$15 implements TrackInfoLookup.LookupCallback {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem item;

    Shoutcastradio_1617284122_bdc5d68def$15(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioitem) {
        super();
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onLookupResult(TrackData lookup) {
        activity.showTrackInfo(item, lookup);
    }

    @Override
    public final void onLookupError(String message, int code) {
        // Only codes -3 and -1 store the message. Any other code is ignored, and lastBadHtml keeps
        // its earlier value.
        if (code == -3 || code == -1)
            activity.lastBadHtml = message;
    }
}
