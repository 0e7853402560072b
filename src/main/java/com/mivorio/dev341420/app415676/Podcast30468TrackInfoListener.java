/*
 * Shows a lookup result in dialog 2 after closing dialog 3. Fields are reset first, then title and
 * description are taken from the item and the rest from the result.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30468TrackInfoListener implements TrackInfoListener {
	final Podcast30468 owner;
	final AudioItem item;

	Podcast30468TrackInfoListener(Podcast30468 podcast, AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfoFields();
		owner.trackInfoTitle = this.item.title;
		// When info is null, the three fields become empty strings rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// The views are refreshed after every field is set and before the dialog is shown.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoDialog();
		owner.showDialog(2);
	}
}
