/*
 * Fills the activity's track-info fields from a lookup result and shows the track-info dialog in
 * place of the progress dialog. Title and description always come from the audio item. Artist,
 * album and year come from the result, or are blanked when it is null, and the shoutcast field is
 * always cleared.
 */
package com.dalnelio.jjmht;

final class TrackInfoResultCallback implements ResultCallback {
    final Shoutcastradio_1617284123_b0b6cf5415 outer;
    final AudioItem item;

    TrackInfoResultCallback(Shoutcastradio_1617284123_b0b6cf5415 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo ti) {
        this.outer.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (ti != null) {
            this.outer.trackInfoArtist = ti.artist;
            this.outer.trackInfoAlbum = ti.album;
            this.outer.trackInfoYear = ti.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoDisplay();
        this.outer.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
