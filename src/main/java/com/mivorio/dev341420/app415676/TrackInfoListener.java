package com.mivorio.dev341420.app415676;

/**
 * Told the tags of a track once they are read: null when the file has none or can't be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
