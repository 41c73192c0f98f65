/*
 * Exercises the downloading and caching of episodes from the app's start, against a local HTTP
 * server whose answers the test controls. Each test writes a playlist file and starts the app
 * through Host. It drives row context menus or the episode screen's toolbar, then waits with
 * pumpUntil for row status text, notifications, local status broadcasts or files on disk. The
 * release latch holds every response open, and holds /held.mp3 mid-body, so a download can be
 * watched or cancelled while it runs. tearDown releases the latch, stops the server and destroys
 * each host's cache service.
 */
package com.mivorio.dev453956.app912160;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Downloads and the audio cache, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * 3 MiB, or 3145728 bytes; the held response stops after five sixths of it.
	 */
	private static final int SIZE = 3 * 1024 * 1024;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opened once for the whole test; every server response waits on it before closing.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<String> statuses = new ArrayList<>();
	/**
	 * Every host a test started, so tearDown can destroy each one's cache service.
	 */
	private final List<Host> hosts = new ArrayList<>();
	private HttpServer server;
	private byte[] body = new byte[SIZE];

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		online(true);
		for (int i = 0; i < SIZE; i++) {
			// Every byte depends on its index, so a file with misplaced or missing bytes fails the
			// content comparison.
			body[i] = (byte) (i * 31);
		}
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /held.mp3 sends its first 2.5 MB and waits for the test; /page.mp3 answers with a web page.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/missing.mp3")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				boolean page = path.equals("/page.mp3");
				exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
				// The declared length is always the full body, even for the held answer, so the
				// client waits for the rest.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				// For /held.mp3 this is 3145728 * 5 / 6 = 2621440 bytes; for any other path the
				// whole body goes out at once, and the write below adds nothing.
				int first = path.equals("/held.mp3") ? SIZE * 5 / 6 : body.length;
				out.write(body, 0, first);
				out.flush();
				try {
					// With no executor set, the server handles one exchange at a time, so a later
					// request gets no answer until release opens.
					release.await(20, TimeUnit.SECONDS);
					out.write(body, first, body.length - first);
				} catch (Exception ignored) {
				}
			}
			exchange.close();
		});
		server.start();
		// Records the STATUS extra of each cache status broadcast in arrival order.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra("com.mivorio.dev453956.app912160.extra.STATUS"));
			}
		}, new IntentFilter("com.mivorio.dev453956.app912160.AudioCache.broadcast.STATUS_CHANGE") {{
			// Added in an instance initializer of an anonymous filter subclass, so broadcasts
			// carrying the default category also match.
			addCategory(Intent.CATEGORY_DEFAULT);
		}});
	}

	@After
	public void tearDown() {
		// Released first, so a handler blocked in await returns before the server stops.
		release.countDown();
		server.stop(0);
		// The process ends: its screens and cache service go, so none hears the next test's broadcasts.
		assertTrue(Host.endAll());
		for (Host host : hosts) {
			// Host never destroys AudioCacheService itself, so it is destroyed here once the
			// screens have gone.
			cache(host).onDestroy();
		}
	}

	private void online(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network at all when offline.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** The list the app loads at its start: the given episodes first, then an asset. */
	private Host start(String... uris) throws Exception {
		JSONArray items = new JSONArray();
		for (String uri : uris) {
			items.put(new JSONObject().put("uri", uri).put("title", "Served").put("description", "d").put("source", "REMOTE"));
		}
		items.put(new JSONObject().put("uri", "Podcast35571/welcome.wav").put("title", "Welcome").put("description", "w")
				.put("source", "ASSET"));
		JSONObject json = new JSONObject().put("id", "Podcast35571/podcast_playlist_912160_453956_35571")
				.put("name", "Podcast35571/podcast_playlist_912160_453956_35571").put("activityClass", "Podcast35571")
				.put("timestamp", System.currentTimeMillis()).put("items", items);
		// Written before Host.start, and the wait below confirms that the list screen shows these
		// items.
		try (OutputStream out = app.openFileOutput("Podcast35571_playlist.json", Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		Host host = Host.start();
		hosts.add(host);
		// Waits for row 0 to carry the title "Served", which shows the list came from this file.
		assertTrue(host.pumpUntil(() -> row(host.current(), 0) != null
				&& "Served".equals(((TextView) row(host.current(), 0).findViewById(R.id.row_title)).getText().toString()), 10000));
		return host;
	}

	private static AudioCacheService cache(Host host) {
		return host.service(AudioCacheService.class);
	}

	private static View row(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measured and laid out on every call, so the holder for the position exists for the
		// current data.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	private static String rowStatus(Host host) {
		return rowStatus(host, 0);
	}

	private static String rowStatus(Host host, int position) {
		TextView status = (TextView) row(host.current(), position).findViewById(R.id.row_status);
		// A hidden status view reads as "", as for an episode that was never downloaded.
		return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
	}

	private static String label(CacheItem.CacheStatus status) {
		return status.getLabel(RuntimeEnvironment.getApplication());
	}

	/** Long-presses the first row and chooses the entry with this text. */
	private static void rowMenu(Host host, int text) {
		rowMenu(host, 0, text);
	}

	private static void rowMenu(Host host, int position, int text) {
		choose(host, position, text);
		host.pump();
	}

	/** Chooses the row menu's entry; what it starts is left to run. */
	private static void choose(Host host, int position, int text) {
		Podcast35571 list = (Podcast35571) host.current();
		// Builds the context menu that a long press would show; if titles repeat, the last match
		// is chosen.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		row(list, position).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			if (list.getString(text).equals(menu.getItem(i).getTitle())) {
				chosen = menu.getItem(i);
			}
		}
		assertNotNull("row menu offers " + list.getString(text), chosen);
		list.onContextItemSelected(chosen);
	}

	private static File cachedFile(Host host, String uri) {
		// The path where the cache service keeps, or will keep, the file for this uri.
		return new File(cache(host).getCachePath(uri));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadFromTheEpisodeScreenShowsProgressThenDownloaded() throws Exception {
		String uri = url("held.mp3");
		Host host = start(uri);
		assertTrue(row(host.current(), 0).performClick());
		Activity episode = host.follow();
		assertTrue(episode instanceof Podcast35571_Episode);
		((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.download, 0);
		ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
		// The held response makes sure the bar is seen mid-download, with progress above 0 while
		// the file is still incomplete.
		assertTrue(host.pumpUntil(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0, 10000));
		assertTrue(text(episode, R.id.status_text), text(episode, R.id.status_text).startsWith("Downloading"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(R.id.audio_download_notification);
		// The notification's maximum is the full byte count the server declared.
		assertEquals(SIZE, shadowOf(notification).getMax());
		assertTrue(shadowOf(notification).getProgress() > 0);
		assertEquals(cachedFile(host, uri).getName(), shadowOf(notification).getContentText());

		release.countDown();
		assertTrue(host.pumpUntil(() -> label(CacheItem.CacheStatus.DOWNLOADED).equals(text(episode, R.id.status_text)), 10000));
		// Each status is broadcast once, and in this order.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertArrayEquals(body, java.nio.file.Files.readAllBytes(cachedFile(host, uri).toPath()));
		host.back();
		// The list row shows the same status after returning.
		assertEquals(label(CacheItem.CacheStatus.DOWNLOADED), rowStatus(host));
	}

	@Test
	public void downloadAndPlayStartsPlaybackWhenTheDownloadEnds() throws Exception {
		String uri = url("held.mp3");
		Host host = start(uri);
		rowMenu(host, R.string.audio_context_menu_download_and_play);
		assertTrue(host.pumpUntil(() -> statuses.contains("DOWNLOADING"), 10000));
		// Robolectric's player needs media info for the cached file's path: 60000 ms long,
		// prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile(host, uri).getPath()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioService player = host.service(AudioService.class);
		assertFalse(player.isPlaying());
		release.countDown();
		assertTrue(host.pumpUntil(() -> player.isPlaying(), 10000));
		// The player's current item keeps the remote uri even though the media info was given for
		// the cached file.
		assertEquals(uri, player.getCurrentItem().uri);
		assertTrue(cache(host).isInCache(uri));
	}

	/** Cancels a running download as given: it ends cancelled, with nothing half-written. */
	private void cancelRunningDownload(Consumer<Host> cancel) throws Exception {
		String uri = url("held.mp3");
		Host host = start(uri);
		rowMenu(host, R.string.audio_context_menu_download);
		assertTrue(host.pumpUntil(() -> label(CacheItem.CacheStatus.DOWNLOADING).equals(rowStatus(host)), 10000));
		File dir = cachedFile(host, uri).getParentFile();
		// Exactly one file, the partial download, sits in the cache directory mid-transfer.
		assertEquals(1, dir.list().length);
		cancel.accept(host);
		// The row says CANCELLED at once, while the server still holds the rest of the body.
		assertEquals(label(CacheItem.CacheStatus.CANCELLED), rowStatus(host));
		release.countDown();
		// Only after the server lets go does the download end and its partial file get removed.
		assertTrue(host.pumpUntil(() -> dir.list().length == 0, 10000));
		host.pump();
		// One more pump shows that the ending download did not overwrite CANCELLED.
		assertEquals(label(CacheItem.CacheStatus.CANCELLED), rowStatus(host));
		assertFalse(cache(host).isInCache(uri));
	}

	@Test
	public void cancelLeavesNothingHalfWritten() throws Exception {
		cancelRunningDownload(host -> rowMenu(host, R.string.audio_context_menu_cancel_download));
	}

	@Test
	public void cancelWithNoExtrasStopsTheRunningDownload() throws Exception {
		// A cancel that names no download stops whichever runs.
		cancelRunningDownload(host -> {
			// pump() hands this start to FileDownloader's onStartCommand.
			app.startService(new Intent("com.mivorio.dev453956.app912160.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
			host.pump();
		});
	}

	@Test
	public void downloadsQueuedBehindACancelledOneStillRun() throws Exception {
		String held = url("held.mp3");
		String queued = url("small.mp3");
		Host host = start(held, queued);
		rowMenu(host, 0, R.string.audio_context_menu_download);
		assertTrue(host.pumpUntil(() -> label(CacheItem.CacheStatus.DOWNLOADING).equals(rowStatus(host)), 10000));
		// Kept to show later that this instance was destroyed and a new one was built.
		FileDownloader downloader = host.service(FileDownloader.class);
		assertTrue(row(host.current(), 1).performClick());
		Activity episode = host.follow();
		Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.download, 0);
		host.pump();
		// The second download waits behind the running one.
		assertEquals(label(CacheItem.CacheStatus.QUEUED), text(episode, R.id.status_text));
		// The downloader cancels only the running download: the queued one goes on.
		menu.performIdentifierAction(R.id.cancel_download, 0);
		host.pump();
		// back() only pops, so the screen is finished first.
		episode.finish();
		host.back();
		rowMenu(host, 0, R.string.audio_context_menu_cancel_download);
		assertEquals(label(CacheItem.CacheStatus.CANCELLED), rowStatus(host));
		release.countDown();
		// The queued download can only be served once the held answer is released.
		assertTrue(host.pumpUntil(() -> cache(host).isInCache(queued), 10000));
		assertArrayEquals(body, java.nio.file.Files.readAllBytes(cachedFile(host, queued).toPath()));
		assertEquals(label(CacheItem.CacheStatus.DOWNLOADED), rowStatus(host, 1));
		assertEquals(label(CacheItem.CacheStatus.CANCELLED), rowStatus(host));
		assertFalse(statuses.contains("ERROR"));
		// With its queue empty the downloader stopped itself, and the host destroyed it.
		assertTrue(host.pumpUntil(() -> host.service(FileDownloader.class) != downloader, 10000));
	}

	@Test
	public void deleteRemovesTheFileAndSaysSo() throws Exception {
		String uri = url("small.mp3");
		Host host = start(uri);
		rowMenu(host, R.string.audio_context_menu_download);
		// small.mp3 arrives whole at once; only the closing of the exchange waits for release.
		assertTrue(host.pumpUntil(() -> cache(host).isInCache(uri), 10000));
		File file = cachedFile(host, uri);
		assertTrue(file.exists());
		rowMenu(host, R.string.audio_context_menu_delete);
		assertTrue(host.pumpUntil(() -> !file.exists() && !cache(host).isInCache(uri), 10000));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		// The server answers the next request once the last one is let go.
		release.countDown();
		rowMenu(host, R.string.audio_context_menu_download);
		assertTrue(host.pumpUntil(() -> cache(host).isInCache(uri), 10000));

		// The cache service ends while the file is being deleted: the deletion still ends and says so.
		ShadowToast.reset();
		choose(host, 0, R.string.audio_context_menu_delete);
		// Destroyed right after the choice, before any pumping lets the deletion run.
		cache(host).onDestroy();
		assertTrue(host.pumpUntil(() -> !file.exists() && ShadowToast.getLatestToast() != null, 10000));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	private void failingDownload(String uri, String message) throws Exception {
		Host host = start(uri);
		rowMenu(host, R.string.audio_context_menu_download);
		assertTrue(host.pumpUntil(() -> label(CacheItem.CacheStatus.ERROR).equals(rowStatus(host)), 10000));
		// The toast text is also the failure message; String.valueOf turns a missing toast into
		// "null", which fails the check instead of throwing.
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).contains(message));
		assertFalse(cache(host).isInCache(uri));
		// No partial file stays behind after a failed download.
		assertEquals(0, cachedFile(host, uri).getParentFile().list().length);
	}

	@Test
	public void notFoundEndsInError() throws Exception {
		failingDownload(url("missing.mp3"), "404");
	}

	@Test
	public void webPageAnswerEndsInError() throws Exception {
		failingDownload(url("page.mp3"), "content-type");
	}

	@Test
	public void noServerEndsInError() throws Exception {
		String uri = url("small.mp3");
		// Stopped before the start, so connecting to the port is refused.
		server.stop(0);
		failingDownload(uri, "refused");
	}

	@Test
	public void offlineDownloadDoesNotStart() throws Exception {
		String uri = url("small.mp3");
		Host host = start(uri);
		// Goes offline only after the list has loaded, so only the download finds no network.
		online(false);
		rowMenu(host, R.string.audio_context_menu_download);
		assertEquals(CacheItem.CacheStatus.NONE, cache(host).getStatus(uri));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	private boolean savedInCache(String uri) {
		try {
			AudioCacheMap map = AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat"));
			// Reads the saved map straight from disk; 42000 matches the position the test set.
			return map.isInCache(uri) && map.getProgress(uri) == 42000;
		} catch (java.io.IOException e) {
			// A missing or unreadable file counts as not yet saved.
			return false;
		}
	}

	@Test
	public void restartKeepsDownloadsAndPositionsUntilTheFileGoes() throws Exception {
		String uri = url("held.mp3");
		Host host = start(uri);
		rowMenu(host, R.string.audio_context_menu_download);
		assertTrue(host.pumpUntil(() -> statuses.contains("DOWNLOADING"), 10000));
		// The position the player stores for the episode while it plays.
		cache(host).setProgress(uri, 42000);
		release.countDown();
		assertTrue(host.pumpUntil(() -> cache(host).isInCache(uri), 10000));
		File file = cachedFile(host, uri);
		// The process ends: screens stop, the cache service is destroyed and saves.
		host.finishAll();
		cache(host).onDestroy();
		assertTrue(host.pumpUntil(() -> savedInCache(uri), 10000));

		// A new Host clears the static cache maps, so this start can only learn of the download
		// from the saved file.
		Host again = start(uri);
		assertTrue(again.pumpUntil(() -> cache(again).isInCache(uri), 10000));
		// The stored play position survives the restart.
		assertEquals(42000, cache(again).getProgress(uri));
		assertEquals(label(CacheItem.CacheStatus.DOWNLOADED), rowStatus(again));
		again.finishAll();
		cache(again).onDestroy();
		assertTrue(again.pumpUntil(() -> savedInCache(uri), 10000));

		// The file is removed behind the app's back before the third start.
		assertTrue(file.delete());
		Host third = start(uri);
		// Finding the file gone, the cache drops the entry and the row shows no status.
		assertTrue(third.pumpUntil(() -> cache(third).getStatus(uri) == CacheItem.CacheStatus.NONE, 10000));
		assertFalse(cache(third).isInCache(uri));
		assertEquals("", rowStatus(third));
	}

	@Test
	public void oldCacheFileIsMergedOnceAndDeleted() throws Exception {
		String uri = url("small.mp3");
		// A cache file under an older name, written in the same map format before the app starts.
		File old = app.getFileStreamPath("Podcast35571_cache.dat");
		File file = new File(app.getExternalFilesDir("audio_cache"), "old.mp3");
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), body);
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(uri, file.getPath());
		map.setFilePresent(uri, true);
		map.setProgressAndStatus(uri, 5000, CacheItem.CacheStatus.DOWNLOADED);
		map.save(old);

		Host host = start(uri);
		// Its entry is merged into the current cache, and the old file is deleted.
		assertTrue(host.pumpUntil(() -> !old.exists() && cache(host).isInCache(uri), 10000));
		// The merged entry keeps its saved position of 5000.
		assertEquals(5000, cache(host).getProgress(uri));
		assertEquals(label(CacheItem.CacheStatus.DOWNLOADED), rowStatus(host));
	}
}
