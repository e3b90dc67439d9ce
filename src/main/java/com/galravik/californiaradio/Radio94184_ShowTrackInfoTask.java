/*
 * Runnable that opens dialog 2 for one AudioItem without lookup data, after closing dialog 3 and
 * calling clearTrackInfoLookup.
 */
package com.galravik.californiaradio;

final class Radio94184_ShowTrackInfoTask implements Runnable {
	final Radio94184 activity;
	final AudioItem item;
	
	Radio94184_ShowTrackInfoTask(Radio94184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * In this fallback, only the item's own title and description are shown, and every other field
	 * is blanked. updatePlaybackUi runs before the fields change here.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoLookup();
		// updatePlaybackUi runs while showingTrackInfo still holds its earlier value, since the
		// flag is set only further down.
		activity.updatePlaybackUi();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
