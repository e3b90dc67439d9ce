/*
 * Handles the result of a track-info lookup for one item on behalf of Radio94187, changing the
 * radio's fields and dialogs in a fixed order.
 */
package com.galravik.californiaradio;

/**
 * Fills the activity's track-info fields from the loaded info and then shows dialog 2.
 */
final class Radio94187_TrackInfoLoadedListener implements TrackInfoListener {
	final Radio94187 radio;
	final AudioItem item;
	
	Radio94187_TrackInfoLoadedListener(Radio94187 r, AudioItem i) {
		this.radio = r;
		this.item = i;
	}

    @Override
    public final void onTrackInfo(TrackInfo newTrackInfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			radio.removeDialog(3);
				
			// clearTrackInfoLookup is called before any field write.
			radio.clearTrackInfoLookup();

			radio.trackInfoTitle = item.title;
			// With no track info, artist, album and year are blanked; title and description always
			// come from the item.
			if (newTrackInfo != null) {
				radio.trackInfoArtist = newTrackInfo.artist;
				radio.trackInfoAlbum = newTrackInfo.album;
				radio.trackInfoYear = newTrackInfo.year;
			}
			else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			// trackInfoShoutcast is emptied on both branches, so no earlier shoutcast text reaches
			// the dialog.
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;					
			
	    radio.resetTrackInfoScroll();
			radio.showingTrackInfo = true;
			// updateNowPlaying runs with showingTrackInfo already true.
			radio.updateNowPlaying();
			radio.showDialog(2);
    }
}
