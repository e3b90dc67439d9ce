/*
 * Callback for one stream lookup. A result goes with the captured item to the activity's
 * showTrackInfo, while an error can only record the returned HTML in lastBadHtml.
 */
package com.galravik.californiaradio;

final class Radio94172_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
    final Radio94172 radio;
    final AudioItem item;

    Radio94172_ShoutcastInfoListener(Radio94172 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
        return;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
        return;
    }

    @Override
    public final void onError(String html, int status) {
        // Only status codes -3 and -1 keep the returned HTML; all other codes are ignored.
        if ((status == -3) || (status == -1)) {
            this.radio.lastBadHtml = html;
        }
        return;
    }
}
