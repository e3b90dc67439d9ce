package com.galravik.californiaradio;

final class Radio94181_ShoutcastInfoListener implements StreamInfoTask.AudioListener {
final Radio94181 this$0;
final AudioItem val$currentSong;

Radio94181_ShoutcastInfoListener(Radio94181 act, final AudioItem item) {
super();
this.this$0 = act;
this.val$currentSong = item;
}

@Override
public final void onResult(final ShoutcastInfo si) {
this.this$0.showTrackInfo(this.val$currentSong, si);
}

@Override
public final void onError(final String html, final int kind) {
// Only kinds -3 and -1 store the returned HTML in lastBadHtml; other error kinds are ignored.
if (kind == -3 || kind == -1) {

this.this$0.lastBadHtml = html;
}
}
}
