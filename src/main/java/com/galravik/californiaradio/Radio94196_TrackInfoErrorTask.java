/*
 * Runnable for a failed track-info lookup: dialog 3 is closed first, then a long toast reports
 * that track info could not be fetched.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

/**
 * Uses radio as the Context for the toast. trackInfoReady is left unchanged.
 */
final class Radio94196_TrackInfoErrorTask implements Runnable {
    final Radio94196 radio;
    Radio94196_TrackInfoErrorTask(final Radio94196 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
