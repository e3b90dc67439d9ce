/*
 * Holds the seven fields of one parsed Shoutcast status line as immutable values. StreamInfoTask
 * builds one for each successful read and hands its listener the shared empty instance after a
 * failure.
 */
package com.galravik.californiaradio;

/** A stream's status, as its Shoutcast v1 status page (7.html) gives it. */
final class ShoutcastInfo {
    /**
     * All zeros and an empty title; because it is one shared object, callers can recognise it with
     * == instead of checking its fields.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared "no status" instance; callers compare it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
