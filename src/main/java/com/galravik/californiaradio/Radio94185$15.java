package com.galravik.californiaradio;

/**
 * Receives the metadata fetch result for one item and hands it to the outer activity together with
 * that item.
 */
final class Radio94185$15
        implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Radio94185.access$3100(radio, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio94185$15(Radio94185 radio94185, AudioItem audioitem)
    {
        radio = radio94185;
        item = audioitem;
    }

    final Radio94185 radio;
    final AudioItem item;
}
