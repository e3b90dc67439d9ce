/*
 * Receives the outcome of a stream info lookup for one item on behalf of the Radio94179 activity.
 * A result goes to showTrackInfo together with the item; a failure only touches the activity's
 * lastBadHtml field.
 */
package com.galravik.californiaradio;

final class Radio94179_ShoutcastInfoListener
    implements StreamInfoTask.AudioListener
{
    Radio94179_ShoutcastInfoListener(Radio94179 radio94179, AudioItem audioitem)
    {
        outer = radio94179;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text as lastBadHtml. Other codes are
        // ignored.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    final Radio94179 outer;
    final AudioItem item;
}
