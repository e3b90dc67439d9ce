/*
 * Runnable that closes dialog 3, clears the lookup and refreshes the playback UI before filling
 * the track-info fields from nowPlaying and opening dialog 2.
 */
package com.galravik.californiaradio;

/**
 * Shows track info for the playing item without any lookup.
 */
final class Radio94199_ShowTrackInfoTask implements Runnable {
	final Radio94199 radio;
	final AudioItem nowPlaying;

	Radio94199_ShowTrackInfoTask(final Radio94199 radio, final AudioItem nowPlaying) {
		this.radio = radio;
		this.nowPlaying = nowPlaying;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoLookup();
		// Unlike the loaded listener, the UI refresh happens here before the fields change.
		this.radio.updatePlaybackUi();
		// Only title and description are known here; the other fields are left blank.
		this.radio.trackInfoTitle = this.nowPlaying.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.nowPlaying.description;
		this.radio.resetTrackInfoScroll();
		// Set after the fields and scroll reset, right before showDialog(2).
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
