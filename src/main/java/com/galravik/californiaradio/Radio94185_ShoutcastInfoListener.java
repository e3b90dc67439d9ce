/*
 * Stream-info callback holding a Radio94185 and one AudioItem, both assigned once in the
 * constructor and declared below the methods.
 */
package com.galravik.californiaradio;

/**
 * Receives the metadata fetch result for one item and hands it to the outer activity together with
 * that item.
 */
final class Radio94185_ShoutcastInfoListener
        implements StreamInfoTask.AudioListener
{

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    /**
     * For example, i = -3 overwrites lastBadHtml with s, while i = 0 leaves lastBadHtml unchanged.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio94185_ShoutcastInfoListener(Radio94185 radio94185, AudioItem audioitem)
    {
        radio = radio94185;
        item = audioitem;
    }

    final Radio94185 radio;
    final AudioItem item;
}
