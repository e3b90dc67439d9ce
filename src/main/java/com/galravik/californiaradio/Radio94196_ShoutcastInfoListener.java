/*
 * Listener handed to a StreamInfoTask for one Radio94196 item. onResult passes the ShoutcastInfo
 * and that item to showTrackInfo, and onError filters by exit value.
 */
package com.galravik.californiaradio;

/**
 * Forwards stream info for its item to radio. Only errors with exit values -3 and -1 store the
 * URL as the last bad one, and all others are ignored.
 */
final class Radio94196_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
    final Radio94196 radio;
    final AudioItem item;
    Radio94196_ShoutcastInfoListener(final Radio94196 radio,
                          final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String errorMessage, final int exitValue) {
        if (exitValue == -3 ||
            exitValue == -1) {
            // Each matching error replaces the previously stored text.
            radio.lastBadHtml = errorMessage;
        }
    }
}
