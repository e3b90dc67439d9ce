/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows unable_to_get_track_info,
 * leaving all track fields unchanged.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94191_TrackInfoErrorTask implements Runnable {

	final Radio94191 radio;

	Radio94191_TrackInfoErrorTask(Radio94191 radio94191) {
		radio = radio94191;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
