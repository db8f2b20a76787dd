package com.dalnelio.jjmht;

/** Handles the lookup result for a single item. */
final class Shoutcastradio_1617284122_26fbfa905f$15 implements TrackInfoLookup.LookupCallback {

	final Shoutcastradio_1617284123_b0b6cf5415 activity;
	final AudioItem item;
	
	Shoutcastradio_1617284122_26fbfa905f$15(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onLookupResult(TrackData result) {
		// Forwards the item captured at construction with the result, so the activity knows which
		// item this lookup was for.
		activity.showTrackInfo(item, result);
	}
	
	/**
	 * Any other status code is ignored, and lastBadHtml keeps its previous value.
	 */
	@Override
	public void onLookupError(String error, int statusCode) {
		// Only the status codes -3 and -1 keep their message for the activity.
		if (statusCode == -3 || statusCode == -1) {
			activity.lastBadHtml = error;
		}
	}
};
