/*
 * Runnable for the Radio94179 activity that closes dialog 3, drops the pending lookup, fills the
 * activity's track fields from the item alone and opens dialog 2.
 */
package com.galravik.californiaradio;

final class Radio94179_ShowTrackInfoTask
    implements Runnable
{
    Radio94179_ShowTrackInfoTask(Radio94179 radio94179, AudioItem audioitem)
    {
        outer = radio94179;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows only the title and description, with every tag field blank.
        outer.removeDialog(3);
        outer.clearTrackInfoLookup();
        // Here the overlay is reset before the fields are set and the views refreshed.
        outer.resetPlaybackOverlay();
        // The item's own title and description are all this path has, so they are copied as they
        // are.
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio94179 outer;
    final AudioItem item;
}
