package com.dalnelio.jjmht;

import android.widget.Toast;

final class Shoutcastradio_1617284122_bdc5d68def$18 implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 this$0;

    Shoutcastradio_1617284122_bdc5d68def$18(Shoutcastradio_1617284123_b0b6cf5415 activity) {
        super();
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as on the success paths.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
