/*
 * Passes a lookup result for one audio item to the owner's showTrackInfo; on error codes -3 or -1
 * it keeps the error text in the owner's lastBadHtml instead.
 */
package com.dalnelio.jjmht;

final class ItemLoadListener implements TrackInfoLookup.LookupCallback {

    final Shoutcastradio_1617284123_b0b6cf5415 outer;

    final AudioItem item;

    ItemLoadListener(Shoutcastradio_1617284123_b0b6cf5415 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLookupResult(TrackData result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupError(String error, int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = error;
        }
    }

}
