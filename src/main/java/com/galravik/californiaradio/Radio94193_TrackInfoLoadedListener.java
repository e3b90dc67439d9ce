/*
 * Listener that moves a track-info lookup result for one AudioItem into Radio94193's track fields
 * and then opens dialog 2 with them.
 */
package com.galravik.californiaradio;

final class Radio94193_TrackInfoLoadedListener implements TrackInfoListener {
    final Radio94193 radio;
    final AudioItem item;

    Radio94193_TrackInfoLoadedListener(Radio94193 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // com.galravik.californiaradio.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and clearTrackInfoLookup is called before any field is written.
        radio.removeDialog(3);
        radio.clearTrackInfoLookup();
        radio.trackTitle = item.title;
        // With no track info, artist, album and year are blanked so values from a previous track
        // don't show.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Always cleared on this path, since only track info is available here.
        radio.trackShoutcast = "";
        // The description also comes from the item; for example, a null trackInfo still shows
        // item.title and item.description with empty artist, album and year.
        radio.trackDescription = item.description;

        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        // The player bar is brought up to date after the refresh and the flag, and before dialog 2
        // is shown.
        radio.syncPlaybackUi();
        radio.showDialog(2);
    }
}
