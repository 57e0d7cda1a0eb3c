/*
 * Screen that hosts PodcastPreferencesFragment and uses the layout's toolbar as an action bar
 * whose up arrow closes the screen. AdHelper.stop runs each time the screen stops. The static
 * getPlayMode reads back the play mode that the fragment's list preference stores under
 * "DEFAULT_PLAY_MODE".
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity to handle preferences
 */
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace() drops any fragment already in the container, so a recreated activity shows one
        // instance.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // With no toolbar in the layout, getSupportActionBar may return null, which the check
        // below handles.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.stop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The item still goes on to super after finish().
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns STREAM when no preferences or no stored value exist; a stored string that names no
     * PlayerType constant makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;

        SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            playerType = PlayerType.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return playerType;
    }
}
