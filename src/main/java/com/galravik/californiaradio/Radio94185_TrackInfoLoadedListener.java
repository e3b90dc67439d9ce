/*
 * Copies a track-info lookup result for one AudioItem into the radio's trackInfo fields, then
 * refreshes the controls and opens dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94185_TrackInfoLoadedListener
    implements TrackInfoListener
{

    Radio94185_TrackInfoLoadedListener(Radio94185 radio94185, AudioItem audioitem)
    {
        radio = radio94185;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoLookup();
        radio.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year; for example, a result with year "1999"
        // sets trackInfoYear to "1999", while null sets it to "".
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        // updateControls runs with showingTrackInfo already true.
        radio.updateControls();
        radio.showDialog(2);
    }

    final Radio94185 radio;
    final AudioItem item;
}
