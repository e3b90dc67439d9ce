/*
 * Ends a failed track-info lookup on the Radio94199 screen by closing dialog 3, then showing a
 * long toast with radio as its Context.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

/**
 * Runs as a Runnable so it can be posted to the UI thread.
 */
final class Radio94199_TrackInfoErrorTask implements Runnable {
	final Radio94199 radio;

	Radio94199_TrackInfoErrorTask(final Radio94199 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Toast needs a thread with a Looper.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
