/*
 * Runnable that closes dialog 3, clears the lookup and opens dialog 2 with only the captured
 * item's title and description.
 */
package com.galravik.californiaradio;

final class Radio94178_ShowTrackInfoTask implements Runnable {
	final Radio94178 radio;
	final AudioItem item;

	Radio94178_ShowTrackInfoTask(Radio94178 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as a null track-info result, except that playback state is synced before
		// the fields are filled.
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoLookup();
		this.radio.syncPlaybackState();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
