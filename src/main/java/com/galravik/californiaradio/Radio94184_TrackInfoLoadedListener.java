/*
 * Delivers a track-info lookup result for one AudioItem into the activity's trackInfo fields and
 * opens dialog 2 with them.
 */
package com.galravik.californiaradio;

final class Radio94184_TrackInfoLoadedListener implements TrackInfoListener {
	final Radio94184 activity;
	final AudioItem item;
	
	Radio94184_TrackInfoLoadedListener(Radio94184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first. A null trackInfo blanks artist, album and year. The fields are
	 * set before resetTrackInfoScroll and showDialog(2), so dialog 2 shows the new values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoLookup();
		// Title and description always come from the item; only artist, album and year depend on
		// trackInfo.
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// updatePlaybackUi runs after showingTrackInfo is set to true, so it sees the dialog as
		// showing.
		activity.updatePlaybackUi();
		activity.showDialog(2);
	}
}
