/*
 * Passes a finished track lookup for one audio item to the activity's showTrackInfo. On an error,
 * the error text is kept in the activity's lastBadHtml only when the response code is -3 or -1;
 * errors with other codes are dropped.
 */
package com.dalnelio.jjmht;

/**
 * Receives the track data downloaded for an audio item.
 */
final class Shoutcastradio_1617284122_23c31a7362$15 implements TrackInfoLookup.LookupCallback {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem item;

    Shoutcastradio_1617284122_23c31a7362$15(final Shoutcastradio_1617284123_b0b6cf5415 activity,
                                     final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLookupResult(final TrackData track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onLookupError(final String error, final int responseCode) {
        if (responseCode == -3 ||
                responseCode == -1) {
            activity.lastBadHtml = error;
        }
    }
}
