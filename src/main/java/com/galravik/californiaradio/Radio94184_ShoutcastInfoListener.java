/*
 * Callback for a single stream-info request, bound to one activity and one AudioItem that never
 * change after construction.
 */
package com.galravik.californiaradio;

/**
 * Forwards fetched metadata to the activity. Only statuses -3 and -1 record the message as the
 * last bad address; other statuses are ignored.
 */
final class Radio94184_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
	final Radio94184 activity;
	final AudioItem item;
	
	Radio94184_ShoutcastInfoListener(Radio94184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int status) {
		if (status == -3 || status == -1) {
			// For example, onError(text, -1) replaces lastBadHtml with text, while onError(text,
			// -2) leaves it as it was.
			activity.lastBadHtml = message;
		}
	}
}
