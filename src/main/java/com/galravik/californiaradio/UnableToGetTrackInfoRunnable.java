/*
 * Closes dialog 3 and shows a long toast, with the radio as its context, saying track info could
 * not be got.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    private final Radio94189 radio;

    UnableToGetTrackInfoRunnable(final Radio94189 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
