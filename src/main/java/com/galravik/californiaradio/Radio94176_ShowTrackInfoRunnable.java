/*
 * A Runnable that fills the activity's track-info fields from the AudioItem alone, taking its
 * title and description and leaving artist, album, year and Shoutcast empty. It then clears the
 * pending lookup, resets scrolling and replaces dialog 3 with dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94176_ShowTrackInfoRunnable implements Runnable
{
    private final Radio94176 radio;
    private AudioItem item;
    
    Radio94176_ShowTrackInfoRunnable(Radio94176 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoLookup();
        radio.setNoFocusable();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
