/*
 * Single-use callback for a stream-info request; radio and item are final, so every outcome goes
 * to the same radio and item.
 */
package com.galravik.californiaradio;

/**
 * Passes Shoutcast info for one audio item to the radio. On error code -3 or -1 the failed URL is
 * kept in lastBadHtml.
 */
final class Radio94186_ShoutcastInfoListener
    implements StreamInfoTask.AudioListener
{

    final Radio94186 radio;
    final AudioItem item;

    Radio94186_ShoutcastInfoListener(Radio94186 radio94186, AudioItem audioitem)
    {
        radio = radio94186;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Any other code, for example -2 or 0, returns without touching lastBadHtml.
        if (code == -3 || code == -1)
            radio.lastBadHtml = html;
    }
}
