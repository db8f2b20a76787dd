package com.dalnelio.jjmht;

/**
 * Receives track info for one item, fills the activity's track fields, and replaces dialog 3 with
 * dialog 2.
 */
final class Shoutcastradio_1617284122_2c452517f5$16 implements TrackInfoCallback {
	
	final Shoutcastradio_1617284122_2c452517f5 activity;
	final AudioItem item;
	
	Shoutcastradio_1617284122_2c452517f5$16(Shoutcastradio_1617284122_2c452517f5 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Shoutcastradio_1617284122_2c452517f5.finishTrackInfoLookup(activity);
		activity.itemTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, title and album set to empty
		// strings.
		if (trackInfo != null) {						
			activity.trackArtist = trackInfo.artist;						
			activity.trackTitle = trackInfo.title;							
			activity.trackAlbum = trackInfo.album;
		}
		else {									
			activity.trackArtist = "";						
			activity.trackTitle = "";						
			activity.trackAlbum = "";						
		}
		activity.trackComment = "";
		activity.itemUrl = item.url;
		Shoutcastradio_1617284122_2c452517f5.applyTrackInfo(activity);
		activity.trackInfoRequested = true;							
		// Here the dialog is prepared after the fields are applied.
		Shoutcastradio_1617284122_2c452517f5.prepareTrackInfoDialog(activity);					
		activity.showDialog(2);
	}
};
