/*
 * Passes a track lookup result for one audio item to the activity's track-info display. On lookup
 * errors with response code -1 or -3, it keeps the error text in the activity's lastBadHtml.
 */
package com.dalnelio.jjmht;

final class TrackDownloadListener implements TrackInfoLookup.LookupCallback {
	final Shoutcastradio_1617284123_b0b6cf5415 outer;
	final AudioItem item;

	TrackDownloadListener(Shoutcastradio_1617284123_b0b6cf5415 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLookupResult(TrackData trackData) {
		outer.showTrackInfo(item, trackData);
	}

	@Override
	public final void onLookupError(String error, int responseCode) {
		// keep the message reported with these response codes
		if (responseCode == -3 || (responseCode == -1)) {
			outer.lastBadHtml = error;
		}
	}
}
