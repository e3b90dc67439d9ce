/*
 * Runnable that opens the track-info dialog without any tag data. It closes dialog 3, clears the
 * lookup and calls updateNowPlaying before the fields change, then fills the fields and shows
 * dialog 2.
 */
package com.galravik.californiaradio;

/**
 * Shows only the track item's own title and description; artist, album, year and the shoutcast
 * field are emptied.
 */
final class Radio94195_ShowTrackInfoTask implements Runnable {
    private final Radio94195 radio94195;
    private final AudioItem trackItem;

    Radio94195_ShowTrackInfoTask(Radio94195 radio, AudioItem item) {
        this.radio94195 = radio;
        this.trackItem = item;
    }

    @Override
    public final void run() {
        this.radio94195.removeDialog(3);
        this.radio94195.clearTrackInfoLookup();
        this.radio94195.updateNowPlaying();
        this.radio94195.trackInfoTitle = this.trackItem.title;
        this.radio94195.trackInfoArtist = "";
        this.radio94195.trackInfoAlbum = "";
        this.radio94195.trackInfoYear = "";
        this.radio94195.trackInfoShoutcast = "";
        this.radio94195.trackInfoDescription = this.trackItem.description;
        this.radio94195.resetTrackInfoScroll();
        // Raised after the fields and scroll are reset and before showDialog(2), so the dialog
        // opens with the item's values in place.
        this.radio94195.showingTrackInfo = true;
        this.radio94195.showDialog(2);
    }
}
