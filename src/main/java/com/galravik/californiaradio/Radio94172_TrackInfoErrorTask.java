/*
 * Runnable for a failed track lookup; it needs no item and leaves every track-info field and flag
 * as it was.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94172_TrackInfoErrorTask implements Runnable {
    final Radio94172 radio;

    Radio94172_TrackInfoErrorTask(Radio94172 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first, then tells the user the track info could not be fetched.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
