/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. Progress goes both into
 * the volatile status field and into a private shared-preferences entry, so readStatus and the is…
 * helpers can query it from any ContextWrapper. The loaded or expanded playlist lives in a static
 * field that EXPAND and SAVE read, so a LOAD (or setCurrentPlaylist) has to come first. CANCEL is
 * caught in onStartCommand on the calling thread and flags the active loader and expander while a
 * job is still running.
 */
package com.mivorio.dev453956.app912160;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev453956.app912160.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app912160.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35571_PlaylistManager extends IntentService {
	/**
	 * Mirrors the value last passed to setStatus; volatile because the worker writes it while
	 * onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared in this class, so once set, later LOAD requests in the
	 * same instance end as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and is what EXPAND and SAVE operate
	 * on; it changes only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Holds the running job so onStartCommand and onDestroy can cancel it from the main thread;
	 * savePlaylist replaces it with a writer for the save.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Podcast35571_PlaylistManager() {
		super("Podcast35571_PlaylistManager");
	}

	/**
	 * Every action and broadcast string below starts with this prefix, e.g. the LOAD action is
	 * prefix + "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These read the persisted value, so they report the last status written even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent, because queued intents only run after the
		// current job finishes; the loader is cancelled by setting its state, the expander through
		// cancel().
		if((intent != null) && ("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The superclass still queues this intent, CANCEL included, and the CANCEL branch in
		// onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME");
				// Defaults to one day, but createLoadIntent always sends 0, which makes
				// loadPlaylist accept a cache of any age.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // Age in milliseconds after which cached playlist is considered stale (24 hours)
				maxAgeMillis = intent.getLongExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !filename.equals("")) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A result is discarded if any cancel signal arrived during the load; by then
					// loadPlaylist may already have set FRESH and notified AudioService, and the
					// status is overwritten with CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME", filename);
								playlistLoadedIntent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// The status extra tells receivers why: STALE, NOT_FOUND or
							// ERROR_LOADING from loadPlaylist, or still LOADING if the loader
							// ended FAILED without an exception.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever playlist the last load or expand left here; if
				// there is none, it ends as ERROR_EXPANDING with no ids.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra leaves id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int trackFilenamesResId = intent.getIntExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackTitlesResId = intent.getIntExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports ERROR_SAVING
					// for it.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander copies the current playlist's id, title and metadata,
							// then appends tracks from four string arrays read at matching
							// positions.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander !=  null) {
								final String[] trackFilenames = res.getStringArray(trackFilenamesResId);
								final String[] trackTitles = res.getStringArray(trackTitlesResId);
								final String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// A cancel seen after building wins over a built result, so the expanded
					// playlist is dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// The status becomes EXPANDED before AudioService and broadcast
							// receivers are told; a following save then moves it to SAVING and
							// then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.notifyPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								playlistExpandedIntent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(playlistExpandedIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the static playlist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so the stored status is in place before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit(); 
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the current status as the cause; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Returns the playlist only when the cache is readable, not cancelled and fresh enough; every
	 * other path returns null after recording why in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The age is measured against the time the load started. With maxAgeMillis
				// 86,400,000 and a timestamp 90,000,000 ms earlier, age exceeds the limit and the
				// result is STALE.
				final long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() &&  (playlistLoader.state != PlaylistLoader.State.FAILED)) {
					final long age = timeNow - playlistLoader.timestamp;
					// Parses as maxAgeMillis <= 0 OR (0 <= age <= maxAgeMillis), so a zero limit
					// accepts any age, and a future timestamp (negative age) counts as stale.
					if ((maxAgeMillis <= 0) || (age >= 0) && (age <= maxAgeMillis)) {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The playlist is wrapped in a new loader that serialises it, which replaces the reference
	 * that CANCEL and onDestroy act on.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.state = PlaylistLoader.State.RUNNING;
				DataOutputStream outputStream = null;
				try {
					// openFileOutput with MODE_PRIVATE replaces any existing file of that name in
					// the app's private storage.
					outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistLoader.write(outputStream);
					playlistLoader.state = PlaylistLoader.State.FINISHED;
				} catch (IOException e) {
					if (playlistLoader != null) {
						playlistLoader.state = PlaylistLoader.State.FAILED;
					}
					// Rethrown to the outer catch, which falls through to ERROR_SAVING after the
					// stream is closed.
					throw e;
				} finally {
					if (outputStream != null) {
						// The stream is closed even when the flush fails.
						try {
							outputStream.flush();
						} finally {
							outputStream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent saveSuccessIntent = new Intent();
				saveSuccessIntent.setAction("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saveSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveSuccessIntent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(saveSuccessIntent);
				// Returns early so the error path below runs only for invalid arguments or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onDestroy() {
		// Only a pending or running job is marked cancelled, and a loader is left alone while the
		// status is SAVING.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.state == PlaylistLoader.State.PENDING) || (playlistLoader.state == PlaylistLoader.State.RUNNING))) {
			playlistLoader.state = PlaylistLoader.State.CANCELLED;
		}
		if ((playlistExpander != null) && ((playlistExpander.state == PlaylistExpander.State.PENDING) || (playlistExpander.state == PlaylistExpander.State.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Builds a LOAD request with max age 0, so a cached playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev453956.app912160.Podcast35571.PlaylistManager.action.LOAD", null, context, Podcast35571_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev453956.app912160.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
