package com.galravik.californiaradio;

final class Radio94176_TrackResultListener implements MetadataFetchTask.ResultListener
{
    final Radio94176 radio;
    AudioItem item;
    
    Radio94176_TrackResultListener(Radio94176 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result)
    {
        radio.handleTrackDownload(item, result);
    }
    
    @Override
    public final void onResponse(String html, int bufferSize)
    {
        // Keep the HTML returned with these codes.
        if ((bufferSize == -3) ||
           (bufferSize == -1))
        {
            radio.lastBadHtml = html;
        }
    }
}
