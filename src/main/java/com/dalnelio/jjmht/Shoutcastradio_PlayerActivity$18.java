/*
 * Runnable that removes the DIALOG_GETTING_TRACK_INFO dialog and then shows a long toast with the
 * unable_to_get_track_info string; it needs only the activity it acts on.
 */
package com.dalnelio.jjmht;

import android.widget.Toast;

final class Shoutcastradio_PlayerActivity$18 implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    Shoutcastradio_PlayerActivity$18(Shoutcastradio_1617284123_b0b6cf5415 playerActivity)
    {
        activity = playerActivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        // No info fields are set here.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
