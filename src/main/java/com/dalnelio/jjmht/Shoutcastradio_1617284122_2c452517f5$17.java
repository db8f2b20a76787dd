package com.dalnelio.jjmht;

/**
 * Fallback without track info: dialog 3 closes and dialog 2 opens with only the item's title and
 * description.
 */
final class Shoutcastradio_1617284122_2c452517f5$17 implements Runnable {
	
	final Shoutcastradio_1617284123_b0b6cf5415 activity;
	final AudioItem item;
	
	Shoutcastradio_1617284122_2c452517f5$17(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfo();
		// Called before the fields below are assigned, the reverse of the callback's order.
		activity.refreshTrackInfoDisplay();
		// No track info here: only the item's own fields are filled in.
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
};
