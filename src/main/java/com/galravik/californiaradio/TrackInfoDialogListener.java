package com.galravik.californiaradio;

final class TrackInfoDialogListener implements LyricsService.TrackInfoListener {
    final Radio94190 owner;
    final AudioItem item;

    TrackInfoDialogListener(Radio94190 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio94190.resetTrackInfo(owner);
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
        Radio94190.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        // Here the view is prepared after the fields are filled and refreshed, and after
        // showingTrackInfo is set.
        Radio94190.prepareTrackInfoView(owner);
        owner.showDialog(2);
    }
}
