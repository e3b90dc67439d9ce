package com.galravik.californiaradio;

/**
 * Fallback showing only the item's title and description, with every other field blank.
 */
final class Radio94173_ShowTrackInfoTask
	implements Runnable
{

	final Radio94173 this$0;

	Radio94173_ShowTrackInfoTask(Radio94173 radio94173, AudioItem audioitem)
	{
		super();
		this$0 = radio94173;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoLookup();
		// The player bar updates right after clearing, before the new fields and showingTrackInfo are
		// set, and is not updated again here.
		this$0.updateNowPlayingUi();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
