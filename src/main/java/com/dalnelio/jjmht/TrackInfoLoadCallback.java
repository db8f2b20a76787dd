/*
 * Receives the outcome of a track-info lookup for one item: a result goes to showTrackInfo, and an
 * error only records its text for certain codes.
 */
package com.dalnelio.jjmht;

final class TrackInfoLoadCallback implements TrackInfoLookup.LookupCallback {
    final Shoutcastradio_1617284123_b0b6cf5415 outer;
    final AudioItem item;

    TrackInfoLoadCallback(Shoutcastradio_1617284123_b0b6cf5415 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void onLookupError(String error, int responseCode) {
        // Only these error codes keep the returned text.
        if (responseCode == -3 || responseCode == -1) {
            // Any other code leaves lastBadHtml unchanged, and this callback shows nothing for an
            // error.
            this.outer.lastBadHtml = error;
        }
    }

    @Override
    public final void onLookupResult(TrackData result) {
        this.outer.showTrackInfo(this.item, result);
    }
}
