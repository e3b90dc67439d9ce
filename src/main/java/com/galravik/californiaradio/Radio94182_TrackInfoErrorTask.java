/*
 * Error outcome of a track-info lookup: the user sees the unable_to_get_track_info message, and no
 * track field or showingTrackInfo flag is touched.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94182_TrackInfoErrorTask implements Runnable {
   final Radio94182 radio;

   Radio94182_TrackInfoErrorTask(Radio94182 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Dialog 3 is removed and a long toast is shown instead of track info.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
