/*
 * Passes download outcomes to the Podcast30469 form: a result is shown as track info for the held
 * item, and for error codes -3 or -1 the returned HTML is kept in lastBadHtml; other error codes
 * are ignored.
 */
package com.mivorio.dev341420.app415676;

final class DownloadListener2 implements Downloader.DownloadListener2 {
	private final Podcast30469 form;
	private final AudioItem item;

	public DownloadListener2(Podcast30469 form, AudioItem item) {
		this.form = form;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {    	

		form.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {    	

		if(errorCode == -3 
				|| errorCode == -1) {

			form.lastBadHtml = html;
		}
	}
}
