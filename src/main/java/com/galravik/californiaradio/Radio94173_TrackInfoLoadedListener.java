package com.galravik.californiaradio;

/**
 * Fills the track-info fields for item, then removes dialog 3 and shows dialog 2.
 */
final class Radio94173_TrackInfoLoadedListener implements TrackInfoListener
{

	final Radio94173 this$0;

	Radio94173_TrackInfoLoadedListener(Radio94173 radio94173, AudioItem audioitem)
	{
		super();
		this$0 = radio94173;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoLookup();
		this$0.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		// The player bar updates after showingTrackInfo is true, unlike Radio94173_ShowTrackInfoTask.
		this$0.updateNowPlayingUi();
		this$0.showDialog(2);
	}
}
