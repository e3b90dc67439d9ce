/*
 * Runnable for a failed lookup: it closes dialog 3 and shows a toast with the
 * unable_to_get_track_info text.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94197_TrackInfoErrorTask implements Runnable {
  final Radio94197 radio;
  
  Radio94197_TrackInfoErrorTask(Radio94197 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
