package com.mivorio.dev341420.app415676;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title tag of an asset track: "artist - title" when it names an artist too. A track
 * without a title tag, or one that can't be read, gives TrackResult.empty().
 */
public class AssetInfoTask extends TrackInfoLoader {
	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackResult doInBackground(Object... files) {
		AssetFileDescriptor fd = (AssetFileDescriptor) files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			if (title == null || title.length() == 0) {
				return TrackResult.empty();
			}
			TrackResult result = new TrackResult();
			result.setStreamTitle(artist != null && artist.length() > 0 ? artist + " - " + title : title);
			return result;
		}
		catch (RuntimeException e) {
			return TrackResult.empty();
		}
		finally {
			try {
				retriever.release();
				fd.close();
			}
			catch (java.io.IOException e) {
				// Nothing is left to free.
			}
		}
	}
}
