/*
 * Holds the fields of one cache entry as public mutable values and is Serializable with a fixed
 * UID of 1, so entries can be stored with Java serialization.
 */
package com.galravik.californiaradio;

import java.io.Serializable;

/**
 * One entry of the download cache: the state of an item, the file it was saved to, whether that
 * file is kept (the "perma-cache" flag) and the saved playback position.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * One instance is shared by every empty() call, so its fields are common to all callers.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public boolean flagged;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * The shared item handed out for a uri the cache does not know.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
