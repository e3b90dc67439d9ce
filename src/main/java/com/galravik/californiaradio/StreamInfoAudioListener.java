/*
 * Returns the results of a stream-info lookup for one audio item to the radio screen. A result is
 * shown as that item's track info, and some errors store the redirect document on the radio
 * instead.
 */
package com.galravik.californiaradio;

final class StreamInfoAudioListener implements StreamInfoTask.AudioListener {

    private final Radio94189 radio;
    private final AudioItem audioItem;

    StreamInfoAudioListener(final Radio94189 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        // The item given at construction is passed along, so the result is shown against the item
        // that started the lookup.
        radio.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(final String redirectDocument, final int extra) {
        // Only error codes -3 and -1 keep the failed address in lastBadHtml. Other codes are
        // ignored.
        if ((extra == -3) ||
            (extra == -1)) {
            radio.lastBadHtml = redirectDocument;
        }
    }
}
