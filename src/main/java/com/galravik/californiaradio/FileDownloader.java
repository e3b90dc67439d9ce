/*
 * Runs downloads as queued IntentService work on one worker thread, so requests are handled
 * strictly in the order they arrive. A CANCEL request marks its uri in cancelledUris from
 * onStartCommand, which runs on the main thread as soon as the request arrives. The worker checks
 * that set before a download starts, before each buffer read and after the copy. Every outcome
 * goes out as a local broadcast built by reply, and a finished download hands back the AUTOPLAY
 * flag and pending intent it was given.
 */
package com.galravik.californiaradio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo AUDIO_CACHE_FILENAME.
 * A response of one of the UNACCEPTABLE_MIME_TYPES is refused and leaves no file. The CANCEL
 * action is noted in onStartCommand, before it joins the queue, so it reaches a running download.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.galravik.californiaradio.FileDownloader.action.CANCEL";

	/**
	 * Uris whose download is to stop. The download, or else the CANCEL request itself when its
	 * turn comes, takes the uri out again.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when each request arrives, while onHandleIntent
		// runs later on the worker, so this is the only place a CANCEL can be seen while a
		// download is in progress.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUris.add(intent.getStringExtra("com.galravik.californiaradio.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.galravik.californiaradio.extra.FROM_URI");
		String cacheFileName = intent.getStringExtra("com.galravik.californiaradio.extra.AUDIO_CACHE_FILENAME");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Still noted here: the download it was meant for had already ended. It must not stop
			// a later download of the same uri.
			cancelledUris.remove(uri);
			return;
		}
		// remove both tests for the mark and clears it, so one CANCEL stops at most one download
		// of the uri.
		if (cancelledUris.remove(uri)) {
			// Cancelled while it waited in the queue
			send(reply("CANCELLED", uri, cacheFileName));
			return;
		}
		String toPath = intent.getStringExtra("com.galravik.californiaradio.extra.TO_PATH");
		ArrayList<String> unacceptable =
				intent.getStringArrayListExtra("com.galravik.californiaradio.extra.UNACCEPTABLE_MIME_TYPES");
		File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.galravik.californiaradio.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// A non-200 reply returns before any output stream is opened, so nothing is written at
			// toPath.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(uri, cacheFileName, getString(R.string.download_failed,
						code + " " + connection.getResponseMessage()));
				return;
			}
			String contentType = connection.getContentType();
			// Keeps only the media type before any parameters, lower-cased: "Text/HTML;
			// charset=UTF-8" becomes "text/html". With no Content-Type header the empty string is
			// checked against the list.
			String mimeType = contentType != null ?
					contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				sendError(uri, cacheFileName, getString(R.string.download_not_audio, mimeType));
				return;
			}
			send(reply("DOWNLOADING", uri, cacheFileName)
					.putExtra("com.galravik.californiaradio.extra.TO_PATH", toPath));
			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long byteCount = 0;
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The cancel check comes before each read, so a cancel stops the copy within one 8
				// KB buffer; the set is synchronized because onStartCommand adds to it from the
				// main thread.
				while (!cancelledUris.contains(uri) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					byteCount += count;
					// At most two progress reports a second
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always sends a report;
					// after that a report goes out only when 500 ms or more have passed since the
					// last one.
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						send(reply("PROGRESS", uri, cacheFileName)
								.putExtra("com.galravik.californiaradio.extra.TO_PATH", toPath)
								.putExtra("com.galravik.californiaradio.extra.PROGRESS_BYTES", byteCount)
								.putExtra("com.galravik.californiaradio.extra.TOTAL_BYTES", totalBytes));
					}
				}
			} finally {
				// Both streams are closed even when a read or write throws, before the outer catch
				// deletes the file.
				out.close();
				in.close();
			}
			// A cancel seen by the loop is cleared here and the partial file deleted, so a
			// cancelled download leaves no file and never reports DOWNLOADED.
			if (cancelledUris.remove(uri)) {
				file.delete();
				send(reply("CANCELLED", uri, cacheFileName));
				return;
			}
			PendingIntent autoPlayCallback =
					intent.getParcelableExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT");
			send(reply("DOWNLOADED", uri, cacheFileName)
					.putExtra("com.galravik.californiaradio.extra.TO_PATH", toPath)
					.putExtra("com.galravik.californiaradio.extra.AUTOPLAY",
							intent.getBooleanExtra("com.galravik.californiaradio.extra.AUTOPLAY", false))
					.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", autoPlayCallback));
		} catch (IOException e) {
			// Any I/O failure, including one while connecting or reading the status, deletes
			// whatever part of the file was written and reports ERROR with the exception text.
			file.delete();
			sendError(uri, cacheFileName, getString(R.string.download_failed, e.toString()));
		} finally {
			// disconnect runs on every path, including the early returns for a bad status or a
			// refused type.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Intent reply(String broadcast, String uri, String cacheFileName) {
		// The action is this prefix plus the broadcast name, so "ERROR" gives the action ending in
		// broadcast.ERROR and receivers filter on that full string.
		Intent intent = new Intent("com.galravik.californiaradio.FileDownloader.broadcast." + broadcast);
		// Every category on an intent must appear in a receiver's filter, so only filters that
		// list CATEGORY_DEFAULT match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", uri);
		intent.putExtra("com.galravik.californiaradio.extra.AUDIO_CACHE_FILENAME", cacheFileName);
		return intent;
	}

	private void sendError(String uri, String cacheFileName, String message) {
		send(reply("ERROR", uri, cacheFileName)
				.putExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE", message));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
