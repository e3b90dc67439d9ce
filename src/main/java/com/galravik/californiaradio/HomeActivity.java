/*
 * Builds its list view in code from the title array and, on a tap, starts the activity whose class
 * name sits at the same position in the class array, so the two arrays must stay in step.
 */
package com.galravik.californiaradio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the station screens by title and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // Giving the list an id lets the framework save and restore its scroll position when the
        // activity is recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_station_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName uses this app's package, so each name must be an activity the app declares
        // or startActivity throws.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_station_classes)[position]));
    }
}
