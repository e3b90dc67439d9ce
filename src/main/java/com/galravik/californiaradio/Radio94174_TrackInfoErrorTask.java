/*
 * Runnable for a failed track lookup: no item is needed, and no track-info field or flag changes.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94174_TrackInfoErrorTask implements Runnable {
  final Radio94174 owner;

  Radio94174_TrackInfoErrorTask(Radio94174 owner_) {
    owner = owner_;
  }

  @Override
  public final void run() {
    // Removes the same dialog as the success paths, then reports failure with a long toast.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
