/*
 * Gives a station's display name and the default station id using only the application context.
 */
package com.galravik.californiaradio;

import android.content.Context;

/**
 * The display name a station shares when nothing plays. All stations belong to one app, so every
 * id names the app.
 */
public class StationNames {

    public static String getName(Context context, int id) {
        // The label comes from the application info, so every id gives the same result, including
        // ids no station uses.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The id a station uses when none is set.
     */
    public static int getDefaultIndex(Context context) {
        return 0;
    }
}
