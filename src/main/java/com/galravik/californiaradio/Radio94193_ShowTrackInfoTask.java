/*
 * Runnable that opens dialog 2 for one AudioItem after closing dialog 3 and calling
 * clearTrackInfoLookup, without any lookup result.
 */
package com.galravik.californiaradio;

final class Radio94193_ShowTrackInfoTask implements Runnable {
    final Radio94193 radio;
    final AudioItem item;

    Radio94193_ShowTrackInfoTask(Radio94193 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoLookup();
        // Here the player bar is brought up to date before the fields are set, unlike the
        // track-info listener.
        radio.syncPlaybackUi();

        radio.trackTitle = item.title;
        // No lookup data on this path; everything except title and description is blanked.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        // showingTrackInfo is set only after syncPlaybackUi has already run, so that call sees the
        // flag's earlier value.
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
