/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched; no
 * track-info field is changed.
 */
package com.dalnelio.jjmht;

import android.widget.Toast;

final class Shoutcastradio_1617284122_bdc5d68def$18 implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    Shoutcastradio_1617284122_bdc5d68def$18(Shoutcastradio_1617284123_b0b6cf5415 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is removed first, as on the success paths.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
