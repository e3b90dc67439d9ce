/*
 * A single-method listener that receives a cache item's key and its new state.
 */
package com.galravik.californiaradio;

/**
 * Told of every status change of a cache item.
 */
public interface StatusCallback {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
