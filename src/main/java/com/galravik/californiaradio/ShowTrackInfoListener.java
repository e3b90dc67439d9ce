/*
 * Forwards a StreamInfoTask result for one audio item to the owning Radio94190 so it shows the
 * track info. On error code -3 or -1 it keeps the returned HTML in owner.lastBadHtml; other error
 * codes are ignored.
 */
package com.galravik.californiaradio;

final class ShowTrackInfoListener implements StreamInfoTask.AudioListener {
    final Radio94190 owner;
    final AudioItem item;

    ShowTrackInfoListener(Radio94190 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }
}
