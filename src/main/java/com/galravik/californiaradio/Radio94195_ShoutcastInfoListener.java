/*
 * Bridges a StreamInfoTask fetch back to the Radio94195 screen. A successful ShoutcastInfo goes to
 * showTrackInfo together with the item the listener was built for, so the screen knows which item
 * the result belongs to.
 */
package com.galravik.californiaradio;

/**
 * Receives the result of a metadata fetch for one track.
 */
final class Radio94195_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
    private final Radio94195 radio94195;
    private final AudioItem trackItem;

    Radio94195_ShoutcastInfoListener(Radio94195 radio, AudioItem item) {
        this.radio94195 = radio;
        this.trackItem = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio94195.showTrackInfo(this.trackItem, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Codes -3 and -1 keep the returned html in lastBadHtml. -2 and every other code are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // Each matching error overwrites the field, so only the latest one is kept.
                this.radio94195.lastBadHtml = html;
                return;
            case -2:
            default:
                return;
        }
    }
}
