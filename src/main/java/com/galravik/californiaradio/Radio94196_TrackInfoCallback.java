/*
 * Turns the finished tag lookup for one Radio94196 item into the track-info dialog. Title and
 * description come from the item, and artist, year and album come from the TrackInfo when there is
 * one. The shoutcast field is always blank.
 */
package com.galravik.californiaradio;

/**
 * Null info clears artist, year and album to empty strings. showingTrackInfo is set only after
 * resetTrackInfoScroll, and the dialog is shown last.
 */
final class Radio94196_TrackInfoCallback implements TrackInfoListener {
    final Radio94196 radio;
    final AudioItem item;
    Radio94196_TrackInfoCallback(final Radio94196 radio,
                      final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        radio.removeDialog(3);
        radio.clearTrackInfoLookup();
        radio.trackInfoTitle = item.title;

        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoYear = ti.year;
            radio.trackInfoAlbum = ti.album;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;

        // Runs after showingTrackInfo is true, whereas the no-lookup task calls it before filling
        // the fields.
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
