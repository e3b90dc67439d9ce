package com.galravik.californiaradio;

/**
 * Shows the item's own title and description with every other track-info field cleared. It uses
 * the same display path as TrackInfoCallback.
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
        // Any pending timeout is removed before a new one is set.
        radio.removeTrackInfoTimeout();
        radio.setTrackInfoTimeout();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoComment = "";
        radio.trackInfoDescription = audioItem.description;
        radio.placeTrackInfoTitle();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
