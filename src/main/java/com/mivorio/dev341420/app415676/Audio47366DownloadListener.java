/*
 * Routes the outcome of a status lookup for one Audio47366 row back to that screen.
 */
package com.mivorio.dev341420.app415676;

final class Audio47366DownloadListener implements Downloader.DownloadListener2 {
	
	final Audio47366 outer;
	final AudioItem item;
	
	Audio47366DownloadListener(Audio47366 owner, AudioItem item) {
		outer = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorStatus) {
		// Only these two codes keep the string, and getLastBadUrl returns it as the url not to ask
		// again.
		if ((errorStatus == Downloader.ERROR_NOT_STATUS_PAGE) || (errorStatus == Downloader.ERROR_UNREACHABLE))
			outer.statusMessage = html;
	}
}
