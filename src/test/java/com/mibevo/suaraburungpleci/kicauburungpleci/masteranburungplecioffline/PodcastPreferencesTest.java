/*
 * Opens PodcastPreferences and checks that the play-mode preference defaults to STREAM, lists the
 * PlayerType names in enum order, and shows its chosen entry as its summary. Before the screen
 * ever opens, getPlayMode already returns STREAM.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeChoiceIsStoredShownAndReadBack() {
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));

        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Builds the PlayerType names in declaration order, which the entry values must match
        // exactly.
        String[] names = new String[PlayerType.values().length];
        for (int i = 0; i < names.length; i++) {
            names[i] = PlayerType.values()[i].name();
        }
        assertArrayEquals(names, playMode.getEntryValues());
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals(playMode.getEntry(), playMode.getSummary());

        // The summary is cleared and the activity paused and resumed; it must show the entry
        // again, so it is restored on resume.
        playMode.setSummary(null);
        controller.pause().resume();
        assertEquals(playMode.getEntry(), playMode.getSummary());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));
    }
}
