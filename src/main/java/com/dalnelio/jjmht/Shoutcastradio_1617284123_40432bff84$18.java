/*
 * Closes the activity's progress dialog for a pending track info lookup, then shows a long toast
 * telling the user the lookup failed.
 */
package com.dalnelio.jjmht;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Shoutcastradio_1617284123_40432bff84$18 implements Runnable {
    Shoutcastradio_1617284123_40432bff84$18(
            Shoutcastradio_1617284123_b0b6cf5415 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog discards the managed dialog, so a later showDialog builds it again through
        // onCreateDialog.
        this.activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(
                this.activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Shoutcastradio_1617284123_b0b6cf5415 activity;
}
