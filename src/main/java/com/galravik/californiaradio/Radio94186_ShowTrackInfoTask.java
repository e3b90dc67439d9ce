/*
 * Runnable for showing track info without a lookup result: it closes dialog 3, calls
 * clearTrackInfoLookup and updateNowPlaying, then fills the fields.
 */
package com.galravik.californiaradio;

/**
 * Shows dialog 2 with only title and description. The other track-info fields are blanked so
 * earlier values don't carry over.
 */
final class Radio94186_ShowTrackInfoTask
    implements Runnable
{

    final Radio94186 radio;
    final AudioItem item;

    Radio94186_ShowTrackInfoTask(Radio94186 radio94186, AudioItem audioitem)
    {
        radio = radio94186;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoLookup();
        // updateNowPlaying runs before any field is written and before showingTrackInfo becomes
        // true, so it sees the previous values.
        radio.updateNowPlaying();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll is reset only after all field writes.
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
