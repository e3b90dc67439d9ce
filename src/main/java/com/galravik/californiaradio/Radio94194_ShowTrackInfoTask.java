/*
 * Runnable that closes dialog 3, clears the pending lookup and refreshes the now-playing state. It
 * then fills the track-info fields from the item alone and opens dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94194_ShowTrackInfoTask implements Runnable {
	final Radio94194 outer;
	final AudioItem item;

	Radio94194_ShowTrackInfoTask(Radio94194 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback when no track info is available. It shows only the item's own title
		// and description and blanks every other field.
		outer.removeDialog(3);
		outer.clearTrackInfoLookup();
		outer.updateNowPlaying();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		// Set only after the fields and scroll are reset, and before showDialog(2).
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
