/*
 * Shared base for the app's screens: subclasses supply the layout, titles, toolbar colors and
 * parent list through abstract hooks, and the base wires them into the activity lifecycle.
 * ParentChecker and the Up button both go through parentIntent, so they agree on which parent is
 * chosen. Up restarts that parent with CLEAR_TOP and finishes the current screen. Without a parent
 * that resolves, the framework's default handling applies.
 */
package com.galravik.californiaradio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen. onCreate lays out the screen through the setContentView()
 * hook, so a station finds its views right after super.onCreate. The action bar shows Up when a
 * parent screen from getParentClassNamesArray() can be started, and Up goes back to it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen of an activity can be started.
     */
    public static class ParentChecker {

        /**
         * True when a class named in activity.getParentClassNamesArray() resolves to an activity
         * of this app. The flavor names the look of the screens; every flavor navigates alike.
         */
        public boolean isReachable(AndromoActivity activity, String flavor) {
            // Uses the same lookup as Up, so true means Up will start that very screen.
            return parentIntent(activity) != null;
        }
    }

    /**
     * The intent that starts the first parent screen that resolves, or null when none does.
     */
    private static Intent parentIntent(AndromoActivity activity) {
        // May be null. Each name must be a full class name in this app's package, since
        // setClassName(Context, String) takes the package from activity.
        String[] classNames = activity.getParentClassNamesArray();

        if (classNames != null) {
            for (String className : classNames) {
                Intent intent = new Intent().setClassName(activity, className);

                // resolveActivity gives null when no manifest entry matches, so an undeclared name
                // is skipped. For {A, B} with only B declared, B's intent is returned.
                if (intent.resolveActivity(activity.getPackageManager()) != null)
                    return intent;
            }
        }

        // Reached when the array is null or empty, or when no name resolves.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The support delegate must be set up by super.onCreate before any layout or action bar
        // call.
        super.onCreate(savedInstanceState);

        // Runs before the action bar is read, so whatever the station sets up while laying out is
        // already in place.
        setContentView();

        ActionBar actionBar = getSupportActionBar();

        // The action bar is null under a theme without one, and Up is then simply not offered.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /**
     * Lays out the screen; called from onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        // Sets the activity title, which the action bar displays.
        setTitle(resId);
    }

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar background and text colors once they are known; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names of the screens Up may return to, in order of preference.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * A station loads its ad here after calling super; the base has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu a station has inflated with inflater.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Only menu reaches the framework call, and its result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the item id of the Up button.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = parentIntent(this);

            if (intent != null) {
                // CLEAR_TOP reuses a parent already on the back stack and removes the screens
                // above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing this screen as well keeps it off the stack when the parent was not
                // already there.
                finish();

                return true;
            }
        }

        // Any other item, and Up with no parent found, gets the default handling.
        return super.onOptionsItemSelected(item);
    }
}
