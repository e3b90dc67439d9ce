/*
 * Runnable for a failed track lookup; it needs only the activity, not the item.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94177_TrackInfoErrorTask implements Runnable
{
	private final Radio94177 radio;

	Radio94177_TrackInfoErrorTask(Radio94177 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast. No track info fields are touched.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
