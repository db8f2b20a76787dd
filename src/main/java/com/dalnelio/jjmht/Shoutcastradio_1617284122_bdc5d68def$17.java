package com.dalnelio.jjmht;

final class ApplyTrackRunnable implements Runnable {
    final Shoutcastradio_1617284122_bdc5d68def this$0;
    final AudioItem val$item;

    ApplyTrackRunnable(Shoutcastradio_1617284122_bdc5d68def activity, AudioItem audioitem) {
        super();
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshDisplay();
        this$0.title = val$item.name;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.imagePath = val$item.path;
        this$0.updateTrackView();
        this$0.infoShown = true;
        this$0.showDialog(2);
    }
}
