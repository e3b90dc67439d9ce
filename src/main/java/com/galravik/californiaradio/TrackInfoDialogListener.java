package com.galravik.californiaradio;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Radio94190 owner;
    final AudioItem item;

    TrackInfoDialogListener(Radio94190 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Empty strings, not null, mark missing fields. Title and description still come from
            // the item.
            owner.trackInfoArtist = ""; // Empty value indicates that none was reported at all.
            owner.trackInfoAlbum = ""; // Ditto for album
            owner.trackInfoYear = ""; // Ditto for year
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Here the player bar is brought up to date after the fields are filled and refreshed, and
        // after showingTrackInfo is set.
        owner.updatePlaybackUi();
        owner.showDialog(2);
    }
}
