package com.galravik.californiaradio;

final class Radio94184$17 implements Runnable {
	final Radio94184 activity;
	final AudioItem item;
	
	Radio94184$17(Radio94184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * In this fallback, only the item's own title and description are shown, and every other field
	 * is blanked. refreshTrackInfo runs before the fields change here.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoProgress();
		activity.refreshTrackInfo();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackDetails = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoText();
		activity.trackInfoAvailable = true;
		activity.showDialog(2);
	}
}
