/*
 * Runnable for a failed lookup. It uses the Radio94195 screen as the Context for the toast and
 * changes none of the track-info fields.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio94195_TrackInfoErrorTask implements Runnable {
    private final Radio94195 radio94195;

    Radio94195_TrackInfoErrorTask(Radio94195 radio) {
        this.radio94195 = radio;
    }

    @Override
    public final void run() {
        this.radio94195.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio94195, R.string.unable_to_get_track_info, 1).show();
    }
}
