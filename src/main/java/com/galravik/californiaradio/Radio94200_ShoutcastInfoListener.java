/*
 * Listener for a stream-info fetch about one Radio94200 item. A ShoutcastInfo result goes with
 * that item to showTrackInfo, and the error message for codes -3 and -1 is stored in lastBadPage,
 * replacing any earlier one.
 */
package com.galravik.californiaradio;

/**
	 * Listener called with the result of fetching data for an item.
	 */
	final class Radio94200_ShoutcastInfoListener
 implements StreamInfoTask.AudioListener {
		/**
		 * Creates a new result-listener for the item.
		 * @param radio Activity the result is passed to
		 * @param item Item
		 */
		Radio94200_ShoutcastInfoListener(Radio94200 radio, AudioItem item) {
			activity = radio;
			this.item = item;
		}

		@Override
		public final void onResult(ShoutcastInfo result) {
			activity.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String errorMessage, int errorCode) {
			// Only codes -3 and -1 record the message in lastBadPage. Every other error code is
			// ignored.
			if (errorCode == -3 || errorCode == -1) {
				activity.lastBadPage = errorMessage;
			}
		}
		final Radio94200 activity;
		final AudioItem item;
	}
