/*
 * Runnable that opens dialog 2 for one AudioItem with only its title and description, blanking
 * artist, album, year and shoutcast.
 */
package com.galravik.californiaradio;

final class Radio94185_ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoLookup();
        // updateControls runs before showingTrackInfo is set, so it sees the flag's earlier value
        // and the previous track fields.
        radio.updateControls();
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

    final Radio94185 radio;
    final AudioItem item;

    Radio94185_ShowTrackInfoTask(Radio94185 radio94185, AudioItem audioitem)
    {
        radio = radio94185;
        item = audioitem;
    }
}
