/*
 * Writes the registered in-memory cache map to its file as a foreground service and reports the
 * outcome by local broadcast. Requests run one at a time on the worker thread. The map is fetched
 * from AudioCacheService when the request is handled, so its state at that moment is what gets
 * written.
 */
package com.galravik.californiaradio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * directory, and answers SAVED, CANCELLED (no map registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the cache file services, which are started with startForegroundService.
	 * Its channel is the one AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context) {
		// The channel id "audio_cache" must stay equal to the one AudioCacheService creates.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate so the service enters the foreground right after
		// startForegroundService, as the platform requires. AudioCacheUpdater uses the same id and
		// notification.
		startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
		// Whatever is registered under the name when this request runs is what gets written.
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String result;
		if (cache == null) {
			result = "CANCELLED";
		} else {
			try {
				// MODE_PRIVATE replaces the file's previous contents.
				OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
				try {
					// writeTo holds the map's lock while serialising, so edits from other threads
					// wait.
					cache.writeTo(out);
				} finally {
					out.close();
				}
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.galravik.californiaradio.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.galravik.californiaradio.extra.FILENAME", fileName);
		// Only FILENAME comes back, whatever the result.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
