/*
 * Forwards a successful lookup for one item to the activity's showTrackInfo. On error it shows
 * nothing and may store the error text in the activity's lastBadHtml.
 */
package com.dalnelio.jjmht;

final class Shoutcastradio_1617284122_2c452517f5$15 implements TrackInfoLookup.LookupCallback {
	
	final Shoutcastradio_1617284123_b0b6cf5415 activity;
	final AudioItem item;
	
	Shoutcastradio_1617284122_2c452517f5$15(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onLookupResult(TrackData result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public void onLookupError(String error, int statusCode) {
		// Only the status codes -3 and -1 keep their message for the activity.
		if (statusCode == -3 || statusCode == -1) {
			activity.lastBadHtml = error;
		}
	}
};
