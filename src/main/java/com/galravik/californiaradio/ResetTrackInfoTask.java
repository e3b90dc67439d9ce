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
        Radio94190.resetTrackInfo(owner);
        // The view is prepared before the fields are reset to the item's title and description and
        // then refreshed.
        Radio94190.prepareTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio94190.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
