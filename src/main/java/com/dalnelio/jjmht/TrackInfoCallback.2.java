package com.dalnelio.jjmht;

/** 
 * Implements the callback for receiving track info.
 *
 */
final class TrackInfoCallback implements ResultCallback {

  final Shoutcastradio_1617284123_ea202b5ff4 owner;
  final AudioItem audioItem;

  TrackInfoCallback(Shoutcastradio_1617284123_ea202b5ff4 owner, AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  /** 
   * Handles the received track info.  Shows track info dialog with 
   * the retrieved info.
   * 
   * @param trackInfo the received TrackInfo object or null.
   */
  @Override
  public final void onResult(TrackInfo trackInfo) {
    // Earlier dialogs are cleared before the info dialog is shown.
    owner.removeDialog(3);
    owner.dismissAlertDialog();
    owner.trackInfoTitle = audioItem.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";

    owner.trackInfoDescription = audioItem.description;

    owner.showTrackInfoDialog();
    // Set only after showTrackInfoDialog has filled the dialog fields.
    owner.showingTrackInfo = true;
    owner.dismissAlertDialog2();
    owner.showDialog(2);
  }
}
