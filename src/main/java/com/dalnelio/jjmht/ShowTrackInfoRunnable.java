package com.dalnelio.jjmht;

/**
 * This shows the same dialog as TrackInfoResultCallback but fills in only the item's title and
 * url. Every other field is cleared.
 */
final class ShowTrackInfoRunnable
implements Runnable
{
    final Shoutcastradio_1617284122_e4c60bed40 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Shoutcastradio_1617284122_e4c60bed40 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Shoutcastradio_1617284122_e4c60bed40.access$5200(outer);
        Shoutcastradio_1617284122_e4c60bed40.access$5400(outer);
        outer.infoName = item.title;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Shoutcastradio_1617284122_e4c60bed40.access$5000(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }
}
