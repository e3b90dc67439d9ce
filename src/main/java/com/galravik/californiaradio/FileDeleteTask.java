/*
 * Runs File.delete off the UI thread through AsyncTask and passes the boolean outcome to an
 * optional callback once back on the UI thread.
 */
package com.galravik.californiaradio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and tells the callback on the UI thread whether it worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultCallback {
		void onDeleteResult(boolean result);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; File.delete gives false when the file is missing or could
		// not be removed, and the callback gets that false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onDeleteResult(result);
		}
	}
}
