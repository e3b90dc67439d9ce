/*
 * Runnable that opens dialog 2 for one AudioItem without lookup data, after closing dialog 3 and
 * calling clearTrackInfoLookup.
 */
package com.galravik.californiaradio;

final class Radio94192_ShowTrackInfoTask implements Runnable {
	
	final Radio94192 radio;
	
	final AudioItem item;

	Radio94192_ShowTrackInfoTask(Radio94192 pRadio, AudioItem pItem) {
		this.radio = pRadio;
		this.item = pItem;
	}
	
	/**
	 * Shows the item's title and description with every fetched field blanked. Here the player
	 * bar is brought up to date right after the release, before the fields change.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoLookup();
		// showingTrackInfo is still at its earlier value when updatePlaybackUi runs, since it is
		// set true only near the end.
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
