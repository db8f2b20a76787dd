package com.dalnelio.jjmht;

/** Handles the lookup result for a single item. */
final class Shoutcastradio_1617284122_26fbfa905f$15 implements Lookup.Listener {

	final Shoutcastradio_1617284122_26fbfa905f activity;
	final AudioItem item;
	
	Shoutcastradio_1617284122_26fbfa905f$15(Shoutcastradio_1617284122_26fbfa905f activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onLookupFinished(LookupResult result) {
		// Forwards the item captured at construction with the result, so the activity knows which
		// item this lookup was for.
		Shoutcastradio_1617284122_26fbfa905f.showLookupResult(activity, item, result);
	}
	
	/**
	 * Any other status code is ignored, and lookupError keeps its previous value.
	 */
	@Override
	public void onLookupError(String error, int statusCode) {
		// Only the status codes -3 and -1 keep their message for the activity.
		if (statusCode == -3 || statusCode == -1) {
			activity.lookupError = error;
		}
	}
};
