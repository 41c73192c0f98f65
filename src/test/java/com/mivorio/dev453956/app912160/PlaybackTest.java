/*
 * Drives the app's podcast playback through its screens under Robolectric and checks the audio
 * service's state, track index and position against what the list rows and the episode screen
 * show. Before each test, freshProcess clears static singletons so no earlier test leaks in. Then
 * start() launches the app through Host and waits until the service holds a five-item list and the
 * list screen has an adapter. The helpers press rows, dialog entries, buttons and toolbar items,
 * and pump Host after each one so queued work and broadcasts run before any assertion. Time moves
 * only through host.advance, so positions and track ends follow the 60000 ms length the shadow
 * player reports.
 */
package com.mivorio.dev453956.app912160;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Playback, each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The Robolectric application, used as the context for playlists, saved files and play
	 * intents.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start() or directly by a test before any helper runs; every helper reads the current
	 * screen through it.
	 */
	private Host host;
	private AudioService audio;

	@Before
	public void freshProcess() throws Exception {
		// A new process: no receivers or lists left from an earlier test in this JVM.
		for (Class<?> cls : new Class<?>[] {LocalBroadcastManager.class, AudioCacheService.class}) {
			// Each class's static field is set to null by reflection. LocalBroadcastManager loses
			// its singleton, so receivers from an earlier test are gone, and AudioCacheService
			// loses cacheMaps. If a field name is absent, getDeclaredField throws and setup fails.
			Field field = cls.getDeclaredField(cls == LocalBroadcastManager.class ? "mInstance" : "cacheMaps");
			field.setAccessible(true);
			field.set(null, null);
		}
		// The current playlist is held statically as well, so it is cleared here rather than left
		// from the previous test.
		Podcast35571_PlaylistManager.setCurrentPlaylist(null);
		// Reports external storage as mounted, so code that checks the storage state finds it
		// usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device's media framework: every source is a 60 s episode, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
	}

	/** The process ends: no screen or playlist manager of this test hears or sends the next one's broadcasts. */
	@After
	public void endProcess() {
		// A false result from endAll fails the test after its body has already passed.
		assertTrue(Host.endAll());
	}

	/**
	 * The wait condition calls rows(), which also lays out the list screen, so the adapter check
	 * sees a measured RecyclerView.
	 */
	private void start() {
		host = Host.start();
		audio = host.service(AudioService.class);
		assertTrue(host.pumpUntil(() -> audio.getPlaylist() != null && audio.getPlaylist().size() == 5
				&& rows(host.current()).getAdapter() != null, 10000));
	}

	/**
	 * Measures and lays out the whole decor view at 1080x2400 before the lookup. Without a layout
	 * pass, RecyclerView binds no view holders, and findViewHolderForAdapterPosition in the
	 * callers would return null.
	 */
	private static RecyclerView rows(Activity screen) {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 2400);
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private String rowStatus(int position) {
		// Pumps first so that pending broadcasts update the row before its status text is read.
		host.pump();
		View row = rows(host.current()).findViewHolderForAdapterPosition(position).itemView;
		return ((TextView) row.findViewById(R.id.row_status)).getText().toString();
	}

	/** Long-presses a row and picks the entry of its menu. */
	private void rowMenu(int position, String entry) {
		View row = rows(host.current()).findViewHolderForAdapterPosition(position).itemView;
		assertTrue(row.performLongClick());
		host.pump();
		// The long press is expected to open an AlertDialog. Its entries are matched by the exact
		// toString of each adapter item, and if none matches, an AssertionError naming the entry
		// is thrown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(entry)) {
				shadowOf(dialog).clickOnItem(i);
				host.pump();
				return;
			}
		}
		throw new AssertionError("no " + entry);
	}

	private void click(int id) {
		// performClick returns true only when a click listener ran, so the assertion also proves
		// that the view handles clicks.
		assertTrue(host.current().findViewById(id).performClick());
		host.pump();
	}

	private void select(int id) {
		// performIdentifierAction returns true when the toolbar menu handled the item.
		assertTrue(((Toolbar) host.current().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
		host.pump();
	}

	private MenuItem menuItem(int id) {
		return ((Toolbar) host.current().findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private Activity openRow(int position) {
		rows(host.current()).findViewHolderForAdapterPosition(position).itemView.performClick();
		// host.follow() hands back the screen that the row click started.
		return host.follow();
	}

	/** A drag of the episode screen's seek bar towards ms; returns where it ends. */
	private int drag(Activity episode, int ms) {
		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		// setProgress alone reports a non-user change, so the listener is then called again with
		// fromUser true, as a finger drag would call it.
		bar.setProgress(ms);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
		host.pump();
		// The progress is read after pumping, so the result is wherever the screen left the bar,
		// which may differ from ms.
		return bar.getProgress();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void playFromTheListAndFromTheEpisodeScreen() {
		start();
		// Streaming row 0 and then playing row 4 from its episode screen must switch the service
		// to index 4 and swap the play button for pause.
		rowMenu(0, "Stream");
		assertTrue(audio.isPlaying());
		assertTrue(audio.isStreaming());
		assertEquals(0, audio.trackIndex);
		assertEquals("Streaming", rowStatus(0));

		rows(host.current()).findViewHolderForAdapterPosition(4).itemView.performClick();
		Activity episode = host.follow();
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(4, audio.trackIndex);
		assertEquals("Welcome", audio.getCurrentItem().title);
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void pauseResumeStopPreviousAndNext() {
		start();
		rowMenu(0, "Stream");
		// After 3000 ms of playback, pausing must freeze the position across another 3000 ms.
		host.advance(3000);
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals("Paused", rowStatus(0));
		int at = audio.getPosition();
		host.advance(3000);
		assertEquals(at, audio.getPosition());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(0, audio.trackIndex);

		// next and prev move trackIndex by one, and the "Streaming" label moves with it from row 0
		// to row 1.
		click(R.id.next);
		assertEquals(1, audio.trackIndex);
		assertTrue(audio.isPlaying());
		assertEquals("Episode 2: Out in the field", audio.getCurrentItem().title);
		assertEquals("Stopped", rowStatus(0));
		assertEquals("Streaming", rowStatus(1));
		click(R.id.prev);
		assertEquals(0, audio.trackIndex);

		// Stop is checked both from the button and from the toolbar item.
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertEquals("Stopped", rowStatus(0));
		click(R.id.play);
		assertTrue(audio.isPlaying());
		select(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

		// Another list plays: next moves only this list's own index.
		Playlist.Builder other = new Playlist.Builder(app);
		other.activityClass = "other.Screen";
		other.items = new java.util.ArrayList<>(audio.getPlaylist().items);
		Playlist otherList = other.build();
		audio.setPlaylist(otherList);
		// The list screen's own playlist is read from its adapter. After the service is given
		// otherList, next moves own from 0 to 1, leaves otherList at 0, and does not start
		// playback.
		Playlist own = ((PlaylistAdapter) rows(host.current()).getAdapter()).playlist;
		click(R.id.next);
		assertEquals(1, own.getCurrentIndex());
		assertEquals(0, otherList.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void episodeSeekBarSeeksStoresAndBlinks() {
		start();
		rowMenu(0, "Stream");
		Activity episode = openRow(0);
		// A drag on the episode that is playing seeks the service itself, so its position becomes
		// 30000.
		drag(episode, 30000);
		assertEquals(30000, audio.getPosition());
		// The displayed time is read after 2000 ms and again after 1000 ms more, so it must
		// advance by one second between the reads.
		host.advance(2000);
		assertEquals("0:31", text(episode, R.id.time_current));
		host.advance(1000);
		assertEquals("0:32", text(episode, R.id.time_current));

		// Another episode: the drag only stores where its next play starts.
		host.back();
		episode = openRow(1);
		// Row 1 is not the current track, so the drag only stores a position. trackIndex stays 0
		// until play, and then the playback position matches the stored one within 100 ms.
		int stored = drag(episode, 20000);
		assertTrue(stored > 0);
		assertEquals(0, audio.trackIndex);
		click(R.id.play);
		assertEquals(1, audio.trackIndex);
		assertEquals(stored, audio.getPosition(), 100);

		// While paused, the current-time view turns invisible and visible again every 500 ms, and
		// it stays visible once play resumes.
		click(R.id.pause);
		View time = episode.findViewById(R.id.time_current);
		host.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void rewindFromTheRowMenuAndTheEpisodeMenu() {
		start();
		// Rewind must bring the position back to 0 within 100 ms, both from the row menu after
		// 5000 ms and from the episode screen's menu after a drag to 40000, where the time label
		// must also read "0:00".
		rowMenu(0, "Stream");
		host.advance(5000);
		rowMenu(0, "Rewind");
		assertEquals(0, audio.getPosition(), 100);

		Activity episode = openRow(0);
		drag(episode, 40000);
		select(R.id.rewind);
		assertEquals(0, audio.getPosition(), 100);
		assertEquals("0:00", text(episode, R.id.time_current));
	}

	@Test
	public void repeatModeAppliesAtTheEndOfATrack() {
		start();
		select(R.id.repeat_mode_all);
		rowMenu(4, "Play");
		assertTrue(audio.isPlaying());
		// Each episode lasts 60000 ms, so advancing 61000 passes exactly one track end. Repeat-all
		// from row 4 wraps to index 0, single stays at 0, and off moves from 0 to 1.
		host.advance(61000);
		assertEquals(0, audio.trackIndex);
		assertTrue(audio.isPlaying());

		select(R.id.repeat_mode_single);
		host.advance(61000);
		assertEquals(0, audio.trackIndex);
		assertTrue(audio.isPlaying());

		select(R.id.repeat_mode_off);
		host.advance(61000);
		assertEquals(1, audio.trackIndex);
		// The episode heard to its end starts again from its beginning.
		rowMenu(0, "Stream");
		host.advance(1000);
		assertEquals(0, audio.trackIndex);
		assertTrue(audio.isPlaying());
		// With repeat off, the last row ends stopped at index 4. After the repeat indicator sets
		// ONE_TRACK, the same row keeps playing.
		rowMenu(4, "Play");
		host.advance(61000);
		assertEquals(4, audio.trackIndex);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeat);
		rowMenu(4, "Play");
		host.advance(61000);
		assertEquals(4, audio.trackIndex);
		assertTrue(audio.isPlaying());
	}

	@Test
	public void aPlayWaitingForItsListStartsOnceTheListIsRebuilt() throws Exception {
		// A pipe in place of the saved list holds the screen's load until the test writes to it.
		File saved = app.getFileStreamPath("Podcast35571_playlist.json");
		// mkfifo must exit with 0. A FIFO blocks a reader until a writer opens it, which is what
		// holds the screen's load.
		saved.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mkfifo", saved.getAbsolutePath()).start().waitFor());
		host = Host.start();
		audio = host.service(AudioService.class);
		// A play request, as a finished download-and-play sends it, finds the player with no list: it waits.
		Podcast35571.createPlayIntent(app, null, 4, "Welcome", RequestCodes.next()).send();
		host.pump();
		assertFalse(audio.isPlaying());
		// The screen's load finds the list unreadable and has it built again; the player's load finds it empty.
		try (OutputStream out = new FileOutputStream(saved)) {
			out.write("{ not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		// The pipe is removed after its single write, and a regular file with an empty item list
		// takes its place for the player's later read.
		assertTrue(saved.delete());
		Files.write(saved.toPath(), ("{\"timestamp\": " + System.currentTimeMillis() + ", \"items\": []}").getBytes(StandardCharsets.UTF_8));
		// The waiting request then plays index 4 from the rebuilt five-item list.
		assertTrue(host.pumpUntil(() -> audio.isPlaying(), 10000));
		assertEquals(4, audio.trackIndex);
		assertEquals(5, audio.getPlaylist().size());
	}

	@Test
	public void goToTheCurrentTrack() {
		start();
		rowMenu(1, "Stream");
		assertTrue(menuItem(R.id.goto_current_track).isVisible());
		select(R.id.goto_current_track);
		Activity episode = host.follow();
		assertEquals("Episode 2: Out in the field", text(episode, R.id.title_text));

		host.back();
		episode = openRow(3);
		assertEquals("Live radio", text(episode, R.id.title_text));
		select(R.id.goto_current_track);
		assertEquals("Episode 2: Out in the field", text(episode, R.id.title_text));
	}

	private void downloadAndPlay(boolean serviceLosesItsList) throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system pick a free port. The handler blocks on release for up to 20
		// seconds and then answers with 4096 zero bytes as audio/mpeg, so the download stays in
		// flight while the test acts.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ep.mp3", exchange -> {
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] body = new byte[4096];
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ep.mp3";
			// The saved list has a single REMOTE item that points at this server, so start waits
			// for a size of one instead of five.
			String json = "{\"id\":\"com.mivorio.dev453956.app912160.Podcast35571_Episode\",\"timestamp\":"
					+ System.currentTimeMillis() + ",\"items\":[{\"uri\":\"" + url + "\",\"title\":\"Served\",\"source\":\"REMOTE\"}]}";
			Files.write(app.getFileStreamPath("Podcast35571_playlist.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
			host = Host.start();
			audio = host.service(AudioService.class);
			assertTrue(host.pumpUntil(() -> audio.getPlaylist() != null && audio.getPlaylist().size() == 1
					&& rows(host.current()).getAdapter() != null, 10000));
			rowMenu(0, "Download and play");
			if (serviceLosesItsList) {
				// Clearing the service's list mid-download makes the finished download find no
				// list. The second test then expects the list reloaded under the saved id.
				audio.setPlaylist(null);
			}
			release.countDown();
			assertTrue(host.pumpUntil(() -> audio.isPlaying(), 20000));
			// Playing without streaming shows that the downloaded file, not the URL, is playing.
			assertFalse(audio.isStreaming());
			assertEquals("Served", audio.getCurrentItem().title);
			assertEquals("Playing", rowStatus(0));
		} finally {
			// The server is stopped in finally, so a failed assertion does not leave its port
			// bound.
			server.stop(0);
		}
	}

	@Test
	public void downloadAndPlayStartsWhenTheDownloadEnds() throws Exception {
		downloadAndPlay(false);
	}

	@Test
	public void downloadAndPlayLoadsTheListWhenTheServiceHasNone() throws Exception {
		downloadAndPlay(true);
		assertEquals("com.mivorio.dev453956.app912160.Podcast35571_Episode", audio.getPlaylist().id);
	}

	@Test
	public void aFailedStreamIsReportedOnBothScreens() {
		// Preparing this URL makes the shadow player throw. Row 0 streams it, so the service ends
		// Stopped with "Unable to play" in the list's track title. On the episode screen, play
		// shows "Download failed" and the play button stays visible.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/podcast/episode-3.mp3"),
				new IOException("HTTP 404"));
		start();
		rowMenu(0, "Stream");
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertEquals("Unable to play Episode 3: Listening back", text(host.current(), R.id.track_title));

		Activity episode = openRow(0);
		click(R.id.play);
		assertEquals("Download failed", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}
}
