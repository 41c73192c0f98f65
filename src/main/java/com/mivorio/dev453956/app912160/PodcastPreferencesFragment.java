/*
 * Preference screen that keeps the summary of each list preference equal to its selected entry,
 * refreshing it on resume and on every change while it is in the foreground.
 */
package com.mivorio.dev453956.app912160;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
        // The cast assumes the resource declares DEFAULT_PLAY_MODE as a list preference.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			// Unregistered on pause to match the registration in onResume, so changes are only
			// tracked while the fragment is resumed.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// getEntry returns null when the stored value matches no entry, so toString needs the
		// value to be one of the list's values.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not shown on this screen give null and fail the instanceof test, so only list
		// preferences here are updated.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			preference.setSummary(listPref.getEntry());
		}
	}
}
