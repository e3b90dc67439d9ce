/*
 * Listener that turns a track-info lookup result for one AudioItem into the radio's trackInfo
 * fields and then shows dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94191_TrackInfoLoadedListener implements TrackInfoListener {

	final Radio94191 radio;
	final AudioItem item;

	Radio94191_TrackInfoLoadedListener(Radio94191 radio94191, AudioItem audioitem) {
		radio = radio94191;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is closed and load state cleared before the track fields are filled.
		radio.removeDialog(3);
		radio.clearTrackInfoLookup();
		// Title and description always come from the item, even when trackinfo is null.
		radio.trackInfoTitle = item.title;
		// With no track info, the fields are blanked so values from a previous track do not show.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// trackInfoShoutcast is emptied on both branches.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Views are updated before showDialog(2), so the dialog shows these values.
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		// syncPlaybackState runs with showingTrackInfo already true.
		radio.syncPlaybackState();
		radio.showDialog(2);
	}
}
