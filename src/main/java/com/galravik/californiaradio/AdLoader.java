package com.galravik.californiaradio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ad and shows nothing.
 */
public class AdLoader {

    /**
     * Would load an ad into container (which may be null); the stand-in does nothing.
     */
    public static void load(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads when a screen restarts; the stand-in does nothing.
     */
    public static void refresh() {
    }
}
