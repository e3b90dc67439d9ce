/*
 * Runnable that shows track info taken from the AudioItem alone. It removes dialog 3, clears the
 * pending lookup and refreshes now-playing, then fills in the item's title and description with
 * the other fields blank, resets scrolling and shows dialog 2.
 */
package com.galravik.californiaradio;

final class ShowUnknownTrackInfoRunnable implements Runnable {
	final Radio94187 radio;
	final AudioItem item;
	
	ShowUnknownTrackInfoRunnable(Radio94187 r, AudioItem i) {
		this.radio = r;
		this.item = i;
	}

    @Override
    public final void run() {
    	radio.removeDialog(3);

			radio.clearTrackInfoLookup();

			radio.updateNowPlaying();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;					
			
	    radio.resetTrackInfoScroll();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
    }
}
