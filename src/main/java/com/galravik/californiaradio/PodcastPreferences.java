/*
 * Answers playback settings with fixed values; the context argument is not read, so any context
 * may be passed.
 */
package com.galravik.californiaradio;

import android.content.Context;

/**
 * The playback settings of a station.
 */
public class PodcastPreferences {

    /**
     * Stations stream their tracks; STREAM is the only player type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
