/*
 * Turns the finished tag lookup for one track into the track-info dialog. It closes dialog 3, sets
 * title, artist, album, year, shoutcast and description, and resets the scroll. It then marks the
 * info as showing, refreshes now-playing and opens dialog 2.
 */
package com.galravik.californiaradio;

/**
 * Fills the track-info fields for one track, removing dialog 3 before showing dialog 2.
 */
final class Radio94195_TrackInfoLoadedListener implements TrackInfoListener {
    private final Radio94195 radio94195;
    private final AudioItem trackItem;

    Radio94195_TrackInfoLoadedListener(Radio94195 radio, AudioItem item) {
        this.radio94195 = radio;
        this.trackItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio94195.removeDialog(3);
        // The finished lookup is cleared first, and a null trackInfo sets empty strings, so nothing
        // from a previous track stays visible.
        this.radio94195.clearTrackInfoLookup();
        // Title and description always come from the track item, never from trackInfo.
        this.radio94195.trackInfoTitle = this.trackItem.title;
        if (trackInfo != null) {
            this.radio94195.trackInfoArtist = trackInfo.artist;
            this.radio94195.trackInfoAlbum = trackInfo.album;
            this.radio94195.trackInfoYear = trackInfo.year;
        } else {
            this.radio94195.trackInfoArtist = "";
            this.radio94195.trackInfoAlbum = "";
            this.radio94195.trackInfoYear = "";
        }
        // This path never sets shoutcast text, so the field is always blank here.
        this.radio94195.trackInfoShoutcast = "";
        this.radio94195.trackInfoDescription = this.trackItem.description;
        this.radio94195.resetTrackInfoScroll();
        this.radio94195.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, so it sees the new flag; the fallback task calls it
        // before the fields change.
        this.radio94195.updateNowPlaying();
        this.radio94195.showDialog(2);
    }
}
