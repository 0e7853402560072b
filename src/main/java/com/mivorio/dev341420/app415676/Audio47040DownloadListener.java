/*
 * Routes the outcome of a status lookup for one Audio47040 row back to that screen.
 */
package com.mivorio.dev341420.app415676;

final class Audio47040DownloadListener implements Downloader.DownloadListener2 {
	final Audio47040 audio;
	final AudioItem item;

	Audio47040DownloadListener(Audio47040 pActivity, AudioItem pItem) {
		super();
		this.audio = pActivity;
		this.item = pItem;
	}

	@Override
	public final void onError(String pUrl, int pError) {
		// These two codes mark the url as one not to be asked again, and other errors are dropped.
		if(pError == Downloader.ERROR_NOT_STATUS_PAGE || pError == Downloader.ERROR_UNREACHABLE) {
			audio.lastBadUrl = pUrl;
		}
	}

	@Override
	public final void onResult(TrackResult pResult) {
		audio.onTrackLoadResult(item, pResult);
	}
}
