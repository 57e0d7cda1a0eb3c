package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // Inflate the preference screen and swap it into the preference manager
        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c);
        android.support.v7.preference.d manager = this.a_4;
        int i;
        // i is 1 only when a different screen was installed, and only then is the refresh below
        // triggered.
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            i = 1;
        } else {
            i = 0;
        }

        if (i != 0 && screen != null) {
            b = true;
            // Message 1 is posted only if none is queued, so repeated calls post it once.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The same key is read by PodcastPreferences.getPlayMode.
        playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is registered only between onResume and onPause, and this removes it.
        SharedPreferences sp = android.support.v7.preference.d.a(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This resyncs with the current value, because changes made while paused reach no
        // listener. It relies on a() having set playModePreference.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sp = android.support.v7.preference.d.a(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys without a ListPreference here are ignored, since instanceof is also false for null.
        Preference pref = a(key);

        if (pref instanceof ListPreference) {
            // Set summary to be the user-description for the selected value
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
