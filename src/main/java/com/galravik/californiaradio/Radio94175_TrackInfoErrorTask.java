/*
 * Runnable for a failed lookup: it closes dialog 3 and keeps every track field as it was.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94175_TrackInfoErrorTask
    implements Runnable
{

    final Radio94175 radio;

    Radio94175_TrackInfoErrorTask(Radio94175 r)
    {
        this.radio = r;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
