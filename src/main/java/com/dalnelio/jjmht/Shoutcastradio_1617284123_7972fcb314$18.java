/*
 * Failure task that closes the track-info progress dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.dalnelio.jjmht;

import android.widget.Toast;

final class Shoutcastradio_1617284123_7972fcb314$18 implements Runnable {
    Shoutcastradio_1617284123_7972fcb314$18(Shoutcastradio_1617284123_b0b6cf5415 activity) {
        this.activity = activity;
    }

    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
