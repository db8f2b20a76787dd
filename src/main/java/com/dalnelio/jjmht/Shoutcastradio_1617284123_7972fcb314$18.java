package com.dalnelio.jjmht;

import android.widget.Toast;

final class Shoutcastradio_1617284123_7972fcb314$18 implements Runnable {
    Shoutcastradio_1617284123_7972fcb314$18(Shoutcastradio_1617284123_b0b6cf5415 shoutcastradio_1617284123_7972fcb314) {
        this.activity = shoutcastradio_1617284123_7972fcb314;
    }

    final Shoutcastradio_1617284123_b0b6cf5415 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
