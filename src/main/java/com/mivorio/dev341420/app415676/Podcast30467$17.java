package com.mivorio.dev341420.app415676;

final class Podcast30467$17 implements Runnable {
	final Podcast30467 podcast;
	final AudioItem item;

	Podcast30467$17(final Podcast30467 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast30467.access$4700(podcast);
		Podcast30467.access$4900(podcast);

		// Fill this with quick and dirty info.
		podcast.trackInfoTitle = item.title;
		// These fields are blanked instead of left as they were, so details from a previously
		// shown track never appear for this item.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		Podcast30467.access$4500(podcast);

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
