/*
 * Receives the finished tag lookup for one Radio94197 item. It fills the track-info fields from
 * the item and the optional TrackInfo before showing dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94197_TrackInfoLoadedListener implements TrackInfoListener {
  final Radio94197 radio;
  final AudioItem item;
  
  Radio94197_TrackInfoLoadedListener(Radio94197 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    radio.removeDialog(3);
    radio.clearTrackInfoLookup();
    // Title and description are always the item's, whatever the lookup returned.
    radio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so no values from an earlier track remain.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // This path never fills the shoutcast field, so it is always blank.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.resetTrackInfoScroll();
    // The flag is set before updatePlaybackUi, so the playback UI sees the dialog as showing.
    radio.trackInfoShowing = true;
    radio.updatePlaybackUi();
    radio.showDialog(2);
  }
}
