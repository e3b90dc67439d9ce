/*
 * Runnable for the Radio94181 activity that swaps progress dialog 3 for track info dialog 2,
 * filling the fields only from the song's title and description.
 */
package com.galravik.californiaradio;

final class Radio94181_ShowTrackInfoTask implements Runnable {
final Radio94181 radio;
final AudioItem song;

Radio94181_ShowTrackInfoTask(Radio94181 act, final AudioItem song) {
super();
this.radio = act;
this.song = song;
}

@Override
public final void run() {
// Shows dialog 2 with only title and description filled; every other track field is an empty
// string.
this.radio.removeDialog(3);
this.radio.clearTrackInfoLookup();
// Here updateNowPlayingUi runs before the fields change; the loaded listener calls it after them.
this.radio.updateNowPlayingUi();
this.radio.trackInfoTitle = this.song.title;
this.radio.trackInfoArtist = "";
this.radio.trackInfoAlbum = "";
this.radio.trackInfoYear = "";
this.radio.trackInfoShoutcast = "";
this.radio.trackInfoDescription = this.song.description;
this.radio.resetTrackInfoScroll();
this.radio.showingTrackInfo = true;
this.radio.showDialog(2);
}
}
