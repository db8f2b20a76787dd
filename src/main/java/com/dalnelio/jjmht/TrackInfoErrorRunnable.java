/*
 * When run, it removes the owner's getting-track-info dialog and then shows a long toast with the
 * unable_to_get_track_info string, using the owner as context.
 */
package com.dalnelio.jjmht;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 outer;

    TrackInfoErrorRunnable(Shoutcastradio_1617284123_b0b6cf5415 owner) {
        this.outer = owner;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
