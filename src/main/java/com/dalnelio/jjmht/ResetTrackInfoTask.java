/*
 * Shows the track info dialog using only what the audio item carries: it dismisses the progress
 * dialog, clears and refreshes the owner's track info, fills in title and description with the
 * other fields blank, then opens the dialog.
 */
package com.dalnelio.jjmht;

/** 
 * Shows the track info dialog without retrieved track data.
 *
 */
final class ResetTrackInfoTask implements Runnable {

  final Shoutcastradio_1617284123_b0b6cf5415 owner;
  final AudioItem audioItem;

  ResetTrackInfoTask(Shoutcastradio_1617284123_b0b6cf5415 owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public final void run() {
    owner.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
    owner.clearTrackInfo();
    owner.refreshTrackInfoDisplay();
    /* Display what we have */
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";

    owner.trackInfoDescription = audioItem.description;

    // The fields are assigned before this call and before the dialog opens, so both see the item's
    // title and description.
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
  }
}
