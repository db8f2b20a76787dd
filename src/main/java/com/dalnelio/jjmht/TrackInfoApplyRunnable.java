/*
 * Replaces the track-info dialog's content with an item's own title and description after the
 * progress dialog is removed, blanking the other fields, then shows the info dialog.
 */
package com.dalnelio.jjmht;

final class TrackInfoApplyRunnable implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 outer;
    final AudioItem item;

    TrackInfoApplyRunnable(Shoutcastradio_1617284123_b0b6cf5415 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        this.outer.clearTrackInfo();
        this.outer.refreshTrackInfoDisplay();
        this.outer.trackInfoTitle = this.item.title;
        // Only the title and description come from the item; the other fields are set to empty
        // strings instead of keeping values from an earlier lookup.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        // The flag is set before showDialog.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
