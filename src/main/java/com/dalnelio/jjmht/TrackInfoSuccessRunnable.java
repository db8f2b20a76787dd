/*
 * Holds an owner and one audio item; run() takes the owner's track-info state through a fixed
 * order: drop the progress dialog, clear, assign fields, push them with updateTrackInfoViews, set
 * showingTrackInfo, then show DIALOG_TRACK_INFO.
 */
package com.dalnelio.jjmht;

final class TrackInfoSuccessRunnable implements Runnable {

    final Shoutcastradio_1617284123_b0b6cf5415 outer;

    final AudioItem item;

    TrackInfoSuccessRunnable(Shoutcastradio_1617284123_b0b6cf5415 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Shows the info dialog with only the item's own title and description. Artist, album and
     * year are blanked.
     */
    @Override
    public final void run() {
        outer.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        // This refresh runs before the fields are assigned, so it sees the cleared values; the new
        // ones reach the views only through updateTrackInfoViews below.
        outer.refreshTrackInfoDisplay();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear= "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }

}
