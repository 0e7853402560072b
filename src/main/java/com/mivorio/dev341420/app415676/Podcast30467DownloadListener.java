package com.mivorio.dev341420.app415676;

final class Podcast30467DownloadListener implements Downloader.DownloadListener2 {

	final Podcast30467 podcast;
	final AudioItem item;

	Podcast30467DownloadListener(
		final Podcast30467 podcast,
		final AudioItem item
	) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(
		final TrackResult result
	) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(
		final String url,
		final int errorCode
	) {
		// Only error codes -3 and -1 keep the url, so the next lookup of it is skipped. Other
		// failures leave lastBadHtml unchanged.
		if ((errorCode == Downloader.ERROR_NOT_STATUS_PAGE) ||
			(errorCode == Downloader.ERROR_UNREACHABLE)) {
			podcast.lastBadHtml = url;
		}
	}

}
