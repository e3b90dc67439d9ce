package com.galravik.californiaradio;

final class ResetTrackInfoTask implements Runnable {
    final Radio94190 owner;
    final AudioItem item;

    ResetTrackInfoTask(Radio94190 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoLookup();
        // The player bar is brought up to date before the fields are reset to the item's title and
        // description and then refreshed.
        owner.updatePlaybackUi();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
