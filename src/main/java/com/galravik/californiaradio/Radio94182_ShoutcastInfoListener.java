/*
 * Receives the outcome of one stream-info request on behalf of a single AudioItem and reports it
 * to the radio that created it.
 */
package com.galravik.californiaradio;

final class Radio94182_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
   final Radio94182 radio;
   final AudioItem item;
   
   Radio94182_ShoutcastInfoListener(Radio94182 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      // Passes the item fixed at construction, so the result is tied to the item that was
      // requested.
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the html in lastBadHtml. Other errors are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.radio.lastBadHtml = html;
      }

   }
}
