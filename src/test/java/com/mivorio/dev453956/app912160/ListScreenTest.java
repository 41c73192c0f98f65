/*
 * Tests the episode list screen from a cold start each time, against the saved playlist file in
 * the app's files directory. saves() counts local PLAYLIST_SAVED broadcasts, so startAndWait and
 * stop can block until the playlist manager has written the file, and readStatus reports the
 * manager's state. Between starts, tests rewrite the saved file with an aged timestamp, an edited
 * title, unreadable text or a named pipe, then check which list the next start shows. endProcess
 * ends every Host after each test so no screen or manager outlives it.
 */
package com.mivorio.dev453956.app912160;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The episode list's jobs, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	private static final String FILE = "Podcast35571_playlist.json";
	/**
	 * Shared prefix of the manager's action and broadcast names; "broadcast." is 10 characters
	 * long, so substring(PREFIX.length() + 10) leaves a bare name such as ERROR.
	 */
	private static final String PREFIX = "com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.";
	/**
	 * The built-in episodes in screen order; the row at position 3 is saved with the source LIVE.
	 */
	private static final List<String> ARRAY_TITLES = Arrays.asList("Episode 3: Listening back",
			"Episode 2: Out in the field", "Episode 1: Getting started", "Live radio", "Welcome");
	private static final String SHARE_TEXT = "Listening to Episode 3: Listening back http://example.com/podcast/episode-3.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same file that EpisodeScreenTest writes through openFileOutput.
	 */
	private final File saved = app.getFileStreamPath(FILE);

	/** The process ends: no screen or playlist manager of this test hears or sends the next one's broadcasts. */
	@After
	public void endProcess() {
		assertTrue(Host.endAll());
	}

	private PlaylistStatus status() {
		return Podcast35571_PlaylistManager.readStatus(app);
	}

	/** The titles of the rows on screen, after a layout pass. */
	private static List<String> titles(Activity screen) {
		// Lays out the whole window at 1080 by 2400 so all five rows are attached; the loop only
		// sees rows that are laid out, so a smaller window could return fewer titles.
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 2400);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private static View row(Activity screen, int position) {
		titles(screen);
		// Fails with a NullPointerException when the position has no bound row.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** Counts the PLAYLIST_SAVED broadcasts from now on. */
	private AtomicInteger saves() {
		// Each call registers a new receiver whose count starts at zero, so it counts only saves
		// after this call.
		AtomicInteger saves = new AtomicInteger();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				saves.incrementAndGet();
			}
		}, new IntentFilter(PREFIX + "broadcast.PLAYLIST_SAVED") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
		return saves;
	}

	/**
	 * Starts the app and waits until its list is shown and its start's save has been told, so that
	 * no broadcast of that save is left for stop to take as its own.
	 */
	private Host startAndWait(List<String> expected) {
		// The counter is registered before start so the save made during start is not missed.
		AtomicInteger saves = saves();
		Host host = Host.start();
		// The list must match, at least one save must have been broadcast, and the status must
		// read SAVED, all within 10 seconds.
		assertTrue("list " + expected, host.pumpUntil(() -> expected.equals(titles(host.current()))
				&& saves.get() > 0 && status() == PlaylistStatus.SAVED, 10000));
		return host;
	}

	/** Ends the app once the list it saves on stop is written. */
	private void stop(Host host) {
		// A fresh counter, so only the save that follows finishAll counts.
		AtomicInteger saves = saves();
		host.finishAll();
		assertTrue(host.pumpUntil(() -> saves.get() > 0, 10000));
	}

	private String read() throws Exception {
		return new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
	}

	private void write(String text) throws Exception {
		Files.write(saved.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String aged(String json, long ageMs) throws Exception {
		JSONObject o = new JSONObject(json);
		// Only the timestamp changes; ageMs of 10 hours is kept on the next start, while 25 hours
		// makes the app replace the list.
		o.put("timestamp", System.currentTimeMillis() - ageMs);
		return o.toString();
	}

	private static MenuItem optionsItem(Activity screen, int id) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/**
	 * Unlike the other helpers, this ignores whether the item was handled.
	 */
	private static void select(Activity screen, int id) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	/** Long-presses a row and returns the row menu's dialog. */
	private static AlertDialog longPress(Host host, int position) {
		assertTrue(row(host.current(), position).performLongClick());
		host.pump();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	private static List<String> entries(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each entry is its adapter item's text, that is, the label shown in the dialog.
			entries.add(adapter.getItem(i).toString());
		}
		return entries;
	}

	private String sharedText(Host host) {
		host.pump();
		// getNextStartedActivity takes the intent off the queue, so a second call sees the next
		// share.
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void firstStartShowsTheArrayEpisodesAndSavesThem() throws Exception {
		// No saved file exists yet, so the list comes from the built-in episodes and the first
		// save writes all five with a timestamp less than a minute old.
		assertFalse(saved.exists());
		Host host = startAndWait(ARRAY_TITLES);
		View first = row(host.current(), 0);
		assertEquals("A look back at the first season.", ((TextView) first.findViewById(R.id.row_detail)).getText().toString());
		JSONObject json = new JSONObject(read());
		assertEquals(5, json.getJSONArray("items").length());
		assertEquals("LIVE", json.getJSONArray("items").getJSONObject(3).getString("source"));
		assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < 60000);
	}

	@Test
	public void nextStartLoadsTheSavedListUnlessOldOrUnreadable() throws Exception {
		// Each stop waits for the save on exit, so the next write is not overwritten by that save.
		stop(startAndWait(ARRAY_TITLES));
		String own = read().replace("Episode 2: Out in the field", "Saved by this run");
		List<String> ownTitles = new ArrayList<>(ARRAY_TITLES);
		ownTitles.set(1, "Saved by this run");

		write(aged(own, 10 * 3600000L));
		stop(startAndWait(ownTitles));

		write(aged(own, 25 * 3600000L));
		stop(startAndWait(ARRAY_TITLES));
		// The list saved when the app stops replaces the stale file with the built-in titles.
		assertTrue(read().contains("Episode 2: Out in the field"));

		// Unreadable JSON falls back to the built-in list, as does a deleted file.
		write("{ not a playlist");
		stop(startAndWait(ARRAY_TITLES));

		assertTrue(saved.delete());
		startAndWait(ARRAY_TITLES);
	}

	@Test
	public void refreshExpandsAgainWhileTheItemSpins() throws Exception {
		stop(startAndWait(ARRAY_TITLES));
		List<String> ownTitles = new ArrayList<>(ARRAY_TITLES);
		ownTitles.set(0, "Saved by this run");
		write(read().replace(ARRAY_TITLES.get(0), "Saved by this run"));
		Host host = startAndWait(ownTitles);

		select(host.current(), R.id.refresh);
		// The refresh item's action view stays expanded while loading and collapses once the
		// built-in list replaces the edited one.
		assertTrue(optionsItem(host.current(), R.id.refresh).isActionViewExpanded());
		assertTrue(host.pumpUntil(() -> ARRAY_TITLES.equals(titles(host.current())), 10000));
		assertFalse(optionsItem(host.current(), R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void cancelStopsARunningLoad() throws Exception {
		// A pipe in place of the saved list holds the load open until the test writes to it.
		saved.getParentFile().mkdirs();
		// Needs the mkfifo tool on the machine running the test; reading a named pipe blocks until
		// a writer opens it, which holds the load in LOADING.
		assertEquals(0, new ProcessBuilder("mkfifo", saved.getAbsolutePath()).start().waitFor());
		List<String> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(PREFIX.length() + 10));
			}
		}, filter);
		Host host = Host.start();
		assertTrue(host.pumpUntil(() -> status() == PlaylistStatus.LOADING, 5000));

		// CANCEL is sent while the read is blocked; the write that follows lets the reader finish,
		// and only ERROR may be broadcast, the status must be CANCELLED_LOADING and no rows may
		// show.
		app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Podcast35571_PlaylistManager.class));
		host.pump();
		try (FileOutputStream out = new FileOutputStream(saved)) {
			out.write(aged(new JSONObject().put("items", new org.json.JSONArray()).toString(), 0).getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(host.pumpUntil(() -> status() == PlaylistStatus.CANCELLED_LOADING && !broadcasts.isEmpty(), 10000));
		assertEquals(Arrays.asList("ERROR"), broadcasts);
		assertEquals(0, titles(host.current()).size());
	}

	@Test
	public void tappingARowOpensThatEpisode() {
		Host host = startAndWait(ARRAY_TITLES);
		row(host.current(), 1).performClick();
		Activity episode = host.follow();
		assertTrue(episode instanceof Podcast35571_Episode);
		// The extra carries the tapped position, and the opened screen shows that episode's title.
		assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
		assertEquals("Episode 2: Out in the field", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void longPressOffersWhatTheEpisodeAllows() {
		Host host = startAndWait(ARRAY_TITLES);
		List<String> remote = entries(longPress(host, 0));
		// A remote episode offers downloading, streaming and sharing but no plain Play.
		assertTrue(remote.toString(), remote.containsAll(Arrays.asList("Download and play", "Download", "Stream", "Share")));
		assertFalse(remote.contains("Play"));

		List<String> live = entries(longPress(host, 3));
		// The live row offers Play but nothing to download, stream or delete.
		assertTrue(live.toString(), live.contains("Play"));
		assertFalse(live.contains("Download"));
		assertFalse(live.contains("Stream"));
		assertFalse(live.contains("Delete download"));
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		Host host = startAndWait(ARRAY_TITLES);
		select(host.current(), R.id.share);
		// With nothing played yet, the toolbar's share sends the same text as sharing row 0 from
		// its long-press menu.
		assertEquals(SHARE_TEXT, sharedText(host));

		AlertDialog menu = longPress(host, 0);
		shadowOf(menu).clickOnItem(entries(menu).indexOf("Share"));
		assertEquals(SHARE_TEXT, sharedText(host));
	}
}
