package com.galravik.californiaradio;

final class Radio94181_ShowTrackInfoTask implements Runnable {
final Radio94181 this$0;
final AudioItem val$song;

Radio94181_ShowTrackInfoTask(Radio94181 act, final AudioItem song) {
super();
this.this$0 = act;
this.val$song = song;
}

@Override
public final void run() {
// Shows dialog 2 with only title and description filled; every other track field is an empty
// string.
this.this$0.removeDialog(3);
this.this$0.clearTrackInfoLookup();
this.this$0.updateNowPlayingUi();
this.this$0.trackInfoTitle = this.val$song.title;
this.this$0.trackInfoArtist = "";
this.this$0.trackInfoAlbum = "";
this.this$0.trackInfoYear = "";
this.this$0.trackInfoShoutcast = "";
this.this$0.trackInfoDescription = this.val$song.description;
this.this$0.resetTrackInfoScroll();
this.this$0.showingTrackInfo = true;
this.this$0.showDialog(2);
}
}
