package com.mivorio.dev341420.app415676;

/**
 * What a screen may ask of the audio cache about one entry.
 */
public interface CacheRequest {
	int getEntryInt(String uri);

	CacheItem.CacheState getEntryState(String uri);
}
