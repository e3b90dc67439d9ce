/*
 * Turns a saved cache file into the registered in-memory map and tells local receivers how it
 * went. Requests are handled one at a time on the IntentService worker thread.
 */
package com.galravik.californiaradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files directory, registers the map with
 * AudioCacheService under that name, and answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
		String result;
		// A missing file is reported as such rather than treated as an empty cache.
		if (!getFileStreamPath(fileName).exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				InputStream in = openFileInput(fileName);
				try {
					// Registered before the reply is sent, so a receiver of LOADED can fetch the
					// map from AudioCacheService at once.
					AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(in));
				} finally {
					// Closed even when reading fails.
					in.close();
				}
				result = "LOADED";
			} catch (IOException | ClassNotFoundException e) {
				result = "ERROR";
			}
		}
		// A missing file, for example, yields the action ending in .broadcast.FILE_NOT_FOUND.
		Intent reply = new Intent("com.galravik.californiaradio.AudioCacheLoader.broadcast." + result);
		// A receiver's filter must list CATEGORY_DEFAULT to match.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.galravik.californiaradio.extra.FILENAME", fileName);
		// Echoed back, false when absent, so the receiver knows what the request asked to do with
		// the loaded map.
		reply.putExtra("com.galravik.californiaradio.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.galravik.californiaradio.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
