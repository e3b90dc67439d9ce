/*
 * Passes a stream info lookup result for one song to the Radio94181 activity, which shows it with
 * showTrackInfo; on failure it may keep the returned HTML in the activity's lastBadHtml.
 */
package com.galravik.californiaradio;

final class Radio94181_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
final Radio94181 radio;
final AudioItem currentSong;

Radio94181_ShoutcastInfoListener(Radio94181 act, final AudioItem item) {
super();
this.radio = act;
this.currentSong = item;
}

@Override
public final void onResult(final ShoutcastInfo si) {
this.radio.showTrackInfo(this.currentSong, si);
}

@Override
public final void onError(final String html, final int kind) {
// Only kinds -3 and -1 store the returned HTML in lastBadHtml; other error kinds are ignored.
if (kind == -3 || kind == -1) {

this.radio.lastBadHtml = html;
}
}
}
