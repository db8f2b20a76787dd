package com.dalnelio.jjmht;

/**
 * This shows the same dialog as TrackInfoResultCallback but fills in only the item's title and
 * description. Every other field is cleared.
 */
final class ShowTrackInfoRunnable
implements Runnable
{
    final Shoutcastradio_1617284123_b0b6cf5415 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        outer.refreshTrackInfoDisplay();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
    }
}
