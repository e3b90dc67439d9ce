/*
 * Shows the track-info dialog for an item without looked-up data, filling only title and
 * description and emptying the rest.
 */
package com.galravik.californiaradio;

final class Radio94182_ShowTrackInfoTask implements Runnable {
   final Radio94182 radio;
   final AudioItem item;
   
   Radio94182_ShowTrackInfoTask(Radio94182 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same display as the track info listener with no info, but syncPlayerUi runs before the
      // fields are set.
      this.radio.removeDialog(3);
      this.radio.clearTrackInfoLookup();
      this.radio.syncPlayerUi();
      this.radio.trackTitle = this.item.title;
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      this.radio.resetTrackInfoScroll();
      // showingTrackInfo is set only after syncPlayerUi has run, so that call sees the flag's
      // earlier value.
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
