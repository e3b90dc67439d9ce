/*
 * Runnable for the failed-lookup outcome; because it uses Toast, run must execute on a thread with
 * a Looper, such as the main thread.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94184_TrackInfoErrorTask implements Runnable {
	final Radio94184 activity;
	
	Radio94184_TrackInfoErrorTask(Radio94184 activity) {
		this.activity = activity;
	}
	
	/**
	 * On failure, dialog 3 is closed and a toast shown. The track fields are left unchanged and
	 * dialog 2 is not opened.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
