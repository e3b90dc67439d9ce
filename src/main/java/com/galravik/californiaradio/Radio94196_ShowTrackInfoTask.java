/*
 * Runnable for the no-lookup path. It closes dialog 3, clears the lookup and calls
 * updatePlaybackUi before the fields change. It then fills title and description from the item,
 * resets the scroll and opens dialog 2.
 */
package com.galravik.californiaradio;

/**
 * Shows the item's title and description with blank track fields, the same end state as
 * Radio94196_TrackInfoCallback given null info.
 */
final class Radio94196_ShowTrackInfoTask implements Runnable {
    final Radio94196 radio;
    final AudioItem item;
    Radio94196_ShowTrackInfoTask(final Radio94196 radio,
                      final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoLookup();
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        // Set after the scroll reset and right before showDialog(2).
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
