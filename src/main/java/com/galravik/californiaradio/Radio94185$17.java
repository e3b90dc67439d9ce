package com.galravik.californiaradio;

final class Radio94185$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio94185.access$5200(radio);
        Radio94185.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio94185.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio94185 radio;
    final AudioItem item;

    Radio94185$17(Radio94185 radio94185, AudioItem audioitem)
    {
        radio = radio94185;
        item = audioitem;
    }
}
