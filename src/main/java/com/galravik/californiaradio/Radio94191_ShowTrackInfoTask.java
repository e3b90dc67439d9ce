/*
 * Runnable that opens dialog 2 for one AudioItem after closing dialog 3 and calling
 * clearTrackInfoLookup.
 */
package com.galravik.californiaradio;

final class Radio94191_ShowTrackInfoTask implements Runnable {

	final Radio94191 radio;
	final AudioItem item;

	Radio94191_ShowTrackInfoTask(Radio94191 radio94191, AudioItem audioitem) {
		radio = radio94191;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Used when no lookup result exists: only title and description come from the item, and
		// the rest are blanked.
		radio.removeDialog(3);
		radio.clearTrackInfoLookup();
		// syncPlaybackState runs before the fields are written and before showingTrackInfo becomes
		// true, so it sees the previous values.
		radio.syncPlaybackState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		// Views are updated before the dialog is shown.
		radio.showDialog(2);
	}
}
