package com.dalnelio.jjmht;

final class TrackInfoSuccessRunnable implements Runnable {

    final Shoutcastradio_1617284122_342f91daca outer;

    final AudioItem item;

    TrackInfoSuccessRunnable(Shoutcastradio_1617284122_342f91daca outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Shows the info dialog with only the item's own title and description. Artist, album and
     * genre are blanked.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetPlaybackViews();
        outer.stopPlayback();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre= "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        // The fields are assigned before this refresh so it uses the new values.
        outer.refreshTrackDisplay();
        outer.trackInfoRequested = true;
        outer.showDialog(2); // track info dialog
    }

}
