/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up button, plus a
 * static reader for the default play mode stored in the default shared preferences.
 */
package com.mivorio.dev453956.app912160;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Falls back to STREAM when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlayMode name.
	 */
	public static PlayMode getPlayMode(Context context) {
		PlayMode result = PlayMode.STREAM;
		SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			result = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// The fragment is added with replace on every onCreate, so each new activity instance gets
		// a fresh one in the content container.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar !=  null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up closes the activity, returning to whatever screen opened it.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Called after super.onStop, once the activity is no longer visible.
		AdLoader.onActivityStop(this);
	}
}
