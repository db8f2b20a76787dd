package com.dalnelio.jjmht;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Shoutcastradio_1617284122_342f91daca outer;

    TrackInfoErrorRunnable(Shoutcastradio_1617284122_342f91daca outer) {
        this.outer = outer;
    }

    /**
     * Track fields and playback are left unchanged. Only dialog 3 is removed and a message is
     * shown.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
