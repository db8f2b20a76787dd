package com.dalnelio.jjmht;

final class Shoutcastradio_PlayerActivity$16 implements TrackInfoCallback {
    final Shoutcastradio_PlayerActivity activity;
    final AudioItem item;

    Shoutcastradio_PlayerActivity$16(Shoutcastradio_PlayerActivity playerActivity, AudioItem audioitem)
    {
        activity = playerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // The timeout is cancelled before the fields are filled.
        Shoutcastradio_PlayerActivity.cancelTrackInfoTimeout(activity);
        activity.infoName = item.name;
        // On a null result, artist, title and album are cleared instead of keeping values from an
        // earlier lookup.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoTitle = trackinfo.title;
            activity.infoAlbum = trackinfo.album;
        } else
        {
            activity.infoArtist = "";
            activity.infoTitle = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Shoutcastradio_PlayerActivity.updateTrackInfoDialog(activity);
        // infoReady is set only after the dialog fields are updated and before dialog 2 is shown.
        activity.infoReady = true;
        Shoutcastradio_PlayerActivity.stopTrackInfoLookup(activity);
        activity.showDialog(2);
    }
}
