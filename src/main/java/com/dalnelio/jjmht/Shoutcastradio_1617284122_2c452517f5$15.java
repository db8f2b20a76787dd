package com.dalnelio.jjmht;

/**
 * Handles the lookup result for a single item of this activity.
 */
final class Shoutcastradio_1617284122_2c452517f5$15 implements Lookup.Listener {
	
	final Shoutcastradio_1617284122_2c452517f5 activity;
	final AudioItem item;
	
	Shoutcastradio_1617284122_2c452517f5$15(Shoutcastradio_1617284122_2c452517f5 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onLookupFinished(LookupResult result) {
		// Passes along the item captured at construction, so the result is shown for the right
		// item.
		Shoutcastradio_1617284122_2c452517f5.showLookupResult(activity, item, result);
	}
	
	@Override
	public void onLookupError(String error, int statusCode) {
		// Only the status codes -3 and -1 keep their message for the activity.
		if (statusCode == -3 || statusCode == -1) {
			activity.lookupError = error;
		}
	}
};
