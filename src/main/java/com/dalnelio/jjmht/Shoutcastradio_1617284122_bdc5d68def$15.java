package com.dalnelio.jjmht;

final class TrackLoadCallback implements TrackLookup.LookupCallback {
    final Shoutcastradio_1617284122_bdc5d68def this$0;
    final AudioItem val$item;

    TrackLoadCallback(Shoutcastradio_1617284122_bdc5d68def activity, AudioItem audioitem) {
        super();
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookup) {
        this$0.applyLookupResult(val$item, lookup);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Any other code is ignored, and lastError keeps
        // its earlier value.
        if (code == -3 || code == -1)
            this$0.lastError = message;
    }
}
