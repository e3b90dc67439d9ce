/*
 * Callback from a file lookup task. The captured item gives title and description, the result
 * gives artist, album and year, and dialog 2 then opens.
 */
package com.galravik.californiaradio;

final class Radio94177_TrackInfoLoadedListener implements TrackInfoListener
{
	private final Radio94177 radio;
	private final AudioItem item;

	Radio94177_TrackInfoLoadedListener(Radio94177 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Fields are cleared before filling. Missing track info becomes empty strings rather than
		// null, and the dialog is built before showingTrackInfo is saved.
		radio.removeDialog(3);
		radio.clearTrackInfoLookup();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			// A non-null result's fields are copied as they are, so nulls inside it are kept.
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.saveUserPreferences();
		radio.showDialog(2);
	}
}
