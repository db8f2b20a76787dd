package com.dalnelio.jjmht;

/**
 * Passes lookup results straight to the activity.
 */
final class Shoutcastradio_PlayerActivity$15 implements LookupCallbacks.LookupCallback {
    final Shoutcastradio_PlayerActivity activity;
    final AudioItem item;

    Shoutcastradio_PlayerActivity$15(Shoutcastradio_PlayerActivity playerActivity, AudioItem audioitem)
    {
        activity = playerActivity;
        item = audioitem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        Shoutcastradio_PlayerActivity.handleLookupResult(activity, item, lookupresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store their message in lookupMessage. Any other code is ignored.
        if (i == -3 || i == -1)
        {
            activity.lookupMessage = s;
        }
    }
}
