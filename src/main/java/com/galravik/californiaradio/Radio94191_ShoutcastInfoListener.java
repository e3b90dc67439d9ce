/*
 * Callback for one stream-info request; result and error are both reported to the same Radio94191
 * and AudioItem given at construction.
 */
package com.galravik.californiaradio;

final class Radio94191_ShoutcastInfoListener implements StreamInfoTask.AudioListener {

	final Radio94191 radio;
	final AudioItem item;

	Radio94191_ShoutcastInfoListener(Radio94191 radio94191, AudioItem audioitem) {
		radio = radio94191;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml; other error codes are ignored here.
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}
}
