/*
 * Fills the activity's track-info fields when a lookup finishes: artist, album and year come from
 * the result, while title and description come from the item. It then clears the pending task and
 * item and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Podcast30472 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Podcast30472 listener, AudioItem audioitem) {
		activity = listener;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the three lookup fields empty, just as
		// ShowTrackInfoRunnable does.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
