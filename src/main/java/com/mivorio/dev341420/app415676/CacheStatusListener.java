package com.mivorio.dev341420.app415676;

/**
 * Told when the state of a cache entry changes.
 */
public interface CacheStatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
