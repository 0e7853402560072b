/*
 * Forwards each track result with its stored item to Podcast30472.access$2700. On a failure, only
 * codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev341420.app415676;

final class TrackDownloadListener implements DownloadListener2 {
	final Podcast30472 activity;
	final AudioItem item;

	TrackDownloadListener(Podcast30472 listener, AudioItem audioitem) {
		activity = listener;
		item = audioitem;
	}

	@Override
	public final void onTrackResult(TrackResult trackresult) {
		Podcast30472.access$2700(activity, item, trackresult);
	}

	@Override
	public final void onDownloadFailed(String s, int i) {
		switch (i) {
		default:
			return;

		case -3:
		case -1: 
			activity.lastBadHtml = s;
			break;
		}
	}

}
