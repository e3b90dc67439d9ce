/*
 * Receives the tag lookup result for one stored item of the Radio94179 activity. It closes dialog
 * 3, copies the item's title and description and the result's artist, album and year into the
 * activity's fields, then resets the overlay and opens dialog 2. A null result still opens the
 * dialog, with blank tags.
 */
package com.galravik.californiaradio;

final class Radio94179_TrackInfoLoadedListener
    implements TrackInfoListener
{
    Radio94179_TrackInfoLoadedListener(Radio94179 radio94179, AudioItem audioitem)
    {
        outer = radio94179;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before the track info is filled in and dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfoLookup();
        // The title always comes from the item, never from the tag result.
        outer.trackTitle = item.title;
        // With no tag info, the fields are set to blank so values from the previous track do not
        // stay on screen.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // This path shows file tags, so any stream metadata from before is cleared.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.resetTrackInfoScroll();
        // showingTrackInfo is set before the overlay reset and before dialog 2 opens.
        outer.showingTrackInfo = true;
        outer.resetPlaybackOverlay();
        outer.showDialog(2);
    }

    final Radio94179 outer;
    final AudioItem item;
}
