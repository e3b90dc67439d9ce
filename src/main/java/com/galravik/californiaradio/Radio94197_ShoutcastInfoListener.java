/*
 * Listener for a stream-info fetch about one Radio94197 item. A ShoutcastInfo result is handed
 * with that item to showTrackInfoDialog, and error text is kept in lastBadHtml for codes -3 and
 * -1.
 */
package com.galravik.californiaradio;

final class Radio94197_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
  final Radio94197 radio;
  final AudioItem item;
  
  Radio94197_ShoutcastInfoListener(Radio94197 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo info) {
    radio.showTrackInfoDialog(this.item, info);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the URL as the last bad one. Other codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      radio.lastBadHtml = html;
    }
  }
}
