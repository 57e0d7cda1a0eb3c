/*
 * Preference screen built from an XML resource that keeps each list preference's summary showing
 * the label of its selected entry. The summary is refreshed from the stored value on resume, and a
 * SharedPreferences listener updates it on each change. The listener is registered in onResume and
 * removed in onPause, so changes are tracked only while the fragment is in the foreground.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The key must match what PodcastPreferences.getPlayMode reads, and the cast requires the
        // XML to declare it as a ListPreference.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            // Pairs with the registration in onResume, so a paused fragment gets no callbacks.
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This resyncs with the current value, because changes made while paused reach no
        // listener. It relies on onCreatePreferences having set playModePreference.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null, which fails instanceof, so they are ignored.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            // Set summary to be the user-description for the selected value
            ListPreference listPref = (ListPreference) pref;
            // getEntry is the label for the stored value, not the value itself.
            pref.setSummary(listPref.getEntry());
        }
    }
}
