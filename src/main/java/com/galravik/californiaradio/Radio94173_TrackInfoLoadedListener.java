/*
 * Callback that a file lookup task calls with its result. The captured item supplies title and
 * description, and the result supplies only artist, album and year.
 */
package com.galravik.californiaradio;

/**
 * Fills the track-info fields for item, then removes dialog 3 and shows dialog 2.
 */
final class Radio94173_TrackInfoLoadedListener implements TrackInfoListener
{

	final Radio94173 radio;

	Radio94173_TrackInfoLoadedListener(Radio94173 radio94173, AudioItem audioitem)
	{
		super();
		radio = radio94173;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoLookup();
		radio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			// Values in a non-null result are copied unchanged, so a null artist stays null.
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Stream details never come from this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		// The player bar updates after showingTrackInfo is true, unlike Radio94173_ShowTrackInfoTask.
		radio.updateNowPlayingUi();
		radio.showDialog(2);
	}
}
