/*
 * Closes the activity's progress dialog for a track-info request and shows a long toast saying the
 * track info could not be fetched.
 */
package com.dalnelio.jjmht;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
implements Runnable
{
    final Shoutcastradio_1617284123_b0b6cf5415 outer;

    UnableToGetTrackInfoRunnable(Shoutcastradio_1617284123_b0b6cf5415 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
