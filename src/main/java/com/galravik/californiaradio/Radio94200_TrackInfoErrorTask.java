/*
 * Runnable for a failed track-info lookup on the Radio94200 screen. The activity serves as the
 * toast's Context, and none of its track-info fields are touched.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94200_TrackInfoErrorTask implements Runnable {
				/**
				 * Creates a new runnable that reports that no track info
				 * could be obtained.
				 * @param radio Activity showing the message
				 */
				Radio94200_TrackInfoErrorTask(Radio94200 radio) {
					activity = radio;
				}

				@Override
				public final void run() {
					// Dialog 3 is removed first, then a long toast reports that no track info
					// could be obtained.
					activity.removeDialog(3);
					Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
				/**
				 * Set once, in the constructor.
				 */
				final Radio94200 activity;
			}
