/*
 * Lookup callback bound to one activity and audio item: a result is handed to the activity's
 * showTrackInfo for that item, while errors are kept only in part.
 */
package com.dalnelio.jjmht;

final class Shoutcastradio_1617284123_7972fcb314$15 implements TrackInfoLookup.LookupCallback {
    Shoutcastradio_1617284123_7972fcb314$15(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    final AudioItem item;
    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    @Override
    public final void onLookupResult(TrackData lookupResult) {
        this.activity.showTrackInfo(this.item, lookupResult);
    }

    @Override
    public final void onLookupError(String error, int responseCode) {
        // Only response codes -3 and -1 store the error text in the activity's lastBadHtml; every
        // other error is ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.activity.lastBadHtml = error;
        }
    }
}
