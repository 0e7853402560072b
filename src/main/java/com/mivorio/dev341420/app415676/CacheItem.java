package com.mivorio.dev341420.app415676;

/**
 * One entry of the audio cache: the local file of a remote track, whether it is there, what is
 * happening to it, and where its playback stopped.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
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
