/*
 * Listener for one track-info lookup, holding a private Radio94189 and AudioItem fixed at
 * construction.
 */
package com.galravik.californiaradio;

/**
 * Fills the radio's track-info fields for one item and switches from dialog 3 to dialog 2, with the
 * player controls brought up to date.
 */
final class Radio94189_TrackInfoCallback implements TrackInfoListener {

    private final Radio94189 radio;
    private final AudioItem audioItem;

    Radio94189_TrackInfoCallback(final Radio94189 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoLookup();

        // Title and description always come from audioItem; trackInfo supplies only artist, album
        // and year, and a null trackInfo empties all three.
        radio.trackTitle = audioItem.title;
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // trackShoutcast is emptied on both branches.
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        // syncPlayerUi runs after showingTrackInfo is true and before showDialog(2).
        radio.syncPlayerUi();
        radio.showDialog(2);
    }

}
