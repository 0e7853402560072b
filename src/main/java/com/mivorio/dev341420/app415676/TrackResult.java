package com.mivorio.dev341420.app415676;

/**
 * What a stream's server tells of it: whether it is on the air, its listeners, its bitrate and
 * the title playing now.
 */
public class TrackResult {
	private static final TrackResult EMPTY = new TrackResult();

	/** Non-zero when the stream is on the air. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	private String streamTitle = "";

	/** The result that stands for "nothing could be read". */
	public static TrackResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return streamTitle;
	}

	void setStreamTitle(String title) {
		streamTitle = title != null ? title : "";
	}
}
