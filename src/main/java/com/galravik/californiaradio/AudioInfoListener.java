package com.galravik.californiaradio;

/**
 * Listener for the stream info lookup of an audio item.
 */
final class AudioInfoListener implements StreamInfoTask.AudioListener {
	final Radio94183 radio;
	final AudioItem item;
	
    AudioInfoListener(Radio94183 paramRadio, AudioItem paramItem) {
		radio = paramRadio;
		item = paramItem;
	}

	/*===                     Listener Callback Methods                  ===*/
	
	@Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfoDialog(item, info);            
    }

    @Override
    public final void onError(String failedUrl, int loadResult) {
        // remember the URL for result codes -3 and -1
        if (loadResult == -3
            || loadResult == -1) {
            radio.lastFailedUrl = failedUrl; 
        }
    }
}
