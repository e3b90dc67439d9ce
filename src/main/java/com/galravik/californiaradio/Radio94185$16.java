package com.galravik.californiaradio;

final class Radio94185$16
    implements TrackInfoListener
{

    Radio94185$16(Radio94185 radio94185, AudioItem audioitem)
    {
        radio = radio94185;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio94185.access$5200(radio);
        radio.trackInfoTitle = item.title;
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
        Radio94185.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio94185.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio94185 radio;
    final AudioItem item;
}
