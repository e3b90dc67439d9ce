/*
 * Background lookup of a remote file's tags. doInBackground opens the URL given as its first
 * argument with MediaMetadataRetriever and builds a TrackInfo from it. onPostExecute then passes
 * that result, or null when any RuntimeException occurred, to the listener.
 */
package com.galravik.californiaradio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file at a URL; hands a TrackInfo, or null, to the listener on the main thread. */
final class RemoteInfoTask extends TrackInfoTask {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both success and failure, after the TrackInfo has already been built
                // from the retriever.
                retriever.release();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onTrackInfo((TrackInfo) info);
    }
}
