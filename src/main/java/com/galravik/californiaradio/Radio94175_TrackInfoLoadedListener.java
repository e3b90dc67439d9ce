/*
 * Callback from a file lookup task. It fills Radio94175's track fields for the captured item,
 * refreshes the playback UI and then opens dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94175_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final AudioItem item;
    final Radio94175 radio;

    Radio94175_TrackInfoLoadedListener(Radio94175 r, AudioItem audioitem)
    {
        this.radio = r;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoLookup();
        this.radio.trackTitle = item.title;
        // With no track info, artist, album and year are cleared instead of keeping the previous
        // track's values.
        if(trackinfo != null)
        {
            // Fields of a non-null result are copied unchanged, so a null inside it stays null.
            this.radio.trackArtist = trackinfo.artist;
            this.radio.trackAlbum = trackinfo.album;
            this.radio.trackYear = trackinfo.year;
        } else
        {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        // Title and description always come from the item, and the Shoutcast field is always
        // cleared.
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.updatePlaybackUi();
        this.radio.showDialog(2);
    }
}
