/*
 * Runnable that closes dialog 3 on the Radio94181 activity and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94181_TrackInfoErrorTask implements Runnable {
final Radio94181 radio;

Radio94181_TrackInfoErrorTask(Radio94181 act) {
super();
this.radio = act;
}

@Override
public final void run() {
this.radio.removeDialog(3);
// Duration 1 equals Toast.LENGTH_LONG.
Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
}
}
