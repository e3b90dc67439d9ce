package com.galravik.californiaradio;

/**
 * Fills the radio's track-info fields for one item and switches from dialog 3 to dialog 2 with a
 * fresh timeout.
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
        radio.removeTrackInfoTimeout();

        radio.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoComment = "";
        radio.trackInfoDescription = audioItem.description;
        radio.placeTrackInfoTitle();
        radio.showingTrackInfo = true;
        radio.setTrackInfoTimeout();
        radio.showDialog(2);
    }

}
