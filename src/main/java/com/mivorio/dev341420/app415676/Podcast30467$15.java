package com.mivorio.dev341420.app415676;

final class Podcast30467$15 implements TrackDownloader.DownloadListener2 {

	final Podcast30467 podcast;
	final AudioItem item;

	Podcast30467$15(
		final Podcast30467 podcast,
		final AudioItem item
	) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackResult(
		final TrackResult result
	) {
		Podcast30467.access$2700(podcast, item, result);
	}

	@Override
	public final void onFailure(
		final String badHtml,
		final int responseCode
	) {
		// Only response codes -3 and -1 keep the returned HTML. Other failures leave lastBadHtml
		// unchanged.
		if ((responseCode == -3) ||
			(responseCode == -1)) {
			podcast.lastBadHtml = badHtml;
		}
	}

}
