package com.galravik.californiaradio;

/**
 * Shows the track info dialog with only the item's own title and description.
 * 
 */
final class TrackInfoReset implements Runnable {
	final Radio94183 radio;
	final AudioItem item;
	
    TrackInfoReset(Radio94183 paramRadio, AudioItem paramItem) {
		radio = paramRadio;
		item = paramItem;
	}

	/**
	 * Reset the track info fields and show the track info dialog.
	 */
	@Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopProgressUpdates();
        // Progress updates are restarted before the fields are reset. Radio94183_TrackInfoCallback restarts
        // them only after updateTrackInfo.
        radio.startProgressUpdates();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // updateTrackInfo must come after all fields are assigned.
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);            
	}
}
