package com.dalnelio.jjmht;

final class Shoutcastradio_1617284122_bdc5d68def$17 implements Runnable {
    final Shoutcastradio_1617284123_b0b6cf5415 this$0;
    final AudioItem val$item;

    Shoutcastradio_1617284122_bdc5d68def$17(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioitem) {
        super();
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshTrackInfoDisplay();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
