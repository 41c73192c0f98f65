/*
 * Drives the episode screen end to end under Robolectric: each test writes a saved three-episode
 * playlist, starts the app through Host, taps a row of the list and checks the screen that opens.
 * A local HttpServer on a free port serves fake audio, and requests for /held.mp3 block on a latch
 * so tests can see queued or downloading states before they release it. setUp clears the static
 * cacheMaps of AudioCacheService and fakes a mounted card, a Wi-Fi link and a one-minute length
 * for every media source. tearDown releases the latch, stops the server and ends every Host before
 * destroying the services the test looked up. The helpers pump the host after each action so that
 * assertions see a settled screen.
 */
package com.mivorio.dev453956.app912160;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The episode screen, each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	/**
	 * Prefix of the AudioService action that trackChangeAndNewIntentMoveTheScreen sends, as in PKG
	 * + ".audio.action.NEXT".
	 */
	private static final String PKG = "com.mivorio.dev453956.app912160";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down once to let held responses go on; tearDown counts it down too, so no server
	 * thread stays blocked after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/** Three days ago, to the second: the first episode's date. */
	private final long published = (System.currentTimeMillis() / 1000 - 3 * 86400) * 1000;
	private HttpServer server;
	private Host host;
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		// Every source reports a 60000 ms duration and no preparation delay, so players prepare at
		// once and seeking to 20000 stays inside the track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		// A mounted card and a connected Wi-Fi network are both set before the app starts, so it
		// finds storage and a connection available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// cacheMaps is static, so it would carry one test's cache into the next; setting it to
		// null by reflection resets it, and a renamed field makes every test fail here with
		// NoSuchFieldException.
		Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
		maps.setAccessible(true);
		maps.set(null, null);
		// /held.mp3 waits for the test before it answers.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same response; only /held.mp3 waits first.
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/held.mp3")) {
				try {
					// The wait gives up after 20 seconds and the response is still sent, so a test
					// that never releases cannot hang the server thread for good.
					release.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
			}
			// A zero-filled 8192-byte body whose exact length is declared in the headers, so the
			// client reads it to the end.
			byte[] body = new byte[8192];
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Release comes first so a handler still waiting on /held.mp3 can finish before stop(0)
		// closes the server.
		release.countDown();
		server.stop(0);
		assertTrue(Host.endAll());
		// host stays null when start was never called, as in dateParserReadsFeedAndIsoDates.
		if (host != null) {
			host.service(AudioCacheService.class).onDestroy();
			audio.onDestroy();
		}
	}

	private String url(String name) {
		// Uses the port the system chose when the server bound to port 0.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private static String rfc822(long millis) {
		// Locale.US keeps day and month names in English whatever the default locale, and Z writes
		// a numeric offset, so the app parses the text back to published exactly.
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(millis));
	}

	/** The app starts with a saved list of three episodes, the first served by the given file. */
	private void start(String first) throws Exception {
		// The first item has an author, subtitle, date and a duration of 5430 seconds, which is 1
		// h 30 min 30 s and shows as "1:30:30"; the second has a free-text date that DateParser
		// rejects; the third is a packaged asset with no date.
		JSONArray items = new JSONArray()
				.put(new JSONObject().put("uri", url(first)).put("title", "Served").put("author", "Ann")
						.put("subtitle", "Live").put("dateText", rfc822(published)).put("duration", 5430).put("source", "REMOTE"))
				.put(new JSONObject().put("uri", url("two.mp3")).put("title", "Second").put("description", "Two")
						.put("dateText", "Spring 2003").put("source", "REMOTE"))
				.put(new JSONObject().put("uri", "Podcast35571/welcome.wav").put("title", "Welcome")
						.put("description", "w").put("source", "ASSET"));
		// The timestamp is now, so the saved list counts as fresh and is loaded instead of
		// replaced.
		JSONObject json = new JSONObject().put("id", "Podcast35571/podcast_playlist_912160_453956_35571")
				.put("name", "Podcast35571/podcast_playlist_912160_453956_35571").put("activityClass", "Podcast35571")
				.put("timestamp", System.currentTimeMillis()).put("items", items);
		try (OutputStream out = app.openFileOutput("Podcast35571_playlist.json", Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		host = Host.start();
		audio = host.service(AudioService.class);
		// Waits up to 10 seconds until row 0 is bound and titled "Served", which proves the saved
		// list was loaded and not the built-in one.
		assertTrue(host.pumpUntil(() -> row(0) != null
				&& "Served".equals(((TextView) row(0).findViewById(R.id.row_title)).getText().toString()), 10000));
	}

	private View row(int position) {
		// Measuring and laying out by hand at 480 by 800 makes the RecyclerView bind its rows;
		// without a layout pass findViewHolderForAdapterPosition returns null, and a null result
		// is what pumpUntil polls on.
		RecyclerView list = (RecyclerView) host.current().findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	/** Taps an episode on the list and returns the episode screen it opens. */
	private Podcast35571_Episode open(int position) {
		assertTrue(row(position).performClick());
		// follow returns the screen the click started.
		Activity episode = host.follow();
		assertTrue(episode instanceof Podcast35571_Episode);
		return (Podcast35571_Episode) episode;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/**
	 * Lists the visible items among four menu entries by resource name in a fixed order, for
	 * example "goto_current_track delete"; it pumps first so the menu reflects the latest state.
	 */
	private String shown(Activity screen) {
		host.pump();
		Menu menu = menu(screen);
		StringBuilder visible = new StringBuilder();
		for (int id : new int[] {R.id.goto_current_track, R.id.download, R.id.cancel_download, R.id.delete}) {
			if (menu.findItem(id).isVisible()) {
				visible.append(app.getResources().getResourceEntryName(id)).append(' ');
			}
		}
		return visible.toString().trim();
	}

	private void select(Activity screen, int id) {
		// performIdentifierAction returns false when no item handles the id, so the assertion
		// catches a missing or unhandled entry.
		assertTrue(menu(screen).performIdentifierAction(id, 0));
		host.pump();
	}

	private void click(Activity screen, int id) {
		assertTrue(screen.findViewById(id).performClick());
		host.pump();
	}

	@Test
	public void showsTheEpisode() throws Exception {
		start("ep.mp3");
		Activity episode = open(0);
		assertEquals("Served", text(episode, R.id.title_text));
		assertEquals("1 of 3", text(episode, R.id.track_text));
		// The date is three days old, so it shows relative to now, and the item has no
		// description, so the placeholder string shows.
		assertEquals("3 days ago", text(episode, R.id.date_text));
		assertEquals(app.getString(R.string.no_description), text(episode, R.id.description_text));
		assertEquals("1:30:30", text(episode, R.id.time_total));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playStreamsInStreamMode() throws Exception {
		start("ep.mp3");
		Activity episode = open(0);
		click(episode, R.id.play);
		assertTrue(audio.isPlaying());
		assertTrue(audio.isStreaming());
		assertEquals(url("ep.mp3"), audio.getCurrentItem().uri);
		assertFalse(host.service(AudioCacheService.class).isInCache(url("ep.mp3")));
		assertEquals(CacheItem.CacheStatus.STREAMING.getLabel(app), text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playDownloadsFirstInDownloadMode() throws Exception {
		// The preference is written before start so the app reads it; the held file keeps the
		// download in QUEUED or DOWNLOADING, and both are accepted since the worker's timing is
		// not fixed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		start("held.mp3");
		Activity episode = open(0);
		click(episode, R.id.play);
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertFalse(audio.isPlaying());
		CacheItem.CacheStatus status = cache.getStatus(url("held.mp3"));
		assertTrue(status.name(), status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
		release.countDown();
		// Once released, playback starts from the cached file, not from the stream.
		assertTrue(host.pumpUntil(() -> audio.isPlaying(), 10000));
		assertFalse(audio.isStreaming());
		assertTrue(cache.isInCache(url("held.mp3")));
		assertEquals(url("held.mp3"), audio.getCurrentItem().uri);
	}

	@Test
	public void menuFollowsTheCacheState() throws Exception {
		start("held.mp3");
		Activity episode = open(0);
		// The menu cycles from download, to cancel_download while the file is held, to delete once
		// it is cached, and back to download after deleting.
		assertEquals("download", shown(episode));
		select(episode, R.id.download);
		assertTrue(host.pumpUntil(() -> shown(episode).equals("cancel_download"), 10000));
		release.countDown();
		assertTrue(host.pumpUntil(() -> shown(episode).equals("delete"), 10000));
		select(episode, R.id.delete);
		assertTrue(host.pumpUntil(() -> shown(episode).equals("download"), 10000));
		assertFalse(host.service(AudioCacheService.class).isInCache(url("held.mp3")));
	}

	@Test
	public void downloadKeepsTheEpisodesOwnPositionWhileAnotherPlays() throws Exception {
		start("ep.mp3");
		AudioCacheService cache = host.service(AudioCacheService.class);
		Activity first = open(0);
		click(first, R.id.play);
		// 20000 lies inside the 60000 ms length set in setUp.
		audio.seekTo(20000);
		first.finish();
		host.back();
		// The second episode was left at 0:07; it is downloaded while the first plays on.
		cache.setProgress(url("two.mp3"), 7000);
		Activity second = open(1);
		select(second, R.id.download);
		// goto_current_track shows because another episode of this list is playing.
		assertTrue(host.pumpUntil(() -> cache.isInCache(url("two.mp3")) && shown(second).equals("goto_current_track delete"), 10000));
		// The first episode kept playing from 0:20 or later, and the second's saved position of
		// 7000 ms survived its download.
		assertTrue(audio.getPosition() >= 20000);
		assertEquals(7000, cache.getProgress(url("two.mp3")));
	}

	@Test
	public void shareSendsListeningToWithTheEpisode() throws Exception {
		start("ep.mp3");
		Activity episode = open(0);
		select(episode, R.id.share);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// The date in the shared text is formatted as an abbreviated date, not relative like the
		// screen's date_text.
		String date = DateUtils.formatDateTime(app, published, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		assertEquals(app.getString(R.string.listening_to, "Served (Ann, Live, " + date + ") " + url("ep.mp3")),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackChangeAndNewIntentMoveTheScreen() throws Exception {
		start("ep.mp3");
		Podcast35571_Episode episode = open(0);
		click(episode, R.id.play);
		// The player moves on (as its notification's next button makes it).
		app.startService(new Intent(PKG + ".audio.action.NEXT", null, app, AudioService.class));
		host.pump();
		// The NEXT action moved the player to index 1, and the open screen followed it.
		assertEquals(1, audio.trackIndex);
		assertEquals("Second", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("Spring 2003", text(episode, R.id.date_text));
		assertEquals("Two", text(episode, R.id.description_text));
		assertEquals("download", shown(episode));

		episode.onNewIntent(new Intent(app, Podcast35571_Episode.class).putExtra("TRACK_INDEX", 2));
		host.pump();
		assertEquals("Welcome", text(episode, R.id.title_text));
		assertEquals("3 of 3", text(episode, R.id.track_text));
		// The asset item has no date, so its date view is hidden.
		assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
		// Another episode of this list plays: the menu offers to go to it.
		assertEquals("goto_current_track", shown(episode));
		select(episode, R.id.goto_current_track);
		// Going to the current track brings back the episode at index 1, which is still playing.
		assertEquals("Second", text(episode, R.id.title_text));
	}

	@Test
	public void controlsTakeTheToolbarThemeColour() throws Exception {
		start("ep.mp3");
		Activity episode = open(0);
		// The tint is derived from the toolbar's text colour, applied to play and pause as a
		// SRC_IN filter and to five text views as their colour.
		int tint = ThemeUtils.getBodyTextColor(ContextCompat.getColor(app, R.color.toolbar_text));
		PorterDuffColorFilter filter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN);
		assertEquals(filter, ((ImageView) episode.findViewById(R.id.play)).getColorFilter());
		assertEquals(filter, ((ImageView) episode.findViewById(R.id.pause)).getColorFilter());
		for (int id : new int[] {R.id.time_current, R.id.time_total, R.id.status_text, R.id.track_text, R.id.date_text}) {
			assertEquals(tint, ((TextView) episode.findViewById(id)).getCurrentTextColor());
		}
		// The controls and the header take the toolbar's background.
		int toolbar = ((ColorDrawable) episode.findViewById(R.id.toolbar).getBackground()).getColor();
		// The control bar and the header must take the exact colour of the toolbar's background.
		assertEquals(toolbar, ((ColorDrawable) episode.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(toolbar, ((ColorDrawable) episode.findViewById(R.id.episode_header).getBackground()).getColor());
	}

	@Test
	public void dateParserReadsFeedAndIsoDates() {
		// All five spellings name the same instant: GMT, a numeric offset, a two-digit year in EDT
		// (UTC-4, so midnight is 04:00 GMT), ISO with Z, and ISO with milliseconds and an offset.
		assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
		assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 2003 06:00:00 +0200").getTime());
		assertEquals(1055217600000L, DateParser.parse("10 Jun 03 00:00 EDT").getTime());
		assertEquals(1055217600000L, DateParser.parse("2003-06-10T04:00:00Z").getTime());
		assertEquals(1055217600000L, DateParser.parse("2003-06-10T06:00:00.000+02:00").getTime());
		Date day = DateParser.parse("2003-06-10");
		// A date with no time parses to midnight in the default zone, as the default-zone
		// formatter shows.
		assertEquals("2003-06-10 00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(day));
		// Free text gives null, an impossible day gives null so the parse is not lenient, and
		// trailing text gives null so the whole string must match.
		assertNull(DateParser.parse("Spring 2003"));
		assertNull(DateParser.parse("Tue, 31 Feb 2003 04:00:00 GMT"));
		assertNull(DateParser.parse("2003-06-10 and more"));
	}
}
