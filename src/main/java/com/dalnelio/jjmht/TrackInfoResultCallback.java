package com.dalnelio.jjmht;

final class TrackInfoResultCallback implements ResultCallback {
	final Shoutcastradio_1617284122_e4c60bed40 outer;
	final AudioItem item;

	TrackInfoResultCallback(Shoutcastradio_1617284122_e4c60bed40 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 opens.
		outer.removeDialog(3);
		Shoutcastradio_1617284122_e4c60bed40.access$5200(outer);
		outer.infoName = item.title;
		if (trackInfo != null) {
			outer.infoTitle = trackInfo.title;
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
		} else {
			// Without track info the fields are blanked, so values from a previously shown item
			// cannot remain.
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Shoutcastradio_1617284122_e4c60bed40.access$5000(outer);
		outer.infoDialogRequested = true;
		Shoutcastradio_1617284122_e4c60bed40.access$5400(outer);
		outer.showDialog(2);
	}
}
