/*
 * Fills the activity's track-info fields from a finished lookup and opens the track-info dialog.
 * The progress dialog is removed and old fields cleared first. Title and description always come
 * from the item. Artist, album and year come from trackInfo, or are empty strings when it is null,
 * and the views refresh only after every field is set.
 */
package com.dalnelio.jjmht;

final class Shoutcastradio_1617284122_26fbfa905f$16 implements ResultCallback {
	
	final Shoutcastradio_1617284123_b0b6cf5415 activity;
	final AudioItem item;

	Shoutcastradio_1617284122_26fbfa905f$16(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onResult(TrackInfo trackInfo) {
		activity.removeDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {					
			activity.trackInfoArtist = trackInfo.artist;						
			activity.trackInfoAlbum = trackInfo.album;						
			activity.trackInfoYear = trackInfo.year;
		}
		else {									
			activity.trackInfoArtist = "";						
			activity.trackInfoAlbum = "";						
			activity.trackInfoYear = "";						
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;							
		activity.refreshTrackInfoDisplay();					
		activity.showDialog(Shoutcastradio_1617284123_b0b6cf5415.DIALOG_TRACK_INFO);
	}
};
