/*
 * Shows dialog 2 with only the item's title and description, the other fields blank. Before that
 * it closes dialog 3 and drops the lookup state.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30467ShowInfoTask implements Runnable {
	final Podcast30467 podcast;
	final AudioItem item;

	Podcast30467ShowInfoTask(final Podcast30467 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Both trackInfoTask and pendingTrack are nulled, so no lookup stays recorded once the
		// dialog opens.
		podcast.trackInfoTask = null;
		podcast.pendingTrack = null;

		// Fill this with quick and dirty info.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		// Scroll goes back to 0, so the text opens at its top.
		podcast.trackInfoScrollY = 0;

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
