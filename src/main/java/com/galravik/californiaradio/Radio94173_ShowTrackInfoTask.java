/*
 * Runnable that closes dialog 3, drops the lookup state and opens dialog 2 for the captured item.
 */
package com.galravik.californiaradio;

/**
 * Fallback showing only the item's title and description, with every other field blank.
 */
final class Radio94173_ShowTrackInfoTask
	implements Runnable
{

	final Radio94173 radio;

	Radio94173_ShowTrackInfoTask(Radio94173 radio94173, AudioItem audioitem)
	{
		super();
		radio = radio94173;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfoLookup();
		// The player bar updates right after clearing, before the new fields and showingTrackInfo are
		// set, and is not updated again here.
		radio.updateNowPlayingUi();
		// Title and description come from the item, so dialog 2 names the row that was asked
		// about.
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
