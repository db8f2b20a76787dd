package com.dalnelio.jjmht;

final class Shoutcastradio_PlayerActivity$17 implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem item;

    Shoutcastradio_PlayerActivity$17(Shoutcastradio_1617284123_b0b6cf5415 playerActivity, AudioItem audioitem)
    {
        activity = playerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This sets the same fields as a null result in $16, but here the display is refreshed
        // before the fields are written, not after.
        activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        activity.refreshTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
