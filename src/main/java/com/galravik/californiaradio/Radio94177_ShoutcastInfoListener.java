/*
 * Forwards a stream lookup's outcome for one captured item to Radio94177. An error shows nothing
 * and at most records the text in lastBadHtml.
 */
package com.galravik.californiaradio;

/**
 * Metadata fetch listener for one item; a successful result is handed to the activity to display.
 */
final class Radio94177_ShoutcastInfoListener implements StreamInfoTask.AudioListener
{
	private final Radio94177 radio;
	private final AudioItem item;

	Radio94177_ShoutcastInfoListener(Radio94177 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int httpCode)
	{
		// Only these two codes store the error text in lastBadHtml. Every other code is ignored.
		if ((httpCode == -3) || (httpCode == -1)) {
			this.radio.lastBadHtml = error;
		}
	}
}
