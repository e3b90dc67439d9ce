/*
 * Turns a millisecond count into a minutes-and-seconds string.
 */
package com.galravik.californiaradio;

import java.util.Locale;

/**
 * Formats a playback position as elapsed time.
 */
public class TimeFormatter {

    /**
     * millis as "m:ss" (minutes, then seconds in two digits); 0 gives "0:00".
     */
    public static String format(int millis) {
        // Integer division drops leftover milliseconds, so 65999 gives 65 seconds and "1:05".
        // Minutes never roll into hours, so 3600000 gives "60:00".
        int seconds = millis / 1000;

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
