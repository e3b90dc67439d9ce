package com.galravik.californiaradio;

final class Radio94184$16 implements TrackInfoListener {
	final Radio94184 activity;
	final AudioItem item;
	
	Radio94184$16(Radio94184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first. A null trackInfo blanks artist, album and year. The fields are
	 * set before updateTrackInfoText and showDialog(2), so dialog 2 shows the new values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopTrackInfoProgress();
		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackDetails = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoText();
		activity.trackInfoAvailable = true;
		activity.refreshTrackInfo();
		activity.showDialog(2);
	}
}
