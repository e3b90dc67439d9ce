/*
 * Receives the finished tag lookup for one item and turns it into the track-info dialog. The
 * fields are filled from the item and the optional TrackInfo, the scroll is reset, and dialog 2
 * opens.
 */
package com.galravik.californiaradio;

final class Radio94194_TrackInfoLoadedListener implements TrackInfoListener {
	final Radio94194 outer;
	final AudioItem item;

	Radio94194_TrackInfoLoadedListener(Radio94194 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Title and description always come from the item. A null trackInfo blanks artist, album
		// and year so values from an earlier track are not shown.
		outer.removeDialog(3);
		outer.clearTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This path never fills the shoutcast field, so it is always blank.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// Runs after showingTrackInfo is true, unlike the fallback task, which calls it before the
		// fields change.
		outer.updateNowPlaying();
		outer.showDialog(2);
	}
}
