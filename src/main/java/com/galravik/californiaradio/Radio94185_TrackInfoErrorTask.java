/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and leaves the radio's track fields
 * unchanged.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94185_TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio94185 radio;

    Radio94185_TrackInfoErrorTask(Radio94185 radio94185)
    {
        radio = radio94185;
    }
}
