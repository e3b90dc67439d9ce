/*
 * Runnable for a failed track-info lookup; it writes no track field and does not touch
 * showingTrackInfo, so the earlier values stay.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info couldn't be fetched.
 */
final class Radio94186_TrackInfoErrorTask
    implements Runnable
{

    final Radio94186 radio;

    Radio94186_TrackInfoErrorTask(Radio94186 radio94186)
    {
        radio = radio94186;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
