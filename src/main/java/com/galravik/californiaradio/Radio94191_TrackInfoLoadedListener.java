package com.galravik.californiaradio;

final class Radio94191_TrackInfoLoadedListener implements TrackInfoListener {

	final Radio94191 this$0;
	final AudioItem val$item;

	Radio94191_TrackInfoLoadedListener(Radio94191 radio94191, AudioItem audioitem) {
		this$0 = radio94191;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is closed and load state cleared before the track fields are filled.
		this$0.removeDialog(3);
		this$0.clearTrackInfoLookup();
		this$0.trackInfoTitle = val$item.title;
		// With no track info, the fields are blanked so values from a previous track do not show.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// Views are updated before showDialog(2), so the dialog shows these values.
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.syncPlaybackState();
		this$0.showDialog(2);
	}
}
