/*
 * Runnable that removes dialog 3 on the given Radio94187 and shows a long toast saying track info
 * could not be retrieved.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Radio94187 radio;
	
	ShowTrackInfoErrorRunnable(Radio94187 r) {
		radio = r;
	}

    @Override
    public final void run() {
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info,
		        Toast.LENGTH_LONG).show();
    }
}
