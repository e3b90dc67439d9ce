/*
 * Runnable that opens dialog 2 for the captured item with blank artist, album, year and stream
 * fields, after closing dialog 3 and clearing the lookup state.
 */
package com.galravik.californiaradio;

final class Radio94175_ShowTrackInfoTask
    implements Runnable
{

    final AudioItem item;
    final Radio94175 radio;

    Radio94175_ShowTrackInfoTask(Radio94175 r, AudioItem audioitem)
    {
        this.radio = r;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that fills the fields from the item alone. Unlike Radio94175_TrackInfoLoadedListener, updatePlaybackUi
        // runs before the fields are set.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoLookup();
        this.radio.updatePlaybackUi();
        // Title and description come from the item, so the dialog names the row that was asked
        // about.
        this.radio.trackTitle = item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
