/*
 * Callback for one stream-info request made for an AudioItem; radio and item are final and set
 * only in the constructor, so every outcome goes to that pair.
 */
package com.galravik.californiaradio;

final class Radio94193_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
    final Radio94193 radio;
    final AudioItem item;

    Radio94193_ShoutcastInfoListener(Radio94193 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // com.galravik.californiaradio.StreamInfoTask.AudioListener
    public final void onResult(ShoutcastInfo info) {
        // The received stream info is handed to the activity together with the item it belongs to.
        radio.showTrackInfo(item, info);
    }

    @Override // com.galravik.californiaradio.StreamInfoTask.AudioListener
    public final void onError(String html, int failType) {
        // Only fail types -3 and -1 keep the returned HTML; every other failure is ignored.
        if (failType == -3 ||
                failType == -1) {
            // For example, failType -3 replaces lastBadHtml with html, while failType -2 leaves
            // the earlier value.
            radio.lastBadHtml = html;
        }
    }
}
