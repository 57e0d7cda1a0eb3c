/*
 * Shows one list row per playlist screen and opens the matching screen when a row is tapped.
 * SCREENS and TITLES are parallel: row i is labelled from TITLES[i] and starts SCREENS[i]. The two
 * arrays must therefore keep the same length and order.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: the parent of every playlist screen (R.array.activity_000_classes), listing
 * them by title and opening the one tapped.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * To add a screen, add its class here and its title at the same index in TITLES.
     */
    static final Class<?>[] SCREENS = {Audio238558.class, Audio238559.class, Audio238560.class, Audio238561.class,
            Audio238563.class, Audio238565.class, Audio238567.class, Audio238568.class, Audio238570.class,
            Audio238573.class};
    static final int[] TITLES = {R.string.Audio238558_activity_title, R.string.Audio238559_activity_title,
            R.string.Audio238560_activity_title, R.string.Audio238561_activity_title, R.string.Audio238563_activity_title,
            R.string.Audio238565_activity_title, R.string.Audio238567_activity_title, R.string.Audio238568_activity_title,
            R.string.Audio238570_activity_title, R.string.Audio238573_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Titles are turned into strings once, in TITLES order, so each row position equals an
        // array index.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the tapped row's index into titles and so into SCREENS; for example,
                // tapping the third row (position 2) starts Audio238560.
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
    }
}
