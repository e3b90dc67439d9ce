package com.galravik.californiaradio;

import android.widget.Toast;

final class Radio94181_TrackInfoErrorTask implements Runnable {
final Radio94181 this$0;

Radio94181_TrackInfoErrorTask(Radio94181 act) {
super();
this.this$0 = act;
}

@Override
public final void run() {
this.this$0.removeDialog(3);
// Duration 1 equals Toast.LENGTH_LONG.
Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
}
}
