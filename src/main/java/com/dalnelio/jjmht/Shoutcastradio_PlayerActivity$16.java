package com.dalnelio.jjmht;

final class Shoutcastradio_PlayerActivity$16 implements ResultCallback {
    final Shoutcastradio_1617284123_b0b6cf5415 activity;
    final AudioItem item;

    Shoutcastradio_PlayerActivity$16(Shoutcastradio_1617284123_b0b6cf5415 playerActivity, AudioItem audioitem)
    {
        activity = playerActivity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        // The track info is cleared before the fields are filled.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // On a null result, artist, album and year are cleared instead of keeping values from an
        // earlier lookup.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // showingTrackInfo is set only after the dialog fields are updated and before dialog 2 is
        // shown.
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDisplay();
        activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
