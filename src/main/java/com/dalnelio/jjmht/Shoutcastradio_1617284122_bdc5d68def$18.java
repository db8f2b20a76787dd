package com.dalnelio.jjmht;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1617284122_bdc5d68def this$0;

    TrackInfoErrorRunnable(Shoutcastradio_1617284122_bdc5d68def activity) {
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
