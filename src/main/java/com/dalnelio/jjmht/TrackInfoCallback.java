package com.dalnelio.jjmht;

final class TrackInfoCallback implements TrackInfoListener {

    final Shoutcastradio_1617284122_342f91daca outer;

    final AudioItem item;

    TrackInfoCallback(Shoutcastradio_1617284122_342f91daca outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetPlaybackViews();
        outer.trackTitle = this.item.title;
        // Fields are cleared when no info came back, so details from an earlier track are not
        // shown.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = this.item.description;
        // Runs after all track fields are set, so the display and dialog show the new values.
        outer.refreshTrackDisplay();
        outer.trackInfoRequested = true;
        outer.stopPlayback();
        outer.showDialog(2); // track info dialog
    }

}
