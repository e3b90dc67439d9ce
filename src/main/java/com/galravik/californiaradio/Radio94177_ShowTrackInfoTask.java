/*
 * Runnable that opens dialog 2 for the captured item without looked-up details, after closing
 * dialog 3 and clearing the lookup state.
 */
package com.galravik.californiaradio;

final class Radio94177_ShowTrackInfoTask implements Runnable
{
	private final Radio94177 radio;
	private final AudioItem item;

	Radio94177_ShowTrackInfoTask(Radio94177 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows only the item's title and description. Preferences are saved here before the
		// fields and showingTrackInfo change.
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoLookup();
		this.radio.saveUserPreferences();
		// The loaded listener saves preferences later, after showingTrackInfo is set.
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
