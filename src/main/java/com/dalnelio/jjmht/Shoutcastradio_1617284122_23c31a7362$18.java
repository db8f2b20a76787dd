/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying the track info
 * could not be fetched, without changing anything else in the activity.
 */
package com.dalnelio.jjmht;

import android.widget.Toast;

final class Shoutcastradio_1617284122_23c31a7362$18 implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    Shoutcastradio_1617284122_23c31a7362$18(final Shoutcastradio_1617284123_b0b6cf5415 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
