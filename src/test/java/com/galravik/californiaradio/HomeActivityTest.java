/*
 * Checks HomeActivity's list against two resource arrays. There must be one row per title, in
 * order, and a tap on row i must start the activity whose class name is entry i of
 * home_station_classes.
 */
package com.galravik.californiaradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheStationsAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String[] titles = home.getResources().getStringArray(R.array.home_station_titles);
        String[] classes = home.getResources().getStringArray(R.array.home_station_classes);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // The arrays must pair up one to one, or the index loop would compare a title with the
        // wrong class.
        assertEquals(titles.length, classes.length);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // Pops the oldest started activity, so each click is checked against its own intent.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }
}
