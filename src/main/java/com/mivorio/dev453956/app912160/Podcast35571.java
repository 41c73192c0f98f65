/*
 * Shows a list of podcast episodes and controls their playback through a bound audio service,
 * while a bound cache service tracks which episodes are downloaded. The list either arrives from a
 * playlist manager service, loaded from a saved file or expanded from resource arrays, or is built
 * in onCreate straight from those arrays, and it is kept in the playlist field. The service
 * connections, the broadcast receivers and the menus all read or replace that field. onStart binds
 * both services and registers four local receivers, and onStop undoes each of these, so the
 * bindings and receivers exist only between those two calls. A background task reconciles each
 * item's cache status with the files on storage and with the player, and a pair of managed dialogs
 * looks up and shows track details that survive recreation through the saved bundle.
 */
package com.mivorio.dev453956.app912160;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Podcast35571 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
  /**
   * The cache service is pointed at this file in cacheConnection and again in onStart; a LOADED
   * broadcast starts a resync only when its filename extra equals this name or CACHE_FILENAME.
   */
  static final String AUDIO_FILENAME = "audio_cache.dat";
  /**
   * Loaded through loadIfNotMissing each time the cache service connects, or when onStart finds
   * the service still bound.
   */
  static final String CACHE_FILENAME = "Podcast35571_cache.dat";
  /**
   * The file the manager service loads, expands into and saves; createPlayIntent also embeds a
   * load intent for it, so a delayed play request carries it along.
   */
  private static final String PLAYLIST_FILENAME = "Podcast35571_playlist.json";
  /**
   * Written into audioService.playerType and into play intents every time this screen hands its
   * playlist to the audio service.
   */
  static final int PLAYER_TYPE = 2;
  /**
   * Request codes for the storage permission. Each code also picks the sound type in
   * setSoundWithPermission and onRequestPermissionsResult, and it is held in pendingRequestCode
   * while a dialog or the settings screen is open.
   */
  private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;
  /**
   * onActivityResult checks this code before retrying the pending sound request after the system
   * write-settings screen returns.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
  private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
  private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
  private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
  /**
   * Ids for the managed dialogs: onCreateDialog builds each one once until removeDialog is called,
   * and onPrepareDialog runs on every showDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Context menu group ids. The group picks the action in onContextItemSelected, and the item id
   * carries the row position.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  static final int MENU_GROUP_DOWNLOAD_THEN_PLAY = 11;
  static final int MENU_GROUP_DOWNLOAD = 12;
  static final int MENU_GROUP_CANCEL = 13;
  static final int MENU_GROUP_STREAM = 14;
  static final int MENU_GROUP_PLAY = 15;
  static final int MENU_GROUP_PAUSE = 16;
  static final int MENU_GROUP_STOP = 17;
  static final int MENU_GROUP_REWIND = 18;
  static final int MENU_GROUP_DELETE = 19;
  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; they keep the info dialog's texts, its
   * scroll position, a pending lookup and the refresh flags across recreation.
   */
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
  private static final String STATE_STATUS_TEXT = "StatusText";
  private static final String STATE_PROGRESS_STARTED = "StartProgressWhenActionReady";
  private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  /** The preference file and key that setRepeatMode writes and getStoredRepeatMode reads. */
  private static final String REPEAT_PREFERENCES = "com.mivorio.dev453956.app912160.SoundBoardActivity";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  /**
   * Static, so every instance shares it; it gates the download entries of the context menu.
   */
  private static boolean downloadEnabled = true;
  /**
   * Used by isParentReachable with the "material" argument.
   */
  private static MivorioActivity.ParentNavigationHelper parentChecker = new MivorioActivity.ParentNavigationHelper();
  /**
   * Index of this screen in the navigation array, -1 until {@link #onCreate(Bundle)} looks it up.
   */
  int navigationIndex = -1;
  /**
   * Each receiver is created and registered in onStart only when its field is null, and onStop
   * unregisters it and sets the field back to null, so one instance exists per started period.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The task most recently started by startCacheSync; onStop cancels it and clears the field.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description, restored by a post in onPrepareDialog; showTrackInfo resets
   * it to 0 for each new item.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the info dialog, set by fillTrackInfo or restored from the bundle;
   * onPrepareDialog hides each section whose text is null or empty, together with its heading and
   * divider.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose details are being looked up. While it is set, showing the wait dialog starts a
   * lookup, and it is saved in the bundle so the lookup starts again after recreation.
   */
  AudioItem pendingInfoItem;
  /**
   * The running lookup task; it is cancelled when the wait dialog is cancelled and in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Volatile, so a write made on any thread is seen by the others. isNewHtml treats a uri equal to
   * it as known, and then a live item's details are shown without fetching stream statistics.
   */
  volatile String lastBadHtml;
  /**
   * True when a saved playlist exists. It decides whether onStop saves and whether onRestart
   * reloads or expands.
   */
  private boolean playlistExpandable;
  /**
   * When true, the audio connection or setupTrackList plays track 0 and clears it; a pending
   * autoPlayTrack takes precedence and clears it as well.
   */
  private boolean resumeFromStart;
  /**
   * Set when the activity is retained across a configuration change, and cleared in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made while refreshMenuItem did not exist; onCreateOptionsMenu
   * replays it once the item is found.
   */
  private boolean refreshSpinning;
  /**
   * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
   */
  private boolean refreshNeeded;
  /**
   * True while the info dialog is meant to be on screen; both of the dialog's dismiss paths clear
   * it, and it is saved in the bundle.
   */
  boolean showingTrackInfo;

  /**
   * Fallback for getStoredRepeatMode when no mode has been stored yet.
   */
  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Builds a service PendingIntent that plays trackIndex of this list, so the cache service can
   * start playback when a download ends. The nested load intent takes a fresh code from
   * RequestCodes.next(), while requestCode identifies the outer intent. With flags 0, a matching
   * PendingIntent that already exists is returned with its old extras, which is why callers pass a
   * new code for each request.
   */
  static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex,
      String title, int requestCode) {
    Intent intent = new Intent("com.mivorio.dev453956.app912160.audio.action.PLAY", null, context,
        AudioService.class);
    intent.putExtra("com.mivorio.dev453956.app912160.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev453956.app912160.extra.PLAYER_TYPE", PLAYER_TYPE);
    // The playlist id extra is left out for a null playlist; the track index, player type, prefix
    // and load intent are always added.
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev453956.app912160.extra.PLAYLIST_ID", playlist.activityClass);
    }
    intent.putExtra("com.mivorio.dev453956.app912160.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast35571_PlaylistManager.getActionPrefix());
    // The title extra is added only when the title is non-empty.
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.mivorio.dev453956.app912160.extra.TITLE", title);
    }
    Intent loadIntent = Podcast35571_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev453956.app912160.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Lower-cases the prefix and appends "_event", giving "podcast_event".
   */
  private static String getAnalyticsEventName() {
    return "Podcast".toLowerCase() + "_event";
  }


  /**
   * Sound request waiting on a permission dialog or on the settings screen. Both values are -1
   * when nothing waits, and each path that ends the wait sets them back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private Playlist playlist;
  private AudioCacheService cacheService;
  private CacheHandler adapterCache;
  private AudioCacheServiceReceiver cacheServiceReceiver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private int swatchColor;
  private String statusText;

  /**
   * Read from the podcast preferences on every onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;
  private Toast toast = null;
  private int defaultMask = 0xDFFFFFFF;
  private int defaultMaskAlt = 0xDFFFFFFF;
  /**
   * Bound means the connection callback has run, and BindRequested means bindService was called
   * and may still be waiting. onStart binds only when both are false, and onStop unbinds when
   * either is true, so each bindService is matched by one unbindService.
   */
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * The ringtone, notification and alarm context actions act only when their flag is true;
   * shareEnabled gates both the share entry and its action.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Visibility to apply on the next blinkTimer tick; each tick flips it.
   */
  private boolean blinkOn = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate; it stays -1 if no display is returned.
   */
  private int initialRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" extra, or -1 for none. It is played once the audio
   * service connects or setupTrackList runs with the service known, and it is then reset to -1 so
   * it plays only once.
   */
  private int autoPlayTrack = -1;

  // Brings the cache status of each playlist item in line with the files on storage and with
  // the state of the player.
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    public CacheSyncTask() {}

    @Override
    protected final void onCancelled() {}

    /**
     * Runs off the main thread and calls cacheService and audioService from there, each read once
     * at the start, since onStop and onDestroy set the fields to null on the main thread. Each
     * loop checks isCancelled so that onStop can end it between items. It returns TRUE when any
     * cache entry was changed, and only then is the list redrawn.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      // Decides whether onPostExecute redraws the list.
      boolean changed = false;
      final AudioCacheService cacheService = Podcast35571.this.cacheService;
      final AudioService audioService = Podcast35571.this.audioService;

      // With no playlist or no cache service there is nothing to compare, so the task returns
      // FALSE.
      if ((playlist != null) && (cacheService != null)) {
        String extStorageState = Environment.getExternalStorageState();
        // A read-only mount also counts, since only the existence of each file is checked.
        boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);

        // Read once per run; queued items are sent to download only while it is true.
        boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();

        if (audioService != null) {
          // When the service plays another list, curItem is the empty item, so no row counts as
          // current and any PLAYING or STREAMING marks are turned into STOPPED.
          boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
          AudioItem curItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

          final int N = playlist.size();
          // Checking isCancelled in the loop condition lets onStop end the task between items.
          for (int i = 0; ((i < N) && (!this.isCancelled())); i++) {
            AudioItem item = playlist.getItem(i);
            // Null entries are skipped, so the loops still cover every later index.
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isCurrentItem = item.isSameAs(curItem);

            if (cacheService.hasCacheItem(uri)) {
              CacheItem cacheItem = cacheService.getCacheItem(uri);

              // For an entry whose file is marked present, only a missing file changes anything:
              // the mark is cleared.
              if (cacheItem.filePresent) {
                // The file should be at the local cache path. Verify that it exists.
                if (!(extStorageAvailable && cacheFileExists(cacheItem.path))) {
                  cacheService.setFilePresent(uri, false);
                  changed = true;
                }
              } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                // For an entry marked DOWNLOADED but not present, a file found on storage is
                // marked present, and a missing file resets the status to NONE; both cases set
                // changed.
                if (extStorageAvailable && cacheFileExists(cacheItem.path)) {
                  cacheService.setFilePresent(uri, true);
                } else {
                  // The file went away, so the track can be downloaded again.
                  cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                }
                changed = true;
              }

              CacheItem.CacheStatus status = cacheItem.status;
              // Queued entries start downloading once downloads are allowed; live sources and
              // items that cannot be downloaded stay queued.
              if ((downloadAllowed) && (status == CacheItem.CacheStatus.QUEUED)) {
                if (item.isDownloadable() && !item.source.isLive()) {
                  cacheService.download(item.uri, false);
                }
              } else if (((status == CacheItem.CacheStatus.PLAYING)
                  || (status == CacheItem.CacheStatus.STREAMING)) && ((!isPlayingPlaylist)
                      || (!isCurrentItem))) {
                // Marked as playing or streaming, but it is not the item being played.
                cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                changed = true;
              }
            }

            // The current item's status follows the player: STREAMING or PLAYING while playing,
            // PAUSED when paused.
            if ((isPlayingPlaylist) && (isCurrentItem)) {
              CacheItem.CacheStatus status;
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  status = CacheItem.CacheStatus.STREAMING;
                } else {
                  status = CacheItem.CacheStatus.PLAYING;
                }
              } else if (audioService.isPaused()) {
                status = CacheItem.CacheStatus.PAUSED;
              } else {
                // An idle player leaves the current item as it is and does not set changed.
                continue;
              }

              cacheService.setStatus(uri, status);
              changed = true;
            }
          }
        } else {
          // Without the audio service only the cached files are checked.
          final int N = playlist.size();
          for (int i = 0; ((i < N) && (!this.isCancelled())); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;

            // Same file checks as the branch above, but queued downloads and playing marks are
            // left alone because there is no player to compare with.
            if (cacheService.hasCacheItem(uri)) {
              CacheItem cacheItem = cacheService.getCacheItem(uri);

              if (cacheItem.filePresent) {
                if (extStorageAvailable && cacheFileExists(cacheItem.path)) {
                  continue;
                }
                cacheService.setFilePresent(uri, false);
              } else {
                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                  continue;
                }
                if (extStorageAvailable && cacheFileExists(cacheItem.path)) {
                  cacheService.setFilePresent(uri, true);
                } else {
                  cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = cacheService;
      }

      // The boxed flag is unboxed by onPostExecute.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean resultBool = (Boolean) result;

      // A cancelled task, or a list view that no longer exists, skips the redraw.
      if (!this.isCancelled() && resultBool && recyclerView != null) {
        // If one or more items' status changed, refresh the view.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Runs on the main thread when the bind completes. It decides which playlist wins: a non-empty
   * service list that matches ours replaces the local one, so both refer to the same object, while
   * a service with a missing or empty list receives ours. Only after that are the cache sync and
   * any requested auto-play started.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).service.get();

      audioBound = true;

      if ((playlist != null) && (audioService != null)) {
        Playlist bindPlaylist = audioService.getPlaylist();

        // A non-empty service list that does not match ours is left in the service and ours is not
        // handed over, so the service keeps its own list.
        if ((bindPlaylist != null) && (bindPlaylist.size() != 0)) {
          // Use the service's playlist if it is the same one that we kept.
          if (playlist.matches(bindPlaylist)) {
            playlist = bindPlaylist;

            audioService.playerType = PLAYER_TYPE;
            audioService.setPendingStart(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(bindPlaylist);
            }
          }
        } else {
          // The service has no playlist, so give it the local one.
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;
          audioService.setPendingStart(true);
        }

        startCacheSync();

        // autoPlayTrack takes precedence over resumeFromStart, and both are cleared so the play
        // happens once; for example, AutoPlayTrack 3 plays index 3 and then sets autoPlayTrack
        // back to -1.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          resumeFromStart = false;
        } else if (resumeFromStart) {
          playTrackAt(0);
          resumeFromStart = false;
        }
      }

      // Rebuilt so that onPrepareOptionsMenu can show the current-track item now that the service
      // is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      audioBound = false;
    }
  };

  /**
   * On connect, points the cache service at AUDIO_FILENAME, loads CACHE_FILENAME if it exists,
   * gives the adapter the service as its cache handler and starts a sync pass. On disconnect,
   * takes the handler away from the adapter again.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
      cacheBound = true;

      cacheService.setCurrentFile(AUDIO_FILENAME);
      cacheService.loadIfNotMissing(CACHE_FILENAME);

      // A pending start is marked only when the audio service already plays this list.
      if ((audioService != null) && (playlist != null)
          && playlist.matches(audioService.getPlaylist())) {
        audioService.setPendingStart(true);
      }

      // The adapter may not exist yet if setupTrackList has not run, hence the null check;
      // setupTrackList passes the service along later.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheHandler(cacheService);
      }

      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;

      // Cleared together with the adapter's handler so no stale cache reference stays behind.
      adapterCache = null;

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheHandler(null);
      }
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app912160.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev453956.app912160.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles results from the playlist manager service. A loaded or expanded list replaces the
   * local one, takes the stored repeat mode and the play order, goes to the audio service and is
   * redrawn. A saved list that could not be loaded starts an expansion from the resource arrays.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before playlist is replaced, so it compares the service's list with the old
        // local one; a service with no list also counts, and then it receives the new list.
        boolean isPlayingPlaylist = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        Playlist.PlayOrder playOrder = getPlaybackOrder();

        // The manager keeps its result in a static slot; when that slot is null, the current list
        // and the menu stay unchanged.
        Playlist loaded = Podcast35571_PlaylistManager.getCurrentPlaylist();

        if (null != loaded) {
          playlist = loaded;
          playlist.repeat = repeatMode;
          playlist.order = playOrder;

          syncCurrentPlaylist(playlist);
          setupTrackList();
          startCacheSync();
          // Only the loaded branch saves again here; expandPlaylist asks the manager to save after
          // expanding through SAVE_AFTER_EXPANDING.
          savePlaylist();

          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved list could be loaded, so the list is built anew from the resources, and
        // PLAYLIST_EXPANDED then delivers it.
        expandPlaylist();
      } else if ("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean isPlayingPlaylist = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        Playlist.PlayOrder playOrder = getPlaybackOrder();

        Playlist expanded = Podcast35571_PlaylistManager.getCurrentPlaylist();

        if (null != expanded) {
          playlist = expanded;
          playlist.repeat = repeatMode;
          playlist.order = playOrder;

          syncCurrentPlaylist(playlist);
          setupTrackList();

          // If the audio service is playing the list that we have, put the new list into audio
          // service.
          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }

          supportInvalidateOptionsMenu();
        }

        // The spinner stops whether or not an expanded list arrived.
        hideRefreshProgress();
      } else if ("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

      } else if ("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString =
            intent.getStringExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            // Only an expansion failure stops the refresh spinner; load and save errors change
            // nothing on screen.
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Hands the newly loaded playlist to the audio service, keeping the current track when the
  // service plays the same list.
  private void syncCurrentPlaylist(Playlist newCurrentPlaylist) {
    if ((audioService != null) && (newCurrentPlaylist != null)) {
      Playlist audioServicePlaylist = audioService.getPlaylist();

      if (audioServicePlaylist != null) {
        Playlist.ensureInitialized();
        Playlist current = playlist;
        boolean samePlaylists = true;
        // Compares the local field, not the argument, with the service's list: identity first,
        // then ten fields one by one, items included, so a copy with equal content counts as the
        // same list. A null local list counts as different.
        if (current != audioServicePlaylist) {
          if (current instanceof Playlist) {
            Playlist other = current;
            if (!ObjectUtils.equal(audioServicePlaylist.title, other.title)
                || !ObjectUtils.equal(audioServicePlaylist.activityClass, other.activityClass)
                || !ObjectUtils.equal(audioServicePlaylist.sourceUrl, other.sourceUrl)
                || !ObjectUtils.equal(audioServicePlaylist.folder, other.folder)
                || !ObjectUtils.equal(audioServicePlaylist.order, other.order)
                || !ObjectUtils.equal(audioServicePlaylist.advanceMode, other.advanceMode)
                || !ObjectUtils.equal(audioServicePlaylist.repeat, other.repeat)
                || !ObjectUtils.equal(audioServicePlaylist.timestamp, other.timestamp)
                || !ObjectUtils.equal(audioServicePlaylist.items, other.items)
                || !ObjectUtils.equal(audioServicePlaylist.name, other.name)) {
              samePlaylists = false;
            }
          } else {
            samePlaylists = false;
          }
        }

        // When the lists differ but the service plays this list, the service's current track is
        // located in the new list so that playback keeps its place.
        if (!samePlaylists) {
          if (!audioServicePlaylist.matches(newCurrentPlaylist)) {
            // Not playing this list, so nothing is handed over.
            return;
          }

          // The service's own index is kept while it still points at the item being played.
          // Otherwise the item is searched for by equals and then by uri; for example, a service
          // at index -1 whose current item sits at position 4 of the new list yields 4.
          int currentIndex = audioServicePlaylist.getCurrentIndex();
          if ((currentIndex == -1) || (!AudioItem.isSameTrack(
              audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
            // Look up the playing item in the new playlist.
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = -1;
              if (newCurrentPlaylist.items != null) {
                final int N = newCurrentPlaylist.items.size();
                for (int i = 0; i < N; i++) {
                  if (currentItem.equals(newCurrentPlaylist.items.get(i))) {
                    currentIndex = i;
                    break;
                  }
                }
              }

              if (currentIndex == -1) {
                currentIndex = newCurrentPlaylist.indexOf(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }

          // An index of -1 or one out of range leaves the new list's own current index unchanged.
          if (newCurrentPlaylist.isValidIndex(currentIndex)) {
            newCurrentPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The player state is copied so that the rows and the context menu show the state of the
        // real player.
        newCurrentPlaylist.playbackState = audioService.getState();
      }

      // Also reached when the service had no list, which then simply receives this one.
      audioService.setPlaylist(newCurrentPlaylist);
      audioService.playerType = PLAYER_TYPE;
    }
  }

  /**
   * Reacts to the audio service only while it plays this screen's list; broadcasts that concern
   * other lists return early.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev453956.app912160.broadcast.STATE_CHANGED".equals(action)) {
        // A state change can alter any row's status icon, so the whole list is redrawn.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev453956.app912160.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position defaults to 0 when the extra is missing, and it feeds both the seek bar
          // and the time text.
          int position =
              intent.getIntExtra("com.mivorio.dev453956.app912160.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTimeText(TextFormatter.formatTime(position));
        }
      } else if ("com.mivorio.dev453956.app912160.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev453956.app912160.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev453956.app912160.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.mivorio.dev453956.app912160.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // Playback errors replace the text of the track title view.
          setStatusText(errorMessage);
        }
      }
    }
  }

  /**
   * Reacts to cache broadcasts whatever list is playing; each broadcast is matched by its action.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if (("com.mivorio.dev453956.app912160.AudioCache.broadcast.DOWNLOADED".equals(action))
          || ("com.mivorio.dev453956.app912160.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
        String uri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0)) {
          if (playlist != null) {
            playlist.indexOf(uri);
          }
        }
      } else if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0)) {
          if (playlist != null) {
            // The toast shows only when the deleted uri belongs to this playlist.
            int index = playlist.indexOf(uri);
            if (index != -1) {
              Toast.makeText(Podcast35571.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
      } else if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FILENAME");

        if (filename != null) {
          // Only this screen's two files start a resync; loads of other files are ignored.
          if ((filename.equals(AUDIO_FILENAME)) || (filename.equals(CACHE_FILENAME))) {
            startCacheSync();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.mivorio.dev453956.app912160.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // A null or empty message shows no toast.
          if (errorMessage.length() > 0) {
            Toast.makeText(Podcast35571.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Copies the player position to the seek bar and the time text, and reposts itself every 1000 ms
   * while the player is playing, so it stops by itself after a pause or stop. A position of -1
   * shows 0:00, and once onStop clears seekBar the next run neither updates nor reposts.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TextFormatter.formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Each tick flips the current-time text between visible and invisible; nothing happens before
   * that view has been looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Builds share text of the form "title (artist, album, date) uri", leaving out each missing part
   * and its comma, or just the uri when there is no title, and wraps it in the listening_to
   * string. For example, title "Ep", album "S1", no artist or date and uri "u" give "Ep (S1) u".
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.author;
        String album = item.subtitle;
        String year = item.dateText;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          title += " (";

          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              // The date text is parsed and shown as an abbreviated localized date rather than as
              // the raw string.
              Date date = DateParser.parse(year);
              title += ", "
                  + DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              Date date = DateParser.parse(year);
              title += ", "
                  + DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasYear) {
            Date date = DateParser.parse(year);
            title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_ALL);
          }
          title += ")";
        }

        // A space separates the uri from the text before it.
        if (title.length() > 0) {
          title += " ";
        }
        title += item.uri;

        nowPlaying = title;
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          nowPlaying = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * True when the service is known and its list matches ours; it guards each broadcast in
   * AudioServiceReceiver and chooses how the prev and next buttons act.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null)
        && (playlist.matches(audioService.getPlaylist()));
  }

  /**
   * The repeat mode that setRepeatMode stored last, or the default when none was chosen.
   */
  private Playlist.RepeatMode getStoredRepeatMode() {
    SharedPreferences prefs =
        getSharedPreferences(REPEAT_PREFERENCES, MODE_PRIVATE);
    // valueOf throws if the stored name is not a RepeatMode constant; setRepeatMode stores only
    // name() values.
    return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, getDefaultRepeatMode().name()));
  }

  /**
   * Applies the repeat mode to the service, to the local list and to the shared preference, then
   * shows message in a reused toast. The options menu passes null, which shows nothing, while the
   * repeat button passes a message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }

    if (playlist != null) {
      playlist.repeat = repeat;
    }

    SharedPreferences prefs =
        getSharedPreferences(REPEAT_PREFERENCES, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeat.name());

        // commit writes synchronously, so the next button tap reads the new mode back through
        // getStoredRepeatMode.
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      if (message != null) {
        if (message.length() > 0) {
          // One toast is created lazily and reused, so repeated taps replace its text instead of
          // queueing new toasts.
          if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }

          if (toast != null) {
            toast.setText(message);
            toast.show();
          }
        }
      }
    }
  }

  /**
   * Sets the list's current index, then starts the audio service on that track, seeking to the
   * saved progress when the cache service has one. The item comes from the adapter's playlist, so
   * nothing plays before the adapter exists, for an index it has no item for, or while
   * audioService is null.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioItem trackItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      trackItem = (adapter.playlist != null) ? adapter.playlist.getItem(index) : null;
    }

    if ((trackItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE;
      audioService.setPendingStart(true);

      Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev453956.app912160.extra.TRACK_INDEX", index);
      // Only a progress of 0 or more is sent as SEEK_TO.
      if (cacheService != null) {
        int progress = cacheService.getProgress(trackItem.uri);
        if (progress >= 0) {
          intent.putExtra("com.mivorio.dev453956.app912160.extra.SEEK_TO", progress);
        }
      }

      startService(intent);

      // Cleared so that the next setStatusText looks the title view up again.
      titleView = null;

      // Binds with the same start intent when not yet bound; audioBindRequested makes onStop
      // unbind it later.
      if (!audioBound) {
        audioBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Before API level 23 there is no runtime check for writing settings, so the answer is true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    switch (soundType) {
      case RINGTONE_TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RINGTONE_TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RINGTONE_TYPE_RINGTONE:
        return getString(R.string.ringtone);
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
  }

  /**
   * Checks, in this order, mounted writable storage, a playlist, a valid item, a source that is
   * not live and, for ringtones only, a phone; each failure shows a toast and returns. When every
   * check passes, SetRingtoneService is started with the item, the list folder and the type, and
   * its result comes back through SetRingtoneReceiver.
   */
  private void setSoundAs(int trackIndex, int soundType) {
    String extStorageState = Environment.getExternalStorageState();
    boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState);
    if (!extStorageAvailable) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        if (item.source.isLive()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
              Toast.LENGTH_LONG).show();
          return;
        }

        // Without a telephony manager the device is treated as a phone.
        TelephonyManager phoneManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone =
            (phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        // Notification and alarm sounds are still allowed on devices without a phone.
        if ((!hasPhone) && (soundType == RINGTONE_TYPE_RINGTONE)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        // The playlist folder is passed along to locate the audio file.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev453956.app912160.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev453956.app912160.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra("com.mivorio.dev453956.app912160.SetRingtoneService.RINGTONE_TYPE",
            soundType);

        // The work runs in the service, so this call returns at once.
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Stores the request before showing the rationale, so that onActivityResult can replay it when
   * the settings screen returns; a negative answer or a cancel drops it.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showPermissionRationale(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // Opens the settings page of this package so the user can grant the write-settings
                // right.
                intent.setData(Uri.parse("package:com.mivorio.dev453956.app912160"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Both buttons share okListener, which tells them apart by switching on which; the cancel
   * listener covers back presses and taps outside the dialog.
   */
  private void showPermissionRationale(String message,
      DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Runs the stored sound request when the first result is granted, taking the track from
   * pendingTrackIndex.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundAs(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
        }
        break;
      case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundAs(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundAs(pendingTrackIndex, RINGTONE_TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending pair is reset after any result, including request codes handed to the
    // superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  // Sets the sound once the storage permission is granted, asking for it first if needed.
  private void setSoundWithPermission(int requestCode, int trackIndex) {
    // Stored first, so the permission callback knows which sound and which track to set.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // When a rationale is due, the dialog requests the permission on OK with the stored code;
      // otherwise the system prompt is requested at once. Both paths return here and finish in
      // onRequestPermissionsResult.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showPermissionRationale(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Podcast35571.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }

      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }

    // With the permission already held, the code picks the sound type directly; an unknown code
    // does nothing.
    switch (requestCode) {
      case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
        setSoundAs(trackIndex, RINGTONE_TYPE_RINGTONE);
        break;
      case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        setSoundAs(trackIndex, RINGTONE_TYPE_NOTIFICATION);
        break;
      case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
        setSoundAs(trackIndex, RINGTONE_TYPE_ALARM);
        break;
      default:
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved list file, with expiryMillis as its
   * maximum age; callers pass DAY_IN_MILLIS or 0. The answer arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long expiryMillis) {
    final Intent action = new Intent(
        "com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.action.LOAD", null, this,
        Podcast35571_PlaylistManager.class);
    action.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    action.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.MAX_AGE_MILLISECS",
        expiryMillis);
    startService(action);
  }

  /** Shows the track info dialog for the item.
   *
   * @param item Item to show.
   * @param streamStats Stream statistics to show. */
  void showTrackInfo(final AudioItem item, final StreamStats streamStats) {
    // Cleared first, so a state saved from now on does not restart the lookup.
    infoTask = null;
    pendingInfoItem = null;

    // The dialogs are updated on the main thread.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, streamStats);
          // The scroll goes back to the top for each new item; the saved value is used only when
          // the activity is recreated.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields from the item. When real stream statistics are given, it adds the
   * stream title to the track title and builds the status, listener, peak, maximum and bitrate
   * lines. Artist, album and year are set empty, so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, StreamStats stats) {
    String shoutcast;
    // StreamStats.empty() is compared by identity, so only that shared instance, or null, counts
    // as no statistics.
    if ((stats != null) && (stats != StreamStats.empty())) {
      String separator = System.getProperty("line.separator");
      // For example, title "Show" with stream title "Song" gives "Show", two line separators, then
      // "Song"; an empty stream title leaves just "Show".
      trackTitle = stats.getStreamTitle().length() > 0
          ? item.title + separator + separator + stats.getStreamTitle() : item.title;
      // A non-zero status selects the online text; zero selects offline.
      shoutcast = getString(
          stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + separator
          + getString(R.string.metadata_current_listeners, stats.currentListeners,
              stats.uniqueListeners)
          + separator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
          + separator + getString(R.string.metadata_max_listeners, stats.maxListeners)
          + separator + getString(R.string.metadata_bitrate, stats.bitrate);
    } else {
      trackTitle = item.title;
      shoutcast = "";
    }
    trackShoutcast = shoutcast;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Returns false without a cache service or with a null or empty path.
   */
  private boolean cacheFileExists(String path) {
    return (cacheService != null) && (path != null) && (path.length() > 0)
        && new File(path).exists();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * False for null or for the uri stored in lastBadHtml; it decides whether a live item's stream
   * statistics are fetched.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise refreshSpinning records
   * the request, and onCreateOptionsMenu replays it.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Collapses the action view if there is one, and always drops any recorded request.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Keeps the text for the bundle and writes it to the track title view, looking the view up again
   * after playTrackAt or onStop has cleared it.
   */
  private void setStatusText(String text) {
    statusText = text;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * The view is looked up once and cached; onStop does not clear it.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * execute runs AsyncTasks one at a time on the serial executor, so passes started close
   * together, for instance by both service connections, run in turn.
   */
  private void startCacheSync() {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute();
    }
  }

  /**
   * Publishes a list built here without items, with this screen's name, manual advance, repeat OFF
   * and the episode activity class. It then asks the manager to fill that list from the four
   * resource arrays and save it. The spinner runs until PLAYLIST_EXPANDED or an expansion ERROR
   * arrives.
   */
  private void expandPlaylist() {
    Intent action = new Intent(
        "com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast35571_PlaylistManager.class);

    Playlist.Builder playlistBuilder = new Playlist.Builder(this);
    playlistBuilder.name = "Podcast35571/podcast_playlist_912160_453956_35571";
    playlistBuilder.advance = Playlist.AdvanceMode.MANUAL;
    playlistBuilder.playOrder = getPlaybackOrder();
    playlistBuilder.repeat = Playlist.RepeatMode.OFF;
    playlistBuilder.activityClass = "com.mivorio.dev453956.app912160.Podcast35571_Episode";
    Podcast35571_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    action.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast35571_track_files);
    action.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast35571_track_titles);
    action.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast35571_track_descriptions);
    action.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast35571_track_types);
    action.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    action.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(action);

    showRefreshProgress();
  }

  /**
   * On the first call, creates the adapter; later calls only swap in the current list and the
   * cache service. It then restores the saved scroll position and, when the audio service is
   * known, plays a pending autoPlayTrack, or track 0 for resumeFromStart, if the player is
   * preparing or is paused on another list.
   */
  private void setupTrackList() {
    if (recyclerView == null) {
      return;
    }

    // The adapter gets this activity as row-click and context-menu listener.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, cacheService));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (cacheService != null) {
          adapter.setCacheHandler(cacheService);
        }
      }
    }

    // listIndex is written by savePlaybackState; it reads as 0 when nothing has been saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int pos = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean playerHasPlaylist = playlist.matches(audioService.getPlaylist());
        // For example, autoPlayTrack 2 while the service is paused on another list starts track 2;
        // while it plays something, nothing starts, yet the request is still dropped.
        if ((audioService.isPreparing())
            || ((audioService.isPaused()) && (!playerHasPlaylist))) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!resumeFromStart) {
          return;
        }
        boolean playerHasPlaylist = playlist.matches(audioService.getPlaylist());
        if ((audioService.isPreparing())
            || ((audioService.isPaused()) && (!playerHasPlaylist))) {
          playTrackAt(0);
        }
      }
      resumeFromStart = false;
    }
  }

  private Playlist.PlayOrder getPlaybackOrder() {
    Playlist.PlayOrder playbackOrder = Playlist.PlayOrder.SEQUENTIAL;
    if (playbackOrder == null) {
      if (playlist != null) {
        playbackOrder = playlist.order;
      } else if (audioService != null) {
        playbackOrder = audioService.getPlaybackOrder();
      } else {
        playbackOrder = Playlist.PlayOrder.SEQUENTIAL;
      }
    }
    return playbackOrder;
  }

  /**
   * Saves the first fully visible row as listIndex, or 0 when none is fully visible, together with
   * the list's playback state name and current index, in this activity's own preferences. It is
   * called from onPause and before a refresh.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Puts the local list into the manager's static slot before starting SAVE, since the intent
   * carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.action.SAVE", null, this,
        Podcast35571_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    Podcast35571_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Opens the episode screen for the tapped row: the list travels through the manager's static
   * slot and the index through TRACK_INDEX. A negative index does nothing, and
   * AdLoader.runWithInterstitial performs the start.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }

    Intent intent = new Intent(this, Podcast35571_Episode.class);
    // CLEAR_TOP reuses an episode screen that is already in the task stack and closes the screens
    // above it.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast35571_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.runWithInterstitial(this, new ActivityStarter(this, intent));
  }

  /**
   * Builds a row's menu from the cache and player state. Items that can be downloaded but are not
   * cached get download, cancel and stream entries, while other items get play and delete entries;
   * both kinds get pause, stop and rewind where they apply. Without a cache service only info and
   * share are added, and each entry's item id is the row position.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (cacheService != null) {
        if ((item != null) && item.isDownloadable() && !item.isStreamOnly()
            && !cacheService.isInCache(item.uri)) {
          if (downloadEnabled) {
            CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
            // For example, status NONE allows both download entries, and STREAMING allows plain
            // download but not download-and-play; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
            // allow neither.
            boolean canDownload = (status != CacheItem.CacheStatus.QUEUED)
                && (status != CacheItem.CacheStatus.DOWNLOADING)
                && (status != CacheItem.CacheStatus.DOWNLOADED)
                && (status != CacheItem.CacheStatus.PLAYING);

            if (canDownload) {
              if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(MENU_GROUP_DOWNLOAD_THEN_PLAY, position, Menu.NONE,
                    R.string.audio_context_menu_download_and_play);
              }

              menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
          }

          boolean isDownloading =
              cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
          if (isDownloading) {
            menu.add(MENU_GROUP_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
          }

          CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
          // Streaming is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          boolean canStream = (status != CacheItem.CacheStatus.STREAMING)
              && (status != CacheItem.CacheStatus.DOWNLOADING)
              && (status != CacheItem.CacheStatus.DOWNLOADED)
              && (status != CacheItem.CacheStatus.PLAYING);
          if (canStream) {
            menu.add(MENU_GROUP_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
          }

          // A row is current only when the service plays this list and the list's current index is
          // this row.
          boolean currentTrack = audioService != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (currentTrack && audioService.isPlaying()) {
            menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
          }

          if (currentTrack && ((audioService.isPlaying()) || (audioService.isPaused()))) {
            menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

            // Rewind needs a player position above 0 on the current row, or saved cache progress
            // above 0 on any other row.
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getProgress(item.uri) > 0) {
            menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
          }
        } else {
          boolean currentTrack = audioService != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          // Here the state comes from the local list's playbackState, which syncCurrentPlaylist
          // copies from the service.
          AudioService.PlaybackState state = playlist.playbackState;
          if (!currentTrack || state != AudioService.PlaybackState.Playing) {
            menu.add(MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
          }

          if (currentTrack) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
            }

            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            }

            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (cacheService.getProgress(item.uri) > 0) {
            menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
          }

          // Delete is offered only for an item the cache service reports as cached.
          if ((item != null) && (cacheService.isInCache(item.uri))) {
            menu.add(MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
          }
        }
      }
      // Info is added for every valid row, even without a cache service.
      menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // After the settings screen, the stored request is replayed only if the write right is now
    // granted and both pending values are set; the replay still passes through the storage
    // permission step.
    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Handles the player buttons. Play and the transport buttons go to the audio service as intents,
   * and the repeat indicator cycles the stored repeat mode.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();

      // Hands the list to the service and starts it at the list's current index, or at 0 when
      // there is no list.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;

          Intent intent =
              new Intent(audioService.getStartAction(), null, this, audioService.getClass());
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev453956.app912160.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev453956.app912160.extra.PLAYER_TYPE", PLAYER_TYPE);

          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this list, prev and next are sent to it; otherwise only the local
        // current index moves and the rows redraw, so a later play starts from there.
        if (isPlayingThisPlaylist()) {
          startService(
              new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.PlayOrder order;

        order = getPlaybackOrder();
        if (order == Playlist.PlayOrder.SEQUENTIAL) {
          order = Playlist.PlayOrder.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {
          order = Playlist.PlayOrder.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }

      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeat;
        String message;

        // Each tap moves on from the mode last chosen: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        repeat = getStoredRepeatMode();
        switch (repeat) {
          case OFF:
            repeat = Playlist.RepeatMode.ONE_TRACK;
            message = getString(R.string.repeating_current_song);
            setRepeatMode(repeat, message);
            break;
          case ALL_TRACKS:
            repeat = Playlist.RepeatMode.OFF;
            message = getString(R.string.repeat_is_off);
            setRepeatMode(repeat, message);
            break;
          case ONE_TRACK:
            repeat = Playlist.RepeatMode.ALL_TRACKS;
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(repeat, message);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * The item id is the row position set when the menu was built; -1 marks an entry added
   * elsewhere, which the superclass handles.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Info is handled before the switch: storing the item and showing the wait dialog makes
    // onPrepareDialog start the lookup.
    if (groupId == MENU_GROUP_TRACK_INFO) {
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(index);
        if (trackItem != null) {
          trackItem.source.isLive();
          pendingInfoItem = trackItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    switch (groupId) {
      // Each sound entry needs the write-settings right first and the storage permission second;
      // without the first, the settings screen is offered and the request resumes in
      // onActivityResult.
      case MENU_GROUP_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
          } else {
            requestWriteSettingsPermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE,
                index);
          }
        }
        return true;
      case MENU_GROUP_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                index);
          } else {
            requestWriteSettingsPermission(
                REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
          }
        }
        return true;
      case MENU_GROUP_ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, index);
          } else {
            requestWriteSettingsPermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, index);
          }
        }
        return true;
      case MENU_GROUP_SHARE:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              String nowPlaying = buildNowPlayingText(trackItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                    NavigationResolver.resolveTitle(this, navigationIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      case MENU_GROUP_DOWNLOAD_THEN_PLAY:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.source.isLive()) {
            // A fresh request code keeps this play intent from matching one made earlier for
            // another track, which would otherwise be returned with that track's extras.
            int playRequestCode = RequestCodes.next();
            PendingIntent playIntent =
                createPlayIntent(this, playlist, index, trackItem.title, playRequestCode);
            if (playIntent != null) {
              // With the cache service bound, the download starts directly; otherwise an intent
              // starts the service with the same uri, autoplay flag and play intent.
              if (cacheService != null) {
                cacheService.startDownload(trackItem.uri, false, true, playIntent);
              } else {
                Intent downloadIntent = new Intent(
                    "com.mivorio.dev453956.app912160.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI",
                    trackItem.uri);
                downloadIntent.putExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY_INTENT",
                    playIntent);
                startService(downloadIntent);
              }

              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      case MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.source.isLive()) {
            if (cacheService != null) {
              cacheService.download(trackItem.uri, false);
            } else {
              Intent intent = new Intent(
                  "com.mivorio.dev453956.app912160.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", trackItem.uri);
              intent.putExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      case MENU_GROUP_CANCEL:
        if ((playlist != null) && (cacheService != null)) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null) {
            cacheService.cancelDownload(trackItem.uri);
          }
        }
        return true;
      // Stream and play share playTrackAt; which of the two happens is left to the audio service.
      case MENU_GROUP_STREAM:
      case MENU_GROUP_PLAY:
        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      case MENU_GROUP_PAUSE:
        // Pause and stop act only when the row is the current track of the list the service plays.
        if ((audioService != null) && (playlist != null)
            && (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)))) {
          audioService.playerType = PLAYER_TYPE;
          audioService.setPendingStart(true);
          Intent intent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      case MENU_GROUP_STOP:
        if ((audioService != null) && (playlist != null)
            && (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)))) {
          audioService.playerType = PLAYER_TYPE;
          audioService.setPendingStart(true);
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      case MENU_GROUP_REWIND:
        // For the playing row, the player seeks to 0 and the saved progress is cleared; for any
        // other row only the saved progress is cleared, keyed by playlist.getFile(index). With no
        // cache service, a row that is not playing changes nothing.
        if ((audioService != null) && (playlist != null)) {
          boolean updateDisplay = false;
          if (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
            audioService.playerType = PLAYER_TYPE;
            audioService.setPendingStart(true);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setProgress(playlist.getFile(index), 0);
            }

            updateDisplay = true;
          } else if (cacheService != null) {
            // The track is not playing, so its saved position is reset.
            cacheService.setProgress(playlist.getFile(index), 0);

            updateDisplay = true;
          }

          if (updateDisplay) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case MENU_GROUP_DELETE:
        // The bound service deletes the file directly; otherwise a DELETE intent starts the
        // service, and the DELETED broadcast triggers the toast.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null) {
            if (cacheService != null) {
              cacheService.deleteCache(trackItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev453956.app912160.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", trackItem.uri);
              startService(intent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Sets up the list view, restores the dialog and refresh state from the bundle, reads
   * AutoPlayTrack, and obtains the playlist in one of three ways: wait for a load or expansion
   * already running in the manager, load the saved file through the manager, or build the list
   * synchronously from the four resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast35571_activity_title);

    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Find this screen's place in the navigation array once.
    if (navigationIndex == -1) {
      navigationIndex = NavigationResolver.resolveNavigationIndex(this);
    }

    boolean wantsTrackInfo;
    // A restored pendingInfoItem also counts as wanting info, which makes the load below pass an
    // age of 0.
    if (savedInstanceState != null) {
      wantsTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      showingTrackInfo = wantsTrackInfo;
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingInfoItem != null) {
        wantsTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setStatusText(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean(STATE_PROGRESS_STARTED);
      refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
    } else {
      wantsTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    resumeFromStart = false;

    if (!Podcast35571_PlaylistManager.isLoadingOrExpanding(this)) {
      // No thread is loading the playlist: load a saved one, or build it from the resources.
      playlistExpandable = Playlist.hasSaved(this);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 0 is passed when the track info dialog is showing or a lookup was pending.
        loadPlaylist(!showingTrackInfo && !wantsTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Podcast35571/podcast_playlist_912160_453956_35571";

        playlistBuilder.state = Playlist.Builder.State.LOADING;
        Resources res = getResources();
        String[] fileArray = res.getStringArray(R.array.Podcast35571_track_files);
        String[] titleArray = res.getStringArray(R.array.Podcast35571_track_titles);
        String[] descArray = res.getStringArray(R.array.Podcast35571_track_descriptions);
        String[] typeArray = res.getStringArray(R.array.Podcast35571_track_types);

        playlistBuilder.items = null;
        playlistBuilder.state = Playlist.Builder.State.LOADING;

        fill: {
          // The arrays are used only when all four exist and have the same length; otherwise items
          // stays null.
          if ((fileArray != null) && (titleArray != null) && (descArray != null) && (typeArray != null)
              && (fileArray.length == titleArray.length) && (fileArray.length == descArray.length)
              && (fileArray.length == typeArray.length)) {
            playlistBuilder.items = new ArrayList<>(fileArray.length);

            for (int i = 0, n = fileArray.length; i < n; i++) {
              // A CANCELLED builder leaves the block without setting timestamp or the DONE state.
              if (playlistBuilder.state == Playlist.Builder.State.CANCELLED) {
                break fill;
              }

              String file = fileArray[i];
              // valueOf throws for a type string that is not an AudioItem.Source constant, so
              // every entry of the types array must name one.
              AudioItem.Source trackType = AudioItem.Source.valueOf(typeArray[i]);

              AudioItem.Builder builder = new AudioItem.Builder();
              builder.uri = file;
              builder.title = titleArray[i];
              builder.description = descArray[i];
              builder.source = trackType;
              AudioItem item = builder.build();
              playlistBuilder.items.add(item);
            }
          }

          // The timestamp and the DONE state are also set when the arrays did not match.
          playlistBuilder.timestamp = System.currentTimeMillis();
          playlistBuilder.state = Playlist.Builder.State.DONE;
        }

        playlistBuilder.advance = Playlist.AdvanceMode.MANUAL;
        playlistBuilder.playOrder = getPlaybackOrder();
        playlistBuilder.repeat = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClass = "com.mivorio.dev453956.app912160.Podcast35571_Episode";

        playlist = playlistBuilder.build();
        setupTrackList();
      }
    } else {
      // On a fresh start, the flags come from whether a saved list exists; after recreation the
      // restored bundle values are kept.
      if (savedInstanceState == null) {
        refreshNeeded = Playlist.hasSaved(this);
        playlistExpandable = refreshNeeded;
      }

      if (Podcast35571_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Makes the volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

    // Keeps initialRotation at -1 when no display is returned.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }
  }

  /**
   * Called once per id until removeDialog. The info dialog only inflates its view here, and
   * onPrepareDialog fills it on each show; both of its dismiss paths clear showingTrackInfo so it
   * is not restored.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);

        return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);

        // Cancelling the wait dialog stops the lookup and removes the dialog, so the next request
        // builds it anew; with no task running, the cancel only dismisses it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;

              pendingInfoItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Inflates the options menu, keeps or removes the share item, and keeps refreshMenuItem only
   * while refreshNeeded is true.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // A spinner requested before the menu existed starts here, now that the item can expand.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
  }

  @Override
  protected void onDestroy() {
    // Stops any running lookup, so no result arrives after the activity is gone.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingInfoItem = null;
    // audioService is dropped only here; onStop unbinds but keeps the reference.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Opens the episode screen at the current index only when the service plays this list;
      // otherwise a toast reports that there is no current track.
      case R.id.goto_current_track:
        if (playlist != null && audioService != null) {
          boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
          int index = playlist.getCurrentIndex();
          if (isPlayingPlaylist && (index != -1)) {
            Intent intent = new Intent(this, Podcast35571_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast35571_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
            return true;
          }
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      case R.id.preferences:
        Intent openPreferences = new Intent(this, PodcastPreferences.class);
        this.startActivity(openPreferences);
        return true;
      // Saves the scroll and player state before the list is rebuilt by expansion.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      // Applies the mode without a toast; without a list, the item falls through to the
      // superclass.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        break;
      // Uses the service's current title and uri first, then the local current item, then the
      // screen title. A title equal to the no_track string is skipped, so for example title "Ep"
      // and uri "u" give the listening_to text for "Ep", a space, then "u".
      case R.id.share: {
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
            nowPlaying = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to,
              NavigationResolver.resolveTitle(this, navigationIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        return true;
      }
      case R.id.shuffle_mode_off: {
        Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll and player state on every pause, so onCreate and setupTrackList can restore
    // the scroll position.
    savePlaybackState();
    configChanging = false;
  }

  /**
   * For the info dialog, shows each of the title, artist, album, year, stream and description
   * sections with its text, or hides it together with its heading and divider when the text is
   * empty. For the wait dialog, starts the lookup for pendingInfoItem, or removes the dialog when
   * there is none.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleView = ((TextView) trackInfoView.findViewById(R.id.title_text));
            if (titleView != null) {
              String title = trackTitle;
              // An item without a title still shows the track_has_no_title text.
              if ((title == null) || (title.length() == 0)) {
                title = getString(R.string.track_has_no_title);
              }
              titleView.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = ((TextView) trackInfoView.findViewById(R.id.artist_text));

            if ((trackArtist != null) && (trackArtist.length() > 0)) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }

              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }

              if (artistView != null) {
                artistView.setText(trackArtist);
                artistView.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }

              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }

              if (artistView != null) {
                artistView.setVisibility(View.GONE);
              }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = ((TextView) trackInfoView.findViewById(R.id.album_text));

            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }

              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }

              if (albumView != null) {
                albumView.setText(trackAlbum);
                albumView.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }

              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }

              if (albumView != null) {
                albumView.setVisibility(View.GONE);
              }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = ((TextView) trackInfoView.findViewById(R.id.year_text));

            if ((trackYear != null) && (trackYear.length() > 0)) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }

              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }

              if (yearView != null) {
                yearView.setText(trackYear);
                yearView.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }

              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }

              if (yearView != null) {
                yearView.setVisibility(View.GONE);
              }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));

            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }

              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }

              if (shoutcastView != null) {
                shoutcastView.setText(trackShoutcast);
                shoutcastView.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }

              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }

              if (shoutcastView != null) {
                shoutcastView.setVisibility(View.GONE);
              }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = ((TextView) trackInfoView.findViewById(R.id.description_text));

            if ((trackDescription != null) && (trackDescription.length() > 0)) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }

              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }

              if (descriptionView != null) {
                descriptionView.setText(trackDescription);
                descriptionView.setVisibility(View.VISIBLE);

                final ScrollView scroller =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                  // Posted so the scroll is applied after layout, once the description has its
                  // height.
                  scroller.post(new Runnable() {
                    @Override
                    public final void run() {
                      scroller.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }

              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }

              if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = pendingInfoItem;
        if (item != null) {
          // Live items fetch stream statistics unless their uri equals lastBadHtml; in that case
          // the details are shown at once without statistics.
          if (item.source.isLive()) {
            if (isNewHtml(item.uri)) {
              this.pendingInfoItem = item;

              FetchTrackInfoResult callback = new FetchTrackInfoResult(this, item);
              FetchTrackInfoTask task = new FetchTrackInfoTask(callback);
              infoTask = task;
              task.execute(new String[] {item.uri});
            } else {
              // Show track info without stream statistics.
              showTrackInfo(item, StreamStats.empty());
            }
            return;
          }

          this.pendingInfoItem = item;

          TrackInfoResult callback = new TrackInfoResult(this, item);

          // Asset items are opened from the app's assets under the list folder when one is set;
          // for example, folder "a" and uri "b.mp3" open "a/b.mp3". If opening fails, the details
          // are shown from the item alone.
          if (item.isAsset()) {
            LoadAssetTask task = new LoadAssetTask(callback);
            infoTask = task;
            try {
              String filename = item.uri;

              String folder = playlist.folder;
              if ((folder != null) && (!"".equals(folder))) {
                filename = folder + "/" + filename;
              }

              task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
            } catch (IOException ioe) {
              ioe.printStackTrace();

              infoTask = null;
              pendingInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
            return;
          }

          // All other items are looked up by uri in a background task, which reports through
          // TrackInfoResult.
          LoadTrackInfoTask task = new LoadTrackInfoTask(callback);
          infoTask = task;
          task.execute(new String[] {item.uri});
          return;
        }

        // Nothing to look up, so the wait dialog is removed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The go-to-current-track item is visible only while the service plays this list and the list
    // has a current index.
    MenuItem goToCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
    if (goToCurrentTrackMenuItem != null) {
      boolean currentTrackEnabled = false;
      if (playlist != null && audioService != null) {
        boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        currentTrackEnabled = (isPlayingPlaylist) && (index != -1);
      }
      goToCurrentTrackMenuItem.setVisible(currentTrackEnabled);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Acts only for a saved list: an EXPANDED status expands again, SAVED reloads with a one-day
    // age, and any other status does nothing.
    if (playlistExpandable) {
      AdLoader.resumeAds();

      final PlaylistStatus status = Podcast35571_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being retained for a configuration change.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved only when set, so onCreate reads null otherwise and starts no lookup.
    if (pendingInfoItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
    }

    outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo) {
      // The live scroll position is read from the dialog view only while the dialog shows;
      // otherwise the key is absent and onCreate falls back to 0.
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }

    outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);

    outState.putBoolean(STATE_PROGRESS_STARTED, refreshSpinning);
    outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
    outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Reloaded on every start, so changes made in the preferences screen take effect on return.
    playMode = PodcastPreferences.getPlayMode(this);

    // The audio service is bound but not started here; BIND_AUTO_CREATE creates it if it is not
    // running.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent serviceIntent = new Intent("com.mivorio.dev453956.app912160.audio.action.START", null,
          this, AudioService.class);

      serviceIntent.putExtra("com.mivorio.dev453956.app912160.extra.PLAYER_TYPE", PLAYER_TYPE);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent serviceIntent = new Intent("com.mivorio.dev453956.app912160.AudioCache.action.START",
          null, getApplicationContext(), AudioCacheService.class);
      // The cache service is both started and bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises its priority while bound.
      startService(serviceIntent);
      bindService(serviceIntent, cacheConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && cacheService != null) {
      cacheService.setCurrentFile(AUDIO_FILENAME);
      cacheService.loadIfNotMissing(CACHE_FILENAME);
    }

    // All four receivers register with the local broadcast manager, so they get only broadcasts
    // sent inside this app.
    if (cacheServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev453956.app912160.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev453956.app912160.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev453956.app912160.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev453956.app912160.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev453956.app912160.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev453956.app912160.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev453956.app912160.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev453956.app912160.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int mainColor, int secondaryColor) {
    // -1 means no main color was found, and the previous value is kept.
    if (mainColor != -1) {
      swatchColor = mainColor;
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves the list only when it came from a saved file and the manager is not already saving or
    // expanding.
    if (playlistExpandable && !Podcast35571_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelling lets the sync loop stop between items; onPostExecute then skips the redraw.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // unbindService does not call onServiceDisconnected, so both flags are reset here and the next
    // onStart binds again. A binding still waiting for its connection is released too.
    // audioService stays set until onDestroy.
    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);

      audioBound = false;
      audioBindRequested = false;
    }

    // The adapter loses its cache handler before the cache service is unbound.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheHandler(null);
    }

    // Called before cacheService is set to null, so the save request can still use it.
    AudioCacheService.requestSave(this, cacheService);

    // Unlike the audio field, cacheService is cleared here, so its users check for null until the
    // next connection.
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (cacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cleared so both are looked up again; a null seekBar also stops progressUpdater from
    // reposting.
    titleView = null;
    seekBar = null;

    // Collapses the spinner and drops any recorded request; onCreate restores it only from a saved
    // bundle.
    hideRefreshProgress();
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast35571_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected void setContentView() {
    // Supplies the audio_main layout, which holds the list, track title and time views that are
    // looked up by id.
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent screens come from the activity_000_classes resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared helper with the "material" argument.
    return parentChecker.isParentReachable(this, "material");
  }
}
