/*
 * Runnable for a failed lookup: it closes dialog 3 and leaves every track-info field untouched.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94173_TrackInfoErrorTask
	implements Runnable
{

	Radio94173_TrackInfoErrorTask(Radio94173 radio94173)
	{
		super();
		radio = radio94173;
	}

	final Radio94173 radio;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
