/*
 * Static helpers that read values from a context's theme. They either resolve an attribute to a
 * resource id, or wrap a context in another theme and read a color from it.
 */
package com.galravik.californiaradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors from a theme, such as the one the toolbar_theme attribute names.
 */
public class ThemeUtils {

    /**
     * The resource id the theme attribute attr points to, or 0 when the theme does not set it.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();

        // Passing true follows references, so the id returned is that of the resource at the end
        // of the chain.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;

        return 0;
    }

    /**
     * A context that uses the theme themeResId on top of the theme of context.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text color of the theme of themed.
     */
    public static int getPrimaryColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Black is used when the theme lacks the attribute; if the attribute is a color state
        // list, its default color is returned.
        int color = a.getColor(0, Color.BLACK);
        // The TypedArray must be recycled after use, so the color is read into a local first.
        a.recycle();

        return color;
    }

    /**
     * The accent color of the theme of themed, or fallback when the theme has none.
     */
    public static int getAccentColor(Context themed, int fallback) {
        // Looks up the app's own colorAccent attribute, not the platform one.
        TypedArray a = themed.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        int color = a.getColor(0, fallback);
        a.recycle();

        return color;
    }
}
