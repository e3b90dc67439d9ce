package com.galravik.californiaradio;

final class Radio94172$16 implements TrackInfoListener {
    final Radio94172 radio;
    final AudioItem item;

    Radio94172$16(Radio94172 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is closed and stale fields are reset before the fresh values are written.
        this.radio.removeDialog(3);
        Radio94172.resetTrackInfo(this.radio);
        this.radio.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, song and album left empty.
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoSong = trackInfo.song;
            this.radio.infoAlbum = trackInfo.album;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoSong = "";
            this.radio.infoAlbum = "";
        }
        this.radio.infoExtra = "";
        this.radio.infoUrl = this.item.url;
        Radio94172.refreshTrackInfoViews(this.radio);
        // The flag and the dialog preparation come after the fields are filled, so dialog 2 shows
        // this item's data.
        this.radio.showingTrackInfo = true;
        Radio94172.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
