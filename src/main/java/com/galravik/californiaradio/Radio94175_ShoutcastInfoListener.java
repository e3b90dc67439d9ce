/*
 * Callback for one stream lookup on Radio94175. A result is shown for the captured item, and an
 * error can only store the returned text in lastBadSource.
 */
package com.galravik.californiaradio;

final class Radio94175_ShoutcastInfoListener
    implements StreamInfoTask.AudioListener
{

    final AudioItem item;
    final Radio94175 radio;

    Radio94175_ShoutcastInfoListener(Radio94175 r, AudioItem audioitem)
    {
        this.radio = r;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        this.radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the source; other codes leave lastBadSource unchanged.
        if(i == -3 || i == -1)
            this.radio.lastBadSource = s;
    }
}
