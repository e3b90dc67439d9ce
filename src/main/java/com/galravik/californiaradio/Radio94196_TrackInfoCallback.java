package com.galravik.californiaradio;

/**
 * Null info clears artist, title and album to empty strings. trackInfoReady is set only after
 * updateTrackInfo, and the dialog is shown last.
 */
final class Radio94196_TrackInfoCallback implements TrackInfoListener {
    final Radio94196 radio;
    final AudioItem item;
    Radio94196_TrackInfoCallback(final Radio94196 radio,
                      final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        radio.removeDialog(3);
        radio.cancelTrackInfoTimeout();
        radio.infoStationName = item.name;

        if (ti != null) {
            radio.infoArtist = ti.artist;
            radio.infoTitle = ti.title;
            radio.infoAlbum = ti.album;
        }
        else {
            radio.infoArtist = "";
            radio.infoTitle = "";
            radio.infoAlbum = "";
        }
        radio.infoComment = "";
        radio.infoStationUrl = item.url;

        radio.updateTrackInfo();
        radio.trackInfoReady = true;

        radio.stopTrackInfoRequest();
        radio.showDialog(2);
    }
}
