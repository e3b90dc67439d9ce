/*
 * Stream-info callback tied to one Radio94192 and one AudioItem, both final and set in the
 * constructor.
 */
package com.galravik.californiaradio;

/**
 * Passes Shoutcast info for the captured item to Radio94192.
 */
final class Radio94192_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
	
	final Radio94192 radio;
	
	final AudioItem item;

	Radio94192_ShoutcastInfoListener(Radio94192 pRadio, AudioItem pItem) {
		this.radio = pRadio;
		this.item = pItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo pShoutcastInfo) {
		radio.showTrackInfo(item, pShoutcastInfo);
	}

	@Override
	public final void onError(String pHtml, int pErrorNumber) {
		// Only error codes -3 and -1 keep the HTML; all other errors are ignored.
		if((pErrorNumber == -3) || (pErrorNumber == -1)) {
			// For example, pErrorNumber -1 replaces lastBadHtml with pHtml, while -2 leaves the
			// previous value in place.
			radio.lastBadHtml = pHtml;
		}
	}

}
