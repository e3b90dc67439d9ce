/*
 * Runnable that opens the track-info dialog for a Radio94198 item using only the item's title and
 * description. Artist, album, year and the shoutcast field are set to empty strings.
 */
package com.galravik.californiaradio;

final class Radio94198_ShowTrackInfoTask implements Runnable {

	Radio94198_ShowTrackInfoTask(final Radio94198 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
		// The player bar is updated before the fields are filled, unlike the listener path, which
		// updates it after refreshing.
		owner.updateNowPlaying();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();					
		// Raised after the fields and scroll are reset and before showDialog(2).
		owner.showingTrackInfo = true;					
		owner.showDialog(2);				
	}
	
	private final Radio94198 owner;
	private final AudioItem audioItem;
	
}
