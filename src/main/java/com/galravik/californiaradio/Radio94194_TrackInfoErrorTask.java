/*
 * Runnable that ends a failed track-info lookup, using the Radio94194 screen as the Context for a
 * long toast.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94194_TrackInfoErrorTask implements Runnable {
	final Radio94194 outer;

	Radio94194_TrackInfoErrorTask(Radio94194 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before telling the user the lookup failed.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
