/*
 * Relays download callbacks for one audio item to the activity: results are shown, and some errors
 * keep their HTML.
 */
package com.mivorio.dev341420.app415676;

final class TrackInfoDownloadListener implements DownloadListener2 {
	final Audio48542 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio48542 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackResult(TrackResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int encoding) {
		// Other error codes are silently dropped.
		if (encoding == -3 || encoding == -1) {
			activity.lastBadHtml = html;
		}
	}
}
