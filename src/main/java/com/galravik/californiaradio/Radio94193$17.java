package com.galravik.californiaradio;

final class Radio94193$17 implements Runnable {
    final Radio94193 radio;
    final AudioItem item;

    Radio94193$17(Radio94193 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio94193.clearTrackInfo(radio);
        // Here the views are hidden before the refresh, unlike the track-info listener.
        Radio94193.hideTrackInfoViews(radio);

        radio.trackTitle = item.title;
        // No lookup data on this path; everything except title and description is blanked.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        Radio94193.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
