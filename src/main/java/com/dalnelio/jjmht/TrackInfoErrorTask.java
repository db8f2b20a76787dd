/*
 * Runnable that dismisses the getting-track-info dialog and shows a long toast saying track info
 * could not be retrieved.
 */
package com.dalnelio.jjmht;

import android.widget.Toast;

/** 
 * Handles track info retrieval errors.
 *
 */
final class TrackInfoErrorTask implements Runnable {

  final Shoutcastradio_1617284123_b0b6cf5415 owner;

  TrackInfoErrorTask(Shoutcastradio_1617284123_b0b6cf5415 owner) {
    this.owner = owner;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public final void run() {
    owner.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
    // The owner serves as the Context for the toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
