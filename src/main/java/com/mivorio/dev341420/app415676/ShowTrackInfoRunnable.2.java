/*
 * Fills the activity's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast blank, clears the pending task and item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast30472 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast30472 listener, AudioItem audioitem) {
		activity = listener;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Resetting the scroll makes the dialog open at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
