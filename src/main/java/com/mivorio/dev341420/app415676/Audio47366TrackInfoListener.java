/*
 * Receives the tags read for one item and shows them in dialog 2 with the item's own title and
 * description, and a null result blanks artist, album and year.
 */
package com.mivorio.dev341420.app415676;

final class Audio47366TrackInfoListener implements TrackInfoListener {
	
	final Audio47366 outer;
	final AudioItem item;
	
	Audio47366TrackInfoListener(Audio47366 owner, AudioItem item) {
		outer = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismisses dialog 3 and hides the loading indicator before showing dialog 2.
		outer.removeDialog(3);
		// Ends the lookup, so no task keeps reading for this track.
		outer.hideLoading();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The text is rendered only after every field is set, and refreshTrackInfoDisplay then
		// scrolls it to the top before the dialog opens.
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoDisplay();
		outer.showDialog(2);
	}
}
