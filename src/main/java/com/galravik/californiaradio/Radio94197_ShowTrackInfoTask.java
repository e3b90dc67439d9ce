/*
 * Runnable that opens the track-info dialog for a Radio94197 item from the item alone.
 */
package com.galravik.californiaradio;

final class Radio94197_ShowTrackInfoTask implements Runnable {
  final Radio94197 radio;
  final AudioItem item;
  
  Radio94197_ShowTrackInfoTask(Radio94197 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Same sequence as the track-info listener but with no lookup result, so artist, album and
    // year are always blank.
    radio.removeDialog(3);
    radio.clearTrackInfoLookup();
    // The playback UI is refreshed before the fields and trackInfoShowing change.
    radio.updatePlaybackUi();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.resetTrackInfoScroll();
    // Raised just before showDialog(2), once the fields hold the item's values.
    radio.trackInfoShowing = true;
    radio.showDialog(2);
  }
}
