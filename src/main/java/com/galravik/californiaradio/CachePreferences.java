/*
 * Every check returns a constant and reads no stored value; the private constructor keeps the
 * class from being instantiated.
 */
package com.galravik.californiaradio;

/**
 * The cache settings. The app has no settings screen for them, so they are fixed: downloads and
 * deletes are allowed, downloaded files are kept, and queued items are not downloaded by
 * themselves.
 */
public final class CachePreferences {
	private CachePreferences() {
	}

	public static boolean isAllowed() {
		return true;
	}

	public static boolean isCachingEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
