/*
 * Callback from a file lookup task. It fills Radio94178's track-info fields for the captured item,
 * syncs playback state and then opens dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94178_TrackInfoLoadedListener implements TrackInfoListener {
	final Radio94178 radio;
	final AudioItem item;

	Radio94178_TrackInfoLoadedListener(Radio94178 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoLookup();
		this.radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with blank artist, album and year. Title and
		// description always come from the item.
		if (trackInfo != null) {
			// Fields of a non-null result are copied unchanged, nulls included.
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The Shoutcast text is always cleared on this path.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.syncPlaybackState();
		this.radio.showDialog(2);
	}
}
