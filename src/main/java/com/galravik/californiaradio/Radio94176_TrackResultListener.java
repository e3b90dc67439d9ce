/*
 * Adapts StreamInfoTask callbacks for one AudioItem: a result goes to the activity's
 * wrapUpTrackInfo along with the item. An error only stores the returned HTML in lastBadHtml when
 * bufferSize is -3 or -1, and is ignored otherwise.
 */
package com.galravik.californiaradio;

final class Radio94176_TrackResultListener implements StreamInfoTask.AudioListener
{
    final Radio94176 radio;
    AudioItem item;
    
    Radio94176_TrackResultListener(Radio94176 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo result)
    {
        radio.wrapUpTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String html, int bufferSize)
    {
        // Keep the HTML returned with these codes.
        if ((bufferSize == -3) ||
           (bufferSize == -1))
        {
            radio.lastBadHtml = html;
        }
    }
}
