/*
 * Turns a track-info lookup result for one item into the radio's track fields and then opens
 * dialog 2 to display them.
 */
package com.galravik.californiaradio;

/**
 * A private anonymous class to handle an TrackInfoListener.
 */
final class Radio94182_TrackInfoLoadedListener implements TrackInfoListener {
   final Radio94182 radio;
   final AudioItem item;
   
   Radio94182_TrackInfoLoadedListener(Radio94182 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed and all track fields are filled before dialog 2 is shown.
      this.radio.removeDialog(3);
      this.radio.clearTrackInfoLookup();
      // The title always comes from the item, even when info is null.
      this.radio.trackTitle = this.item.title;
      // A null info clears artist, album and year so the earlier track's values are not left
      // behind.
      if(info != null) {
         this.radio.trackArtist = info.artist;
         this.radio.trackAlbum = info.album;
         this.radio.trackYear = info.year;
      } else {
         this.radio.trackArtist = "";
         this.radio.trackAlbum = "";
         this.radio.trackYear = "";
      }

      // trackShoutcast is emptied on both branches, so no earlier shoutcast text carries into this
      // dialog.
      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      this.radio.resetTrackInfoScroll();
      this.radio.showingTrackInfo = true;
      // syncPlayerUi runs after showingTrackInfo is true, so it sees the dialog as showing.
      this.radio.syncPlayerUi();
      this.radio.showDialog(2);
   }
}
