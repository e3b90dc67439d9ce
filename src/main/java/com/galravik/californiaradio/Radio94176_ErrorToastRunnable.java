/*
 * A Runnable that removes dialog 3 of the given Radio94176 activity and shows a long toast saying
 * track info could not be fetched.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94176_ErrorToastRunnable implements Runnable
{
    private final Radio94176 radio;
    
    Radio94176_ErrorToastRunnable(Radio94176 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
