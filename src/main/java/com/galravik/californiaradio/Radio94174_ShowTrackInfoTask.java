/*
 * Runnable that shows dialog 2 for the captured item with only its title and description, after
 * closing dialog 3 and clearing the lookup.
 */
package com.galravik.californiaradio;

final class Radio94174_ShowTrackInfoTask implements Runnable {
  final Radio94174 owner;
  final AudioItem item;

  Radio94174_ShowTrackInfoTask(Radio94174 owner_, AudioItem item_) {
    owner = owner_;
    item = item_;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfoLookup();
    // The player bar is refreshed before the fields change here, but after them in the loaded
    // listener.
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
