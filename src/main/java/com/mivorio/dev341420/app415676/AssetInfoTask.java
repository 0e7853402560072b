package com.mivorio.dev341420.app415676;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track. A Listener is handed its title, "artist - title" when it names
 * an artist too, or TrackResult.empty() for a track without a title tag or one that can't be read;
 * a TrackInfoListener is handed all its tags, or null.
 */
public class AssetInfoTask extends TrackInfoLoader {
	private final TrackInfoListener tagListener;
	private TrackInfo tags;

	public AssetInfoTask(Listener listener) {
		super(listener);
		tagListener = null;
	}

	public AssetInfoTask(TrackInfoListener listener) {
		super(null);
		tagListener = listener;
	}

	@Override
	protected TrackResult doInBackground(Object... files) {
		AssetFileDescriptor fd = (AssetFileDescriptor) files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (info.title != null || info.artist != null || info.album != null || info.year != null || info.genre != null) {
				tags = info;
			}
			if (info.title == null || info.title.length() == 0) {
				return TrackResult.empty();
			}
			TrackResult result = new TrackResult();
			result.setStreamTitle(info.artist != null && info.artist.length() > 0 ? info.artist + " - " + info.title : info.title);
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

	@Override
	protected void onPostExecute(TrackResult result) {
		if (tagListener != null) {
			tagListener.onTrackInfo(tags);
		}
		else {
			super.onPostExecute(result);
		}
	}
}
