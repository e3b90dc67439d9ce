/*
 * Holds the activity and the item so the asynchronous stream lookup can report back later. An
 * error shows nothing and can only leave its text in lastBadHtml.
 */
package com.galravik.californiaradio;

/**
 * Stream-info listener bound to one item. On success it shows track info for that item.
 */
final class Radio94173_ShoutcastInfoListener implements StreamInfoTask.AudioListener 
{
	
	final Radio94173 radio;

	Radio94173_ShoutcastInfoListener(Radio94173 radio94173, AudioItem audioitem)
	{
		super();
		radio = radio94173;
		item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		radio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep s in lastBadHtml; other codes leave it unchanged.
		if(i == -3 || i == -1)
			radio.lastBadHtml = s;
	}
}
