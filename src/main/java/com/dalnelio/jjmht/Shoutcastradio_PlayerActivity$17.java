package com.dalnelio.jjmht;

final class Shoutcastradio_PlayerActivity$17 implements Runnable {
    final Shoutcastradio_PlayerActivity activity;
    final AudioItem item;

    Shoutcastradio_PlayerActivity$17(Shoutcastradio_PlayerActivity playerActivity, AudioItem audioitem)
    {
        activity = playerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This sets the same fields as a null result in $16, but here the lookup is stopped before
        // the fields are written, not after.
        activity.removeDialog(3);
        Shoutcastradio_PlayerActivity.cancelTrackInfoTimeout(activity);
        Shoutcastradio_PlayerActivity.stopTrackInfoLookup(activity);
        activity.infoName = item.name;
        activity.infoArtist = "";
        activity.infoTitle = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Shoutcastradio_PlayerActivity.updateTrackInfoDialog(activity);
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
