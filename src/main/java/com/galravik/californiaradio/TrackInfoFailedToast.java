package com.galravik.californiaradio;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable {
	final Radio94183 radio;
	
    TrackInfoFailedToast(Radio94183 paramRadio) {
		radio = paramRadio;
	}

	/**
	 * Toast to let user know that track info was unavailable.
	 */
	@Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast instead of the track info dialog.
        radio.removeDialog(3);            
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
