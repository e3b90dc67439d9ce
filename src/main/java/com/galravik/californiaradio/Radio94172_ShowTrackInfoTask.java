/*
 * Runnable that shows dialog 2 for the captured item without any looked-up details, after dropping
 * dialog 3 and the lookup state.
 */
package com.galravik.californiaradio;

final class Radio94172_ShowTrackInfoTask implements Runnable {
    final Radio94172 radio;
    final AudioItem item;

    Radio94172_ShowTrackInfoTask(Radio94172 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback without track details: only the item's title and description are
        // shown, and every other field is cleared.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoLookup();
        // Called before the fields change here, whereas the loaded listener calls it after filling
        // them.
        this.radio.syncWithService();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        // The flag is set just before dialog 2 opens, matching the listener path.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
