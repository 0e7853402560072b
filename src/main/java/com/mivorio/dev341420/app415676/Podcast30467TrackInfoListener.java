/*
 * Fills the podcast's track info from a lookup result and the item, then opens dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class Podcast30467TrackInfoListener implements TrackInfoListener {
	final Podcast30467 podcast;
	final AudioItem item;

	Podcast30467TrackInfoListener(final Podcast30467 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		podcast.removeDialog(3);

		// This lookup has finished, so its task reference is dropped.
		podcast.trackInfoTask = null;

		// Fill in the track info from the lookup result, if any.
		podcast.trackInfoTitle = item.title;
		// A null trackInfo gives empty artist, album and year; title and description still come
		// from the item.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;

		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		// Scroll is reset, so the dialog opens at the top of the text.
		podcast.trackInfoScrollY = 0;

		podcast.showingTrackInfo = true;
		// pendingTrack is cleared just before the dialog shows.
		podcast.pendingTrack = null;
		podcast.showDialog(2);
	}
}
