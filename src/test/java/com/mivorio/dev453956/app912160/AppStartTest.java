/*
 * Checks the app's first moments through Host. It checks the launcher screen and its title, a
 * round trip through the preferences screen that switches the play mode, and that Glide picks up
 * the app's module settings.
 */
package com.mivorio.dev453956.app912160;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/** The process ends: no screen or playlist manager of this test hears or sends the next one's broadcasts. */
	@After
	public void endProcess() {
		// Fails the test when a playlist manager is still running 10 s after the screens close.
		assertTrue(Host.endAll());
	}

	@Test
	public void startsOnTheEpisodeListWithItsTitle() {
		Activity screen = Host.start().current();
		assertTrue(screen instanceof Podcast35571);
		assertEquals(screen.getString(R.string.Podcast35571_activity_title),
				((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
		// The app's PendingIntents carry flags 0, which Android 12 and later refuse from a target of 31 or more.
		assertTrue(screen.getApplicationInfo().targetSdkVersion < 31);
	}

	@Test
	public void preferencesChangeThePlayModeAndGoBackUp() {
		Host host = Host.start();
		shadowOf(host.current()).clickMenuItem(R.id.preferences);
		// The menu tap only queues the start; follow() launches the preferences screen.
		PodcastPreferences preferences = (PodcastPreferences) host.follow();
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(preferences));
		// The list preference shows its chosen entry as its summary.
		assertEquals(playMode.getEntry().toString(), playMode.getSummary().toString());

		// Assumes exactly two values: if STREAM is at index 0 the other is 1, and the reverse.
		int other = 1 - playMode.findIndexOfValue(PlayMode.STREAM.name());
		playMode.setValue(playMode.getEntryValues()[other].toString());
		assertEquals(playMode.getEntries()[other].toString(), playMode.getSummary().toString());
		// After setValue, the stored setting and the value read back through PodcastPreferences
		// agree.
		assertEquals(PlayMode.valueOf(playMode.getEntryValues()[other].toString()), PodcastPreferences.getPlayMode(preferences));

		shadowOf(preferences).clickMenuItem(android.R.id.home);
		assertTrue(preferences.isFinishing());
		// Home finishes the screen; back() then destroys it and resumes the list below.
		assertTrue(host.back() instanceof Podcast35571);
	}

	@Test
	public void glideReadsTheModuleFromTheManifest() {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Read by reflection from Glide's private field.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
	}
}
