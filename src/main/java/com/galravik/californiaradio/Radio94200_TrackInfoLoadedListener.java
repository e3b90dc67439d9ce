/*
 * Turns a finished tag lookup for one Radio94200 item into the track-info dialog. Title and
 * description come from the item, and artist, album and year come from the TrackInfo or are left
 * empty. Then the scroll is reset, showingTrackInfo is raised, the playback UI is refreshed and
 * dialog 2 opens.
 */
package com.galravik.californiaradio;

/**
	 * Listener called on getting track info.
	 */
	final class Radio94200_TrackInfoLoadedListener
 implements TrackInfoListener {
		/**
		 * Creates a new track info listener for the item.
		 * @param radio Activity showing the track info
		 * @param item Item
		 */
		Radio94200_TrackInfoLoadedListener(Radio94200 radio, AudioItem item) {
			activity = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the
			// dialog, with blank artist, album and year.
			activity.removeDialog(3);
			// The finished lookup is cleared before any field is written.
			activity.clearTrackInfoLookup();
			activity.trackInfoTitle = item.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			}
			else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = ""; 
				activity.trackInfoYear = "";
			}
			// The Shoutcast field is always blank in this path. The description always comes from
			// the item, not from trackInfo.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.resetTrackInfoScroll();
			activity.showingTrackInfo = true;
			// Runs after showingTrackInfo is true, so the refresh sees the new dialog state.
			activity.updatePlaybackUi();
			activity.showDialog(2);
		}
		final Radio94200 activity;
		final AudioItem item;
	}
