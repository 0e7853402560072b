package com.mivorio.dev341420.app415676;

import android.content.Context;

/**
 * One entry of the audio cache: the local file of a remote track, whether it is there, what is
 * happening to it, and where its playback stopped.
 */
public class CacheItem {
	public enum CacheState {
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		READY(0),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(0);

		private final int labelId;

		CacheState(int labelId) {
			this.labelId = labelId;
		}

		/** The word a row or the episode screen shows for the state; none for NONE, READY, STOPPED. */
		public String getLabel(Context context) {
			return labelId != 0 ? context.getString(labelId) : "";
		}
	}

	private static final CacheItem EMPTY = new CacheItem("", "", "");

	public final String url;
	/** The local file's name in the cache directory. */
	public String fileName;
	/** The file's extension, as addEntry was given it. */
	public String extension;
	/** True once the file is downloaded whole. */
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/** The playback position in milliseconds, or -1. */
	public int position = -1;

	public CacheItem(String uri, String fileName, String extension) {
		this.url = uri;
		this.fileName = fileName;
		this.extension = extension;
	}

	/** The entry that stands for none. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
