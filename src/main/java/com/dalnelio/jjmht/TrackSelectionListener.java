package com.dalnelio.jjmht;

/** 
 * Implements the listener for the track information task.
 *
 */
final class TrackSelectionListener implements TrackInfoLookup.LookupCallback {

  final Shoutcastradio_1617284123_b0b6cf5415 owner;
  final AudioItem audioItem;

  TrackSelectionListener(Shoutcastradio_1617284123_b0b6cf5415 owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  /** 
   * Handles the received track data.
   * 
   * @param trackData
   */
  @Override
  public final void onLookupResult(TrackData trackData) {
    // Passes along the item this listener was created for, not whatever is selected now.
    owner.showTrackInfo(audioItem, trackData);
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public final void onLookupError(String badHtml, int status) {
    // Only these two status codes keep the HTML on the owner. All other codes are ignored.
    if ((status == -3) || 
        (status == -1)) {
      owner.lastBadHtml = badHtml;
    }
  }
}
