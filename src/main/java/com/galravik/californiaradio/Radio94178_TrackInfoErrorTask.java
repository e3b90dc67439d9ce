/*
 * Runnable for a failed lookup: dialog 3 closes and the user gets a long toast, with no track
 * field changed.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94178_TrackInfoErrorTask implements Runnable {
	final Radio94178 radio;

	Radio94178_TrackInfoErrorTask(Radio94178 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
			1).show();
	}
}
