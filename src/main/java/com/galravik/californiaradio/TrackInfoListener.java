/*
 * A single callback that delivers a track's tags, or null, once they have been read.
 */
package com.galravik.californiaradio;

interface TrackInfoListener {
    /** Called on the main thread with the track's tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo info);
}
