package com.dalnelio.jjmht;

/** 
 * Implements the callback for receiving track info.
 *
 */
final class TrackInfoCallback implements ResultCallback {

    final Shoutcastradio_1617284123_b0b6cf5415 owner;

    final AudioItem audioItem;

    TrackInfoCallback(Shoutcastradio_1617284123_b0b6cf5415 owner, AudioItem audioItem) {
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
        owner.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        // Fields are cleared when no info came back, so details from an earlier track are not
        // shown.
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
        // Runs after all track fields are set, so the display and dialog show the new values.
        owner.updateTrackInfoViews();
        // Set only after updateTrackInfoViews has filled the dialog fields.
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDisplay();
        owner.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }

}
