/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving showingTrackInfo as it was.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94193_TrackInfoErrorTask implements Runnable {
    final Radio94193 radio;

    Radio94193_TrackInfoErrorTask(Radio94193 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Only dialog 3 is removed; no track fields are changed.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
