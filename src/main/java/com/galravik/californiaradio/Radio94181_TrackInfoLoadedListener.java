/*
 * Fills the Radio94181 activity's track info fields when a tag lookup for one stored song ends,
 * taking title and description from the song and artist, album and year from the result, then
 * opens dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94181_TrackInfoLoadedListener implements TrackInfoListener {
final Radio94181 radio;
final AudioItem song;

Radio94181_TrackInfoLoadedListener(Radio94181 act, final AudioItem song) {
super();
this.radio = act;
this.song = song;
}

@Override
public final void onTrackInfo(final TrackInfo ti) {
this.radio.removeDialog(3);
this.radio.clearTrackInfoLookup();
// The title always comes from the song, never from the lookup result.
this.radio.trackInfoTitle = this.song.title;
// A null result still shows dialog 2, with artist, album and year set to empty strings rather than
// null.
if (ti != null) {
this.radio.trackInfoArtist = ti.artist;
this.radio.trackInfoAlbum = ti.album;
this.radio.trackInfoYear = ti.year;
} else {
this.radio.trackInfoArtist = "";
this.radio.trackInfoAlbum = "";
this.radio.trackInfoYear = "";
}
// The Shoutcast field is always cleared for a stored song.
this.radio.trackInfoShoutcast = "";
this.radio.trackInfoDescription = this.song.description;
this.radio.resetTrackInfoScroll();
this.radio.showingTrackInfo = true;
this.radio.updateNowPlayingUi();
this.radio.showDialog(2);
}
}
