/*
 * IntentService worker that handles one ringtone request per intent. onHandleIntent reads the
 * item, folder and type extras, and copyAudio writes the audio to a public folder, reading it
 * through openAudio. insertAudio then registers the file in MediaStore. Only a non-null content
 * Uri makes the sound the default and leads to the success broadcast.
 */
package com.galravik.californiaradio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets the audio of a playlist item as the ringtone, notification or alarm sound. The audio (an
 * asset under the playlist's folder, the cached download, or the item's uri) is copied to the
 * matching public folder of the external storage, entered into MediaStore and made the default
 * sound of its type. The result is broadcast as RINGTONE_SET or ERROR. The callers have already
 * checked the storage, the permissions and that the item is not a live stream.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.galravik.californiaradio.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra falls back to a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays false unless MediaStore returned a Uri and the default was set, so every failure
		// path ends in the ERROR broadcast.
		boolean set = false;

		if (item != null) {
			try {
				File file = copyAudio(item, folder, type);
				Uri uri = insertAudio(file, item, type);

				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					set = true;
				}
			} catch (IOException e) {
				// Copy or open failures are only logged; set stays false, so ERROR is broadcast.
				e.printStackTrace();
			}
		}

		// The action is PREFIX plus RINGTONE_SET or ERROR, sent through LocalBroadcastManager to
		// receivers inside this app.
		Intent broadcast = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private File copyAudio(AudioItem item, String folder, int type) throws IOException {
		String directory;

		// Any type other than notification or alarm, including combined flags, goes to the
		// ringtones folder.
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		else if (type == RingtoneManager.TYPE_ALARM)
			directory = Environment.DIRECTORY_ALARMS;
		else
			directory = Environment.DIRECTORY_RINGTONES;

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The file name is the last path segment of the item's uri, so a uri ending in
		// /songs/bell.mp3 gives bell.mp3. An existing file of that name is overwritten.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		InputStream in = openAudio(item, folder);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;

				// read returns -1 at the end of the stream, which ends the loop. The nested
				// finally blocks close both streams even when a read or write fails.
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		return file;
	}

	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		// Asset items are read from the app's assets, under the folder when one is given: folder
		// radio and uri a.mp3 open radio/a.mp3.
		if (item.isAsset())
			return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);

		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

		if (cache != null && cache.isCached(item.uri))
			return new FileInputStream(cache.getFilePath(item.uri));

		return new URL(item.uri).openStream();
	}

	/**
	 * An earlier entry for the same file is removed first, so setting a sound twice leaves one
	 * entry.
	 */
	private Uri insertAudio(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : file.getName());
		// Guessed from the file extension, and may be null for an unknown extension.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		// insert may return null, which onHandleIntent treats as failure.
		return getContentResolver().insert(contentUri, values);
	}
}
