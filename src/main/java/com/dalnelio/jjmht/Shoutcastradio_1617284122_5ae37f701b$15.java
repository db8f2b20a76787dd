package com.dalnelio.jjmht;

/**
 * Passes lookup results for one AudioItem back to the activity.
 */
final class Shoutcastradio_1617284122_5ae37f701b$15 implements LookupCallbacks.LookupCallback {
    final Shoutcastradio_1617284122_5ae37f701b activity;
    final AudioItem audioItem;

    Shoutcastradio_1617284122_5ae37f701b$15(Shoutcastradio_1617284122_5ae37f701b activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupResult) {
        Shoutcastradio_1617284122_5ae37f701b.access$3100(this.activity, this.audioItem, lookupResult);
    }

    @Override
    public final void onLookupMessage(String str, int i) {
        // Only messages with code -3 or -1 are kept as lastLookupMessage; others are dropped.
        if (i == -3 || i == -1) {
            this.activity.lastLookupMessage = str;
        }
    }
}
