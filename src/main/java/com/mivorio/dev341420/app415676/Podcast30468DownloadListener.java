package com.mivorio.dev341420.app415676;

/**
 * Passes a track lookup result for one item back to its owner.
 */
final class Podcast30468DownloadListener implements Downloader.DownloadListener2 {
	final Podcast30468 owner;
	final AudioItem item;

	Podcast30468DownloadListener(Podcast30468 podcast, AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the stream's url, so it is not asked again; other errors are
		// dropped here.
		if (errorCode == Downloader.ERROR_NOT_STATUS_PAGE || errorCode == Downloader.ERROR_UNREACHABLE) {
			owner.lastBadHtml = url;
		}
	}
}
