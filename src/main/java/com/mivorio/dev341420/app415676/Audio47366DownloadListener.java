package com.mivorio.dev341420.app415676;

/**
 * Download listener for a single item. Results are handed to the outer showTrackInfo together with
 * that item.
 */
final class Audio47366DownloadListener implements Downloader.DownloadListener2 {
	
	final Audio47366 outer;
	final AudioItem item;
	
	Audio47366DownloadListener(Audio47366 paramAudio47366, AudioItem paramAudioItem) {
		outer = paramAudio47366;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackResult paramTrackResult) {
		outer.showTrackInfo(item, paramTrackResult);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only statuses -3 and -1 update the message. All other statuses are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			outer.statusMessage = paramString;
	}
}
