package com.dalnelio.jjmht;

final class ItemLoadListener implements TrackLookup.LookupCallback {

    final Shoutcastradio_1617284122_342f91daca outer;

    final AudioItem item;

    ItemLoadListener(Shoutcastradio_1617284122_342f91daca outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        outer.handleTrackData(item, result);
    }

    @Override
    public final void onLookupError(String error, int code) {
        // Only codes -3 and -1 record the error. Every other code is ignored.
        if (code == -3 || code == -1) {
            outer.lookupError = error;
        }
    }

}
