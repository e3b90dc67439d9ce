/*
 * Callback from a file lookup task. It writes the captured item's title and description plus the
 * result's artist, album and year into Radio94174, then opens dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94174_TrackInfoLoadedListener implements TrackInfoListener {
  final Radio94174 owner;
  final AudioItem item;

  Radio94174_TrackInfoLoadedListener(Radio94174 owner_, AudioItem item_) {
    owner = owner_;
    item = item_;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The finished lookup is cleared first. When trackInfo is null, artist, album and year are
    // blanked so nothing stale carries over.
    owner.removeDialog(3);
    owner.clearTrackInfoLookup();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      // A non-null result's fields are copied as they are, nulls included.
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Stream details never come from this path, so they are emptied.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    // The player bar is refreshed after the fields are filled and before the dialog is shown.
    owner.updatePlaybackUi();
    owner.showDialog(2);
  }
}
