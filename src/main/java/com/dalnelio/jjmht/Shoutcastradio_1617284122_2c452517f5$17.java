package com.dalnelio.jjmht;

/**
 * Fallback without track info: dialog 3 closes and dialog 2 opens with only the item's title and
 * URL.
 */
final class Shoutcastradio_1617284122_2c452517f5$17 implements Runnable {
	
	final Shoutcastradio_1617284122_2c452517f5 activity;
	final AudioItem item;
	
	Shoutcastradio_1617284122_2c452517f5$17(Shoutcastradio_1617284122_2c452517f5 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		Shoutcastradio_1617284122_2c452517f5.finishTrackInfoLookup(activity);
		// Called before the fields below are assigned, the reverse of the callback's order.
		Shoutcastradio_1617284122_2c452517f5.prepareTrackInfoDialog(activity);
		// No track info here: only the item's own fields are filled in.
		activity.itemTitle = item.title;
		activity.trackArtist = "";
		activity.trackTitle = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.itemUrl = item.url;
		Shoutcastradio_1617284122_2c452517f5.applyTrackInfo(activity);
		activity.trackInfoRequested = true;
		activity.showDialog(2);
	}
};
