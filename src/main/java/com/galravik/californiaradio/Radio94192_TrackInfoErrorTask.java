/*
 * Runnable for a failed track-info lookup; it changes no track field and does not set
 * showingTrackInfo, so dialog 2 is not opened.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94192_TrackInfoErrorTask implements Runnable {
	
	final Radio94192 radio;

	Radio94192_TrackInfoErrorTask(Radio94192 pRadio) {
		this.radio = pRadio;
	}
	
	/**
	 * Removes dialog 3 and tells the user the track info could not be fetched.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
