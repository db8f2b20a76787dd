package com.dalnelio.jjmht;

/**
 * Fallback used when no track info is available: dialog 3 is closed and dialog 2 opens with only
 * the item's title and URL.
 */
final class Shoutcastradio_1617284122_26fbfa905f$17 implements Runnable {
	
	final Shoutcastradio_1617284122_26fbfa905f activity;
	final AudioItem item;

	Shoutcastradio_1617284122_26fbfa905f$17(Shoutcastradio_1617284122_26fbfa905f activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		Shoutcastradio_1617284122_26fbfa905f.finishTrackInfoLookup(activity);
		// Called before any fields below are assigned, which is the reverse of the order in the
		// track info callback.
		Shoutcastradio_1617284122_26fbfa905f.prepareTrackInfoDialog(activity);
		// No track info here: only the item's own fields are filled in.
		activity.itemTitle = item.title;					          
		activity.trackArtist = "";							    
		activity.trackTitle = "";							          
		activity.trackAlbum = "";					          
		activity.trackComment = "";
		activity.itemUrl = item.url;
		Shoutcastradio_1617284122_26fbfa905f.applyTrackInfo(activity);
		activity.trackInfoRequested = true;
		activity.showDialog(2);
	}
};
