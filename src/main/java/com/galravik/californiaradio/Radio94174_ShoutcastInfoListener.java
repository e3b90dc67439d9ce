/*
 * Callback for one stream lookup on Radio94174. A result is shown for the captured item through
 * showTrackInfo; an error can at most record the returned HTML.
 */
package com.galravik.californiaradio;

final class Radio94174_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
  final Radio94174 owner;
  final AudioItem item;

  Radio94174_ShoutcastInfoListener(Radio94174 owner_, AudioItem item_) {
    owner = owner_;
    item = item_;
  }

  @Override
  public final void onResult(ShoutcastInfo result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int statusCode) {
    // Only status codes -3 and -1 keep the HTML in lastBadHtml. Other errors are ignored.
    if (statusCode == -3 || statusCode == -1) {
      owner.lastBadHtml = html;
    }
  }
}
