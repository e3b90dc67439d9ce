/*
 * Turns the finished tag lookup for one Radio94198 item into the track-info dialog. Dialog 3
 * closes, the lookup is cleared, and the title, artist, album, year and description are set. The
 * scroll is reset, the flag is raised, now-playing is refreshed and dialog 2 opens.
 */
package com.galravik.californiaradio;

final class Radio94198_TrackInfoLoadedListener implements TrackInfoListener {

	Radio94198_TrackInfoLoadedListener(final Radio94198 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo track) {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
		owner.trackInfoTitle = audioItem.title;
		// A null track clears artist, album and year, so the dialog never shows the previous
		// track's values.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared here, because these details come from the track listener and not from the
		// stream info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();					
		owner.showingTrackInfo = true;					
		// Called after showingTrackInfo is true, so the refresh sees the dialog as showing.
		owner.updateNowPlaying();
		// Fields are set before showing dialog 2 so it opens with the current values.
		owner.showDialog(2);
	}
	
	private final Radio94198 owner;
	private final AudioItem audioItem;

}
