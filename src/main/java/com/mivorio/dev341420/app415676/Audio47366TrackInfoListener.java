package com.mivorio.dev341420.app415676;

final class Audio47366TrackInfoListener implements TrackInfoListener {
	
	final Audio47366 outer;
	final AudioItem item;
	
	Audio47366TrackInfoListener(Audio47366 paramAudio47366, AudioItem paramAudioItem) {
		outer = paramAudio47366;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dismisses dialog 3 and hides the loading indicator before showing dialog 2.
		outer.removeDialog(3);
		outer.hideLoading();
		outer.trackInfoTitle = item.title;
		if (paramTrackInfo != null) {
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
			outer.trackInfoYear = paramTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoDisplay();
		outer.showDialog(2);
	}
}
