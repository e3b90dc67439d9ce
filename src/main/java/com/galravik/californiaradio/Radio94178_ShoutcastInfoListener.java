/*
 * Callback for one stream lookup on Radio94178. A result is shown for the captured item through
 * showTrackInfo; an error shows nothing.
 */
package com.galravik.californiaradio;

final class Radio94178_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
	final Radio94178 radio;
	final AudioItem item;

	Radio94178_ShoutcastInfoListener(Radio94178 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {		
		this.radio.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two codes keep the returned HTML; all other errors are ignored.
		if ((errorCode == -3) ||
			(errorCode == -1)) {
			this.radio.lastBadHtml = html;
		}
	}
}
