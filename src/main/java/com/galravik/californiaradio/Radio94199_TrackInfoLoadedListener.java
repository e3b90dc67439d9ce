/*
 * Listener for a finished tag lookup. It closes dialog 3, clears the lookup and sets the
 * track-info fields from the item and the optional TrackInfo. It then raises showingTrackInfo,
 * refreshes the playback UI and opens dialog 2.
 */
package com.galravik.californiaradio;

/**
 * Shows track info for one item once a lookup has finished.
 */
final class Radio94199_TrackInfoLoadedListener implements TrackInfoListener {
	final Radio94199 radio;
	final AudioItem item;

	Radio94199_TrackInfoLoadedListener(final Radio94199 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoLookup();
		this.radio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year; title and description still come from the
		// item.
		if (trackInfo == null) {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		} else {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		// This path never fills the shoutcast field, so it is always blank.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Fields are set before the views are updated and the dialog shown, so the dialog shows
		// the new values.
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		// Runs after showingTrackInfo is set, so the refresh already sees it as true.
		this.radio.updatePlaybackUi();
		this.radio.showDialog(2);
	}
}
