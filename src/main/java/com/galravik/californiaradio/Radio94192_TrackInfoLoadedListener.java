/*
 * Callback that moves a finished track-info lookup for one AudioItem into Radio94192's trackInfo
 * fields and then opens dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94192_TrackInfoLoadedListener implements TrackInfoListener {
	
	final Radio94192 radio;
	
	final AudioItem item;

	Radio94192_TrackInfoLoadedListener(Radio94192 pRadio, AudioItem pItem) {
		this.radio = pRadio;
		this.item = pItem;
	}
	
	/**
	 * A null result blanks artist, album and year so values from an earlier track are not shown.
	 * The request is released before the fields change, and the player bar is brought up to date
	 * just before showDialog(2).
	 */
	@Override
	public final void onTrackInfo(TrackInfo pTrackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoLookup();
		// Title and description always come from the item; for example, a null pTrackInfo still
		// shows item.title with empty artist, album and year.
		radio.trackInfoTitle = item.title;
		if(pTrackInfo != null) {
			radio.trackInfoArtist = pTrackInfo.artist;
			radio.trackInfoAlbum = pTrackInfo.album;
			radio.trackInfoYear = pTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// trackInfoShoutcast is emptied whether or not a result arrived.
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}

}
