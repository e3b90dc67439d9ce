package com.galravik.californiaradio;

final class Radio94172$17 implements Runnable {
    final Radio94172 radio;
    final AudioItem item;

    Radio94172$17(Radio94172 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback without track details: only the item's title and URL are shown, and
        // every other field is cleared.
        this.radio.removeDialog(3);
        Radio94172.resetTrackInfo(this.radio);
        Radio94172.prepareTrackInfoDialog(this.radio);
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoSong = "";
        this.radio.infoAlbum = "";
        this.radio.infoExtra = "";
        this.radio.infoUrl = this.item.url;
        Radio94172.refreshTrackInfoViews(this.radio);
        // The flag is set just before dialog 2 opens, matching the listener path.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
