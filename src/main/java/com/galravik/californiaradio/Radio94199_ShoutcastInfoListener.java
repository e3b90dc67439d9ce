/*
 * Listener handed to a StreamInfoTask for one Radio94199 item. Results go with that item to
 * showTrackInfo, and error text for codes -3 and -1 replaces any earlier lastBadHtml.
 */
package com.galravik.californiaradio;

/**
 * Passes stream info for one item to the radio screen.
 */
final class Radio94199_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
	final Radio94199 radio;
	final AudioItem item;

	Radio94199_ShoutcastInfoListener(final Radio94199 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String spec, final int code) {
		// Only codes -3 and -1 keep the spec in lastBadHtml; other codes are ignored.
		if (code == -3 || code == -1) {
			this.radio.lastBadHtml = spec;
		}
	}
}
