package com.galravik.californiaradio;

final class Radio94191_ShowTrackInfoTask implements Runnable {

	final Radio94191 this$0;
	final AudioItem val$item;

	Radio94191_ShowTrackInfoTask(Radio94191 radio94191, AudioItem audioitem) {
		this$0 = radio94191;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Used when no lookup result exists: only title and description come from the item, and
		// the rest are blanked.
		this$0.removeDialog(3);
		this$0.clearTrackInfoLookup();
		this$0.syncPlaybackState();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		// Views are updated before the dialog is shown.
		this$0.showDialog(2);
	}
}
