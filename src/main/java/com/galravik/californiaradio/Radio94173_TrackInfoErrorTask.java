package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94173_TrackInfoErrorTask
	implements Runnable
{

	Radio94173_TrackInfoErrorTask(Radio94173 radio94173)
	{
		super();
		this$0 = radio94173;
	}

	final Radio94173 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
