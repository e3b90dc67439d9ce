/*
 * Runnable for showing track info with no tag lookup. It closes dialog 3, clears the lookup,
 * refreshes the playback UI and fills the fields from the item. It then resets the scroll, raises
 * showingTrackInfo and opens dialog 2.
 */
package com.galravik.californiaradio;

/**
			 * Runnable that shows the track info dialog with only the item's
			 * own title and description.
			 */
			final class Radio94200_ShowTrackInfoTask
 implements Runnable {
				/**
				 * Creates a new runnable for the item.
				 * @param radio Activity showing the track info
				 * @param item1 Item
				 */
				Radio94200_ShowTrackInfoTask(Radio94200 radio, AudioItem item1) {
					activity = radio;
					item = item1;
				}

				@Override
				public final void run() {
					// Shows only the item's own title and description. Artist, album, year and
					// Shoutcast are always blank.
					activity.removeDialog(3);
					activity.clearTrackInfoLookup();
					// The playback UI is refreshed before the fields change; the loaded listener
					// does it after.
					activity.updatePlaybackUi();
					activity.trackInfoTitle = item.title;
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = item.description;
					activity.resetTrackInfoScroll();
					activity.showingTrackInfo = true;
					activity.showDialog(2);
				}
				final Radio94200 activity;
				final AudioItem item;
			}
