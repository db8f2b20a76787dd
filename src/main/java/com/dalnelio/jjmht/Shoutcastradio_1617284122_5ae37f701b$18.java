/*
 * Failure handler that removes the progress dialog for getting track info and shows a long toast
 * saying the info could not be fetched.
 */
package com.dalnelio.jjmht;

import android.widget.Toast;

final class Shoutcastradio_1617284122_5ae37f701b$18 implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    Shoutcastradio_1617284122_5ae37f701b$18(Shoutcastradio_1617284123_b0b6cf5415 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
