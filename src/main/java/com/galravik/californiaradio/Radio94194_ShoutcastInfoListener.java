/*
 * Callback for a stream-info fetch about one item. A result goes, together with that item, to the
 * Radio94194 screen's showTrackInfo, and errors with status -3 or -1 store their text in
 * lastBad7Html.
 */
package com.galravik.californiaradio;

final class Radio94194_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
	final Radio94194 outer;
	final AudioItem item;

	Radio94194_ShoutcastInfoListener(Radio94194 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String info, int status) {
		// Only statuses -3 and -1 keep the info string. Other statuses are ignored.
		if(status == -3 || status == -1) {
			outer.lastBad7Html = info;
		}
	}
}
