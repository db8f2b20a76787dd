/*
 * Lookup callback bound to one activity and one AudioItem. A successful result is handed to the
 * activity's showTrackInfo for that item, and an error only records its message, and only for
 * certain response codes.
 */
package com.dalnelio.jjmht;

final class Shoutcastradio_1617284122_5ae37f701b$15 implements TrackInfoLookup.LookupCallback {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem audioItem;

    Shoutcastradio_1617284122_5ae37f701b$15(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLookupResult(TrackData lookupResult) {
        this.activity.showTrackInfo(this.audioItem, lookupResult);
    }

    @Override
    public final void onLookupError(String error, int responseCode) {
        // Only messages with code -3 or -1 are kept as lastBadHtml; others are dropped.
        if (responseCode == -3 || responseCode == -1) {
            this.activity.lastBadHtml = error;
        }
    }
}
