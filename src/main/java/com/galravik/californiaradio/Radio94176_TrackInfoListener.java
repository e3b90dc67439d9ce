/*
 * Receives the result of a track-info lookup and copies it into the activity: the title and
 * description always come from the AudioItem, while the artist, album and year come from the
 * TrackInfo, or are left empty when it is null. It then clears the pending lookup, resets
 * scrolling, marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94176_TrackInfoListener implements TrackInfoListener
{
    private final Radio94176 radio;
    private AudioItem item;
    
    Radio94176_TrackInfoListener(Radio94176 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        
        radio.clearTrackInfoLookup();
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.setNoFocusable();
        radio.showDialog(2);
    }
}
