package com.galravik.californiaradio;

final class Radio94181_TrackInfoLoadedListener implements TrackInfoListener {
final Radio94181 this$0;
final AudioItem val$song;

Radio94181_TrackInfoLoadedListener(Radio94181 act, final AudioItem song) {
super();
this.this$0 = act;
this.val$song = song;
}

@Override
public final void onTrackInfo(final TrackInfo ti) {
this.this$0.removeDialog(3);
this.this$0.clearTrackInfoLookup();
this.this$0.trackInfoTitle = this.val$song.title;
// A null result still shows dialog 2, with artist, album and year set to empty strings rather than
// null.
if (ti != null) {
this.this$0.trackInfoArtist = ti.artist;
this.this$0.trackInfoAlbum = ti.album;
this.this$0.trackInfoYear = ti.year;
} else {
this.this$0.trackInfoArtist = "";
this.this$0.trackInfoAlbum = "";
this.this$0.trackInfoYear = "";
}
// The Shoutcast field is always cleared for a stored song.
this.this$0.trackInfoShoutcast = "";
this.this$0.trackInfoDescription = this.val$song.description;
this.this$0.resetTrackInfoScroll();
this.this$0.showingTrackInfo = true;
this.this$0.updateNowPlayingUi();
this.this$0.showDialog(2);
}
}
