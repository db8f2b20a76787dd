package com.dalnelio.jjmht;

/**
 * Binds one audio item to download callbacks so that track data reaches the activity together with
 * that item.
 */
final class TrackDownloadListener implements TrackDownloader.DownloadListener {
	final Shoutcastradio_1617284122_e4c60bed40 outer;
	final AudioItem item;

	TrackDownloadListener(Shoutcastradio_1617284122_e4c60bed40 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackData(TrackData trackData) {
		Shoutcastradio_1617284122_e4c60bed40.access$3100(outer, item, trackData);
	}

	@Override
	public final void onResponse(String trackInfo, int responseCode) {
		// keep the message reported with these response codes
		if (responseCode == -3 || (responseCode == -1)) {
			outer.lastTrackInfo = trackInfo;
		}
	}
}
