package com.dalnelio.jjmht;

/**
 * Receives the result of a track lookup; on a failed match the message is kept.
 */
final class Shoutcastradio_1617284123_40432bff84$15 implements TrackInfoLookup.LookupCallback {
    /**
     * Holds the activity and item so the result is matched to the track that was looked up.
     */
    Shoutcastradio_1617284123_40432bff84$15(
            Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLookupResult(TrackData result) {
        this.activity.showTrackInfo(this.item, result);
    }

    /**
     * Only codes -3 and -1 store the message. Any other code leaves lastBadHtml unchanged, so
     * an earlier message stays.
     */
    @Override
    public final void onLookupError(String message, int responseCode) {
        // Only keep messages about failed matches, ignore others.
        if ((responseCode == -3) ||
            (responseCode == -1)) {
            this.activity.lastBadHtml = message;
        }
    }

    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    final AudioItem item;
}
