/*
 * Runnable for a failed track-info lookup on Radio94190: the user gets a long
 * unable_to_get_track_info toast, and no track field is changed.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94190_TrackInfoErrorTask implements Runnable {
    final Radio94190 owner;

    Radio94190_TrackInfoErrorTask(Radio94190 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, the same as on the other result paths.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
