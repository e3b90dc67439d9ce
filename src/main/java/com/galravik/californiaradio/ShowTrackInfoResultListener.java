/*
 * StreamInfoTask callback for a track lookup. A result goes to showTrackInfo with the stored item,
 * error types -3 and -1 keep their text in lastBadHtml, and other errors are ignored.
 */
package com.galravik.californiaradio;

final class ShowTrackInfoResultListener implements StreamInfoTask.AudioListener {
	final Radio94187 radio;
	final AudioItem item;
	
	ShowTrackInfoResultListener(Radio94187 r, AudioItem i) {
		radio = r;
		item = i;
	}

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
			radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String errStr, int errType) {
			if (errType == -3 || errType == -1) {
				radio.lastBadHtml = errStr;
			}
    }
}
