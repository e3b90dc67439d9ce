package com.galravik.californiaradio;

/**
 * Shows the item's own title and description with every other track-info field cleared. It uses
 * the same display path as Radio94189_TrackInfoCallback.
 */
final class TrackInfoResetRunnable implements Runnable {

    private final Radio94189 radio;
    private final AudioItem audioItem;

    TrackInfoResetRunnable(final Radio94189 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The fetch state is cleared before the player controls are brought up to date.
        radio.clearTrackInfoLookup();
        radio.syncPlayerUi();
        radio.trackTitle = audioItem.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
