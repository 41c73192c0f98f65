/*
 * Checks the list screen's "Track info" dialog, which a row's long-press menu opens behind a
 * ProgressDialog while a lookup runs, and also checks the ringtone service. Each test writes the
 * saved playlist with saveList before Host.start, so the screen loads exactly those rows. Live
 * rows point at a local HttpServer from serveStatus, and every request to it is counted in
 * statusHits. The ManagedDialogs shadow sends showDialog, dismissDialog and removeDialog to the
 * real Activity code, so the dialog is saved and rebuilt when the activity is recreated.
 */
package com.mivorio.dev453956.app912160;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
  /**
   * The system's managed dialogs, which Robolectric's ShadowActivity replaces with its own (it
   * prepares a dialog only once and neither saves nor restores it): the real Activity code runs.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity {
    /**
     * The real Activity behind this shadow, injected by Robolectric.
     */
    @RealObject Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
      // The reflector call runs Activity's own method rather than ShadowActivity's. The two
      // overrides below follow the same path.
      return reflector(RealDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
      reflector(RealDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
      reflector(RealDialogs.class, activity).removeDialog(id);
    }
  }

  @ForType(Activity.class)
  interface RealDialogs {
    @Direct boolean showDialog(int id, Bundle args);

    @Direct void dismissDialog(int id);

    @Direct void removeDialog(int id);
  }

  /**
   * Replacing each of the 60 '\0' characters gives 60 copies of the line, enough to make the
   * dialog's text taller than its ScrollView.
   */
  private static final String LONG_TEXT = new String(new char[60]).replace("\0", "A line of the notes.\n");
  /**
   * Every server a test starts is kept here so that stopServers stops it, even when the test
   * fails.
   */
  private final List<HttpServer> servers = new ArrayList<>();
  /**
   * Shared by all servers in a test, so it counts requests to any of them.
   */
  private final AtomicInteger statusHits = new AtomicInteger();

  @Before
  public void forgetListOfEarlierTest() {
    // Static, so it outlives the app's process between tests (a real process starts empty).
    Podcast35571_PlaylistManager.setCurrentPlaylist(null);
  }

  @After
  public void stopServers() {
    // Stopping with delay 0 closes each server at once, before Host.endAll is checked.
    for (HttpServer server : servers) {
      server.stop(0);
    }
    assertTrue(Host.endAll());
  }

  /** Serves the status page body at /7.html (null: 404); a latch, when given, holds the answer. */
  private String serveStatus(String body, CountDownLatch hold) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      statusHits.incrementAndGet();
      try {
        if (hold != null) {
          // The answer waits for the latch for up to 10 seconds. An interrupt restores the
          // thread's flag and answers anyway.
          hold.await(10, TimeUnit.SECONDS);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
      // Only /7.html with a non-null body gets 200. Every other path, and every path when body is
      // null, gets 404 with length -1, which means no response body.
      boolean found = body != null && exchange.getRequestURI().getPath().equals("/7.html");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
      if (found) {
        exchange.getResponseBody().write(bytes);
      }
      exchange.close();
    });
    server.start();
    servers.add(server);
    // The rows store this /stream URL, and the status page lives at /7.html on the same server.
    // One test swaps /stream for /ep.mp3 to make a REMOTE uri.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
  }

  /** The saved list the screen loads at its start: {uri, title, description, source} rows. */
  private static void saveList(String[]... rows) throws Exception {
    JSONArray items = new JSONArray();
    for (String[] row : rows) {
      items.put(new JSONObject().put("uri", row[0]).put("title", row[1]).put("description", row[2])
          .put("source", row[3]));
    }
    // id, name and activityClass are fixed, and timestamp is the current time. The file goes to
    // the app's private files under the name the screen loads.
    JSONObject json = new JSONObject().put("id", "Podcast35571/podcast_playlist_912160_453956_35571")
        .put("name", "Podcast35571/podcast_playlist_912160_453956_35571")
        .put("activityClass", "Podcast35571").put("timestamp", System.currentTimeMillis())
        .put("items", items);
    Context context = RuntimeEnvironment.getApplication();
    try (java.io.OutputStream out = context.openFileOutput("Podcast35571_playlist.json", Context.MODE_PRIVATE)) {
      out.write(json.toString().getBytes("UTF-8"));
    }
  }

  private static Podcast35571 list(Host host) {
    Podcast35571 activity = (Podcast35571) host.current();
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    // Rows appear only after the asynchronous load and a layout pass, so the RecyclerView is laid
    // out at 480x800 on each poll until it has children, for up to 5000.
    assertTrue(host.pumpUntil(() -> {
      recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      recycler.layout(0, 0, 480, 800);
      return recycler.getChildCount() > 0;
    }, 5000));
    return activity;
  }

  /** Long press on a row and choose "Track info" from its menu. */
  private static void chooseTrackInfo(Host host, Podcast35571 activity, int position) {
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    assertTrue(recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick());
    host.pump();
    ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    String wanted = activity.getString(R.string.audio_context_menu_track_info);
    for (int i = 0; i < menu.getAdapter().getCount(); i++) {
      // Items in this menu are MenuItems, so each title is compared with the Track info string
      // resource.
      if (wanted.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
        shadowOf(menu).performItemClick(i);
        host.pump();
        return;
      }
    }
    fail("the row menu offers Track info");
  }

  private static Dialog infoDialog(Host host) {
    // Requiring title_text separates the info dialog from the ProgressDialog. The poll's result is
    // ignored, and the isShowing assertion below fails instead.
    host.pumpUntil(() -> {
      Dialog d = ShadowDialog.getLatestDialog();
      return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
    }, 5000);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // A view that is not VISIBLE yields null, so assertNull checks that the section is hidden.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void trackInfoShowsTitleAndDescriptionAfterWait() throws Exception {
    // The REMOTE row's server answers 404 everywhere, and its empty title must be shown as the
    // track_has_no_title string.
    String remote = serveStatus(null, null).replace("/stream", "/ep.mp3");
    saveList(new String[] {"Podcast35571/welcome.wav", "Welcome", "Hello and welcome.", "ASSET"},
        new String[] {remote, "", "No title here.", "REMOTE"});
    Host host = Host.start();
    Podcast35571 activity = list(host);
    chooseTrackInfo(host, activity, 0);
    Dialog dialog = infoDialog(host);
    // The ProgressDialog must have been shown before the info dialog.
    assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
    assertEquals("Welcome", text(dialog, R.id.title_text));
    assertEquals("Hello and welcome.", text(dialog, R.id.description_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    assertNull(text(dialog, R.id.artist_text));
    dialog.dismiss();

    chooseTrackInfo(host, activity, 1);
    dialog = infoDialog(host);
    assertEquals(activity.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
  }

  @Test
  public void liveStreamShowsServerFiguresOrIsNotAskedAgain() throws Exception {
    String good = serveStatus("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
        + "12,1,30,100,9,128,Band &amp; Co - Song, Part 2</body></html>", null);
    String bad = serveStatus("<html><body>SHOUTcast Administrator</body></html>", null);
    saveList(new String[] {good, "Radio", "Live all day.", "LIVE"},
        new String[] {bad, "Other radio", "Down.", "LIVE"});
    Host host = Host.start();
    Podcast35571 activity = list(host);

    chooseTrackInfo(host, activity, 0);
    Dialog dialog = infoDialog(host);
    String nl = System.getProperty("line.separator");
    // From the status body, the dialog shows 12 listeners, 9 unique, a peak of 30, a maximum of
    // 100 and 128 kbps. Everything after the sixth comma is the song, commas included, with &amp;
    // decoded to &.
    assertEquals("Radio" + nl + nl + "Band & Co - Song, Part 2", text(dialog, R.id.title_text));
    assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
        + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    dialog.dismiss();

    chooseTrackInfo(host, activity, 1);
    dialog = infoDialog(host);
    assertEquals("Other radio", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    // The page without figures is recorded in lastBadHtml, and a second look-up of that row must
    // make no new request.
    assertEquals(bad, activity.lastBadHtml);
    int hits = statusHits.get();
    dialog.dismiss();
    chooseTrackInfo(host, activity, 1);
    dialog = infoDialog(host);
    assertEquals("Other radio", text(dialog, R.id.title_text));
    assertEquals("bad page not asked again", hits, statusHits.get());
  }

  @Test
  public void cancellingTheWaitStopsTheLookup() throws Exception {
    CountDownLatch hold = new CountDownLatch(1);
    String live = serveStatus("3,1,3,10,3,64,Tune", hold);
    saveList(new String[] {live, "Radio", "Live.", "LIVE"});
    Host host = Host.start();
    Podcast35571 activity = list(host);
    chooseTrackInfo(host, activity, 0);
    Dialog wait = ShadowDialog.getLatestDialog();
    assertTrue(wait instanceof ProgressDialog && wait.isShowing());
    // The server holds its answer until the latch opens. Once the request has arrived, cancelling
    // the wait must clear infoTask.
    assertTrue(host.pumpUntil(() -> statusHits.get() == 1, 5000));
    wait.cancel();
    host.pump();
    assertFalse(wait.isShowing());
    assertNull(activity.infoTask);
    hold.countDown();
    // The condition is always false, so this just pumps for the full 500 after the server answers.
    // The late answer must show no dialog and set neither flag.
    host.pumpUntil(() -> false, 500);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertFalse(activity.showingTrackInfo);
    assertNull(activity.lastBadHtml);
  }

  @Test
  public void dialogComesBackAfterRecreationScrolledWhereItWas() throws Exception {
    saveList(new String[] {"Podcast35571/welcome.wav", "Welcome", LONG_TEXT, "ASSET"});
    Host host = Host.start();
    chooseTrackInfo(host, list(host), 0);
    Dialog dialog = infoDialog(host);
    ScrollView scroller = dialog.findViewById(R.id.scrollview);
    // Waits until the content is more than 200 taller than the scroller, so a scroll to 150 is not
    // clamped.
    host.pumpUntil(() -> scroller.getChildAt(0).getHeight() > scroller.getHeight() + 200, 2000);
    scroller.scrollTo(0, 150);
    assertEquals(150, scroller.getScrollY());

    host.recreate();
    Dialog again = infoDialog(host);
    // After recreate, the dialog must be a new instance that the real managed-dialog code restored
    // at scroll position 150.
    assertTrue(again != dialog);
    assertEquals("Welcome", text(again, R.id.title_text));
    ScrollView scrolled = again.findViewById(R.id.scrollview);
    host.pumpUntil(() -> scrolled.getScrollY() == 150, 2000);
    assertEquals(150, scrolled.getScrollY());
  }

  @Test
  public void ringtoneServiceSetsTheSoundOrReportsError() throws Exception {
    Host host = Host.start();
    Context app = RuntimeEnvironment.getApplication();
    List<String> got = new ArrayList<>();
    IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
    filter.addAction(SetRingtoneService.ACTION_ERROR);
    // The receiver records each action in order, so got.size() shows how many results the service
    // has sent.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        got.add(intent.getAction());
      }
    }, filter);
    Uri expected = Uri.parse("content://media/external/audio/media/1");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Bytes the service writes to this content URI are collected in written and compared with the
    // asset afterwards.
    shadowOf(app.getContentResolver()).registerOutputStream(expected, written);

    AudioItem asset = new AudioItem();
    asset.uri = "Podcast35571/welcome.wav";
    asset.title = "Welcome";
    asset.source = AudioItem.Source.ASSET;
    host.current().startService(ringtoneIntent(app, asset, RingtoneManager.TYPE_NOTIFICATION));
    assertTrue(host.pumpUntil(() -> got.size() == 1, 5000));
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, got.get(0));
    assertEquals(expected.toString(),
        Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    // The first insert must be a MediaStore row flagged as a notification under the Notifications
    // path.
    ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
    assertEquals("Notifications", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    try (InputStream in = app.getAssets().open("Podcast35571/welcome.wav")) {
      assertArrayEquals(readAll(in), written.toByteArray());
    }

    AudioItem missing = new AudioItem();
    missing.uri = "nothing.mp3";
    missing.source = AudioItem.Source.ASSET;
    // A missing asset must produce ACTION_ERROR and leave ALARM_ALERT unset.
    host.current().startService(ringtoneIntent(app, missing, RingtoneManager.TYPE_ALARM));
    assertTrue(host.pumpUntil(() -> got.size() == 2, 5000));
    assertEquals(SetRingtoneService.ACTION_ERROR, got.get(1));
    assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
  }

  private static Intent ringtoneIntent(Context context, AudioItem item, int type) {
    return new Intent(context, SetRingtoneService.class)
        .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
        .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
        .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    // Copies chunks of up to 8192 bytes until read returns -1 at the end of the stream.
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }
}
