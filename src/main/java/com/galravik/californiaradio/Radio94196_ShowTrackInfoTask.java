package com.galravik.californiaradio;

/**
 * Shows the station name and url with blank track fields, the same end state as TrackInfoCallback
 * given null info.
 */
final class Radio94196_ShowTrackInfoTask implements Runnable {
    final Radio94196 radio;
    final AudioItem item;
    Radio94196_ShowTrackInfoTask(final Radio94196 radio,
                      final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoTimeout();
        radio.stopTrackInfoRequest();
        radio.infoStationName = item.name;
        radio.infoArtist = "";
        radio.infoTitle = "";
        radio.infoAlbum = "";
        radio.infoComment = "";
        radio.infoStationUrl = item.url;
        radio.updateTrackInfo();
        radio.trackInfoReady = true;
        radio.showDialog(2);
    }
}
