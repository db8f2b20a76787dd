/*
 * Links one player activity and one audio item, both fixed at construction, to a track lookup: a
 * successful result goes to showTrackInfo together with that item, while an error can only change
 * the activity's lastBadHtml.
 */
package com.dalnelio.jjmht;

final class Shoutcastradio_PlayerActivity$15 implements TrackInfoLookup.LookupCallback {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem item;

    Shoutcastradio_PlayerActivity$15(Shoutcastradio_1617284123_b0b6cf5415 playerActivity, AudioItem audioitem)
    {
        activity = playerActivity;
        item = audioitem;
    }

    @Override
    public final void onLookupResult(TrackData lookupresult)
    {
        activity.showTrackInfo(item, lookupresult);
    }

    @Override
    public final void onLookupError(String error, int responseCode)
    {
        // Only codes -3 and -1 store their message in lastBadHtml. Any other code is ignored.
        if (responseCode == -3 || responseCode == -1)
        {
            activity.lastBadHtml = error;
        }
    }
}
