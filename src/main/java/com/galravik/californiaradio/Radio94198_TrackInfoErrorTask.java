/*
 * Runnable for a failed track-info lookup on the Radio94198 screen, which also serves as the
 * Context for the long toast it shows.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94198_TrackInfoErrorTask implements Runnable {

	Radio94198_TrackInfoErrorTask(final Radio94198 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the progress dialog
		owner.removeDialog(3);
		// The progress dialog is removed first so it does not stay over the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
	
	private final Radio94198 owner;
	
}
