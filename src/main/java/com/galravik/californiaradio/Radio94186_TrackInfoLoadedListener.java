/*
 * Callback for a finished track-info lookup on one AudioItem, binding the result to the radio's
 * trackInfo fields.
 */
package com.galravik.californiaradio;

/**
 * Removes dialog 3, fills the track-info fields for this item and shows dialog 2.
 */
final class Radio94186_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Radio94186 radio;
    final AudioItem item;

    Radio94186_TrackInfoLoadedListener(Radio94186 radio94186, AudioItem audioitem)
    {
        radio = radio94186;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoLookup();
        // Title and description come from the item on every call; the lookup result supplies only
        // artist, album and year, which are emptied when it is null.
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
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
        // updateNowPlaying runs after showingTrackInfo is set, just before the dialog opens.
        radio.updateNowPlaying();
        radio.showDialog(2);
    }
}
