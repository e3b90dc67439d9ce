/*
 * Marks one downloaded file as cached in a cache file that may not be loaded in memory. The map
 * comes from AudioCacheService when one is registered, else from the file, else it starts empty at
 * the default size. It is always written back to the file before the reply is sent. Runs in the
 * foreground with the saver's notification.
 */
package com.galravik.californiaradio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the active one (action SET_DOWNLOADED):
 * KEY becomes DOWNLOADED and kept, at PATH, in the map of AUDIO_CACHE_FILENAME (the registered map
 * if there is one, else the file's), which is then written to that file. Answers SAVED (with PATH,
 * AUTOPLAY and AUTOPLAY_INTENT) or ERROR, each with KEY.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.galravik.californiaradio.extra.KEY");
		String path = intent.getStringExtra("com.galravik.californiaradio.extra.PATH");
		Intent reply;
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				// No file yet means a new map. A file that exists but cannot be read ends in ERROR
				// instead.
				if (getFileStreamPath(fileName).exists()) {
					InputStream in = openFileInput(fileName);
					try {
						cache = AudioCacheMap.readFrom(in);
					} finally {
						in.close();
					}
				} else {
					// Has no delete callback, so files evicted from this map are deleted without
					// notice.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Each setter creates the entry if it is missing. setPath comes first, so the item has
			// its file name before it is flagged and marked.
			cache.setPath(key, path);
			cache.setFlag(key, true);
			// On a registered map this also fires its statusListener; a map read from the file has
			// none.
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// The file is rewritten even for a registered map, so the file holds the change
			// without a separate save.
			OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try {
				cache.writeTo(out);
			} finally {
				out.close();
			}
			// Passed through untouched, possibly null; the receiver decides whether to send it.
			PendingIntent autoPlayCallback =
					intent.getParcelableExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT");
			// AUTOPLAY is false when absent.
			reply = new Intent("com.galravik.californiaradio.AudioCacheUpdater.broadcast.SAVED")
					.putExtra("com.galravik.californiaradio.extra.PATH", path)
					.putExtra("com.galravik.californiaradio.extra.AUTOPLAY",
							intent.getBooleanExtra("com.galravik.californiaradio.extra.AUTOPLAY", false))
					.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", autoPlayCallback);
		} catch (IOException | ClassNotFoundException e) {
			// An ERROR reply carries only KEY.
			reply = new Intent("com.galravik.californiaradio.AudioCacheUpdater.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.galravik.californiaradio.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
