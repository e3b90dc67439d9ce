/*
 * Callback for a finished file lookup: it fills the activity's track-info fields from the captured
 * item and the result, then opens dialog 2. Title and description come from the item, not the
 * result, so they stay those of the row that was asked about.
 */
package com.galravik.californiaradio;

final class Radio94172_TrackInfoLoadedListener implements TrackInfoListener {
    final Radio94172 radio;
    final AudioItem item;

    Radio94172_TrackInfoLoadedListener(Radio94172 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the finished lookup cleared before the fresh values are written.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoLookup();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            // Values inside a non-null result are copied as they are, so a null artist inside it
            // stays null here.
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoYear = trackInfo.year;
            this.radio.trackInfoAlbum = trackInfo.album;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
        }
        // Stream details never come from this path, so the field is emptied.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        // The flag and the player-bar refresh come after the fields are filled, so dialog 2 shows
        // this item's data.
        this.radio.showingTrackInfo = true;
        this.radio.syncWithService();
        this.radio.showDialog(2);
    }
}
