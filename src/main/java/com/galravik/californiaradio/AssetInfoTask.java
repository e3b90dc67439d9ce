/*
 * Extracts the tags of one bundled audio file away from the main thread and reports them through a
 * TrackInfoListener.
 */
package com.galravik.californiaradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file; hands a TrackInfo, or null, to the listener on the main thread. */
final class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... files) {
        // Only the first argument is used. It must be an AssetFileDescriptor, which this task
        // closes, so the caller must not reuse it.
        AssetFileDescriptor file = (AssetFileDescriptor) files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's bytes inside the packed app file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read gives null, which the listener must accept.
            return null;
        } finally {
            // Runs on success and failure alike, freeing the retriever and closing the descriptor.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // Nothing left to do with them.
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onTrackInfo((TrackInfo) info);
    }
}
