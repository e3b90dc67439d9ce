/*
 * Runnable that ends a failed track info lookup on the Radio94179 activity: it removes dialog 3
 * and shows a long toast.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94179_TrackInfoErrorTask
    implements Runnable
{
    Radio94179_TrackInfoErrorTask(Radio94179 radio94179)
    {
        outer = radio94179;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio94179 outer;
}
