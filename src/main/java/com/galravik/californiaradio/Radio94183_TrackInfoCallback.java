/*
 * Completes a track-info lookup for one item by writing the radio's trackInfo fields and opening
 * dialog 2, with progress updates paused while the fields change.
 */
package com.galravik.californiaradio;

/**
 * Fills the track info fields from a looked-up TrackInfo and shows dialog 2. When trackInfo is
 * null, artist, album and year are blanked, and the item's title and description are still shown.
 */
final class Radio94183_TrackInfoCallback implements TrackInfoListener {
	final Radio94183 radio;
	final AudioItem item;
	
	Radio94183_TrackInfoCallback(Radio94183 paramRadio, AudioItem paramItem) {
		radio = paramRadio;
		item = paramItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        // stopProgressUpdates comes before any field write and startProgressUpdates after the last
        // one, so every field write happens between the two calls.
        radio.stopProgressUpdates();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = ""; 
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // updateTrackInfo runs only after every field is set, so it sees all the new values
        // together.
        radio.updateTrackInfo();
        // show the track info dialog
        radio.showingTrackInfo = true;
        radio.startProgressUpdates();              
        radio.showDialog(2);
    }
}
