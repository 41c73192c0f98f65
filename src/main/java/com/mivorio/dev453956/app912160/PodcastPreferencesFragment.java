package com.mivorio.dev453956.app912160;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each ListPreference summary showing its current entry. The listener is registered only
 * between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	@Override
	public final void a() {
		if (a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
        PreferenceScreen screen = a_4.a(d_3, b());
        // Swap in the inflated screen and schedule binding when it changed
        android.support.v7.preference.d preferenceManager = a_4;
        boolean changed;
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            changed = true;
        } else {
            changed = false;
        }
        // Binding is scheduled only when the screen changed. Message 1 is posted only if none is
        // pending, so repeated calls queue just one.
        if (changed && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Same key that PodcastPreferences.getPlayMode reads. The cast fails if that preference is
        // not a ListPreference.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on resume because changes made while paused are not delivered to the listener.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Preferences that are not ListPreferences keep their summary unchanged.
		Preference preference = a(key);
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			preference.a(listPref.f());
		}
	}
}
