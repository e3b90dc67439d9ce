/*
 * Listener for a stream-info fetch about one Radio94198 item. onResult hands the ShoutcastInfo and
 * the item to showTrackInfo, and onError stores the html only for -3 and -1.
 */
package com.galravik.californiaradio;

final class Radio94198_ShoutcastInfoListener implements StreamInfoTask.AudioListener {

	Radio94198_ShoutcastInfoListener(final Radio94198 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		owner.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(final String html, final int whichField) {
		// Only responses reported for field -3 or -1 are kept in lastBadHtml. All others are
		// ignored.
		if (whichField == -3 || whichField == -1) {
			owner.lastBadHtml = html;	
		}				
	}

	/**
	 * Both fields are set once, in the constructor.
	 */
	private final Radio94198 owner;
	private final AudioItem audioItem;

}
