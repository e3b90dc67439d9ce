package com.galravik.californiaradio;

import android.os.AsyncTask;

/**
 * The type of a station's pending track-info task (StreamInfoTask, AssetInfoTask or RemoteInfoTask), which it
 * executes and cancels. Its parameters are plain Objects so that execute(...) on this type hands each task the
 * array it casts from.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
