/*
 * A bound and started service that plays a playlist's episodes with one MediaPlayer. It takes
 * play, pause, stop and skip actions as start intents. It picks the data source: a cached file
 * first, then an asset, a file URI, a local path, or a stream. Through the bound AudioCacheService
 * it keeps per-episode status and the playback position, which it saves on pause, stop and track
 * change and once per second while playing. When it has no list, it waits for the playlist
 * manager, whose notify methods post the list to the main thread. State changes go out as local
 * broadcasts and as a foreground notification shown while playing.
 */
package com.mivorio.dev453956.app912160;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the episodes of a playlist with MediaPlayer: from the downloaded file when the cache has
 * it, from the app's assets, or streamed from the URL. Screens bind to it (ServiceBinder) and send
 * it the actions below; it reports through local broadcasts.
 */
public class AudioService extends Service {
	/**
	 * Preparing lasts from prepareAsync until onPrepared; pause during it gives Paused without a
	 * prepared player.
	 */
	public enum PlaybackState {
		Playing,
		Paused,
		Stopped,
		Preparing
	}

	private static final String PKG = "com.mivorio.dev453956.app912160";
	private static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PKG + ".audio.action.STOP";
	private static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
	private static final String EXTRA = PKG + ".extra.";
	private static final String BROADCAST = PKG + ".broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * Used both as the notification id and as the request code of its content PendingIntent.
	 */
	private static final int NOTIFICATION_ID = 35571;

	/** The running service, for the playlist manager's static calls. Main thread only. */
	private static AudioService instance;

	/** The player type of the screen that handed over the playlist (2 for the podcast screens). */
	public int playerType;
	/** Index in the playlist of the loaded track, -1 when none. */
	public int trackIndex = -1;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	/**
	 * All playback work runs on the main thread; the position ticker and offered playlists are
	 * posted through this handler.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * Volatile, so callers on other threads see the latest state without holding a lock.
	 */
	private volatile PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String title;
	/**
	 * True only from onPrepared until releasePlayer; isLoaded, and with it getPosition and
	 * saveProgress, rely on it.
	 */
	private boolean prepared;
	/**
	 * Set for each track in play; true only when the source is a plain URL, which makes Playing
	 * show as STREAMING in the cache.
	 */
	private boolean streaming;
	/**
	 * Wishes recorded while preparing and applied by onPrepared. seekWhenPrepared seeks only when
	 * above 0, so -1 and 0 both mean from the start.
	 */
	private boolean playWhenPrepared;
	private int seekWhenPrepared;
	/**
	 * Set by a screen that is about to start playback, so onUnbind does not end a stopped service
	 * in between. The PLAY action clears it.
	 */
	private boolean pendingStart;
	private boolean foreground;

	/** A play request waiting for the playlist manager to load the list. */
	private boolean waitingForPlaylist;
	private String waitingPlaylistId;
	private int waitingIndex = -1;
	private int waitingSeek = -1;

	private AudioCacheService cacheService;
	/**
	 * True from a successful bindService until onServiceConnected. While it is set, withCache
	 * queues its tasks instead of running them.
	 */
	private boolean cacheBinding;
	/**
	 * Tasks waiting for the cache connection, run in the order they were added.
	 */
	private final List<Runnable> afterCacheBind = new ArrayList<Runnable>();

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheBinding = false;
			// A binder of any other kind is unbound and the queued tasks still run with
			// cacheService null, so playback goes on without cache lookups or saved positions.
			if (service instanceof ServiceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			} else {
				unbindService(this);
			}
			runAfterCacheBind();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * Runs once per second while Playing and reposts itself. Each run broadcasts the position and
	 * stores it in the cache, so a saved position is at most about a second old. Any other state
	 * ends the chain, and setState and releasePlayer remove a pending run.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				int position = getPosition();
				if (position >= 0) {
					Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
					intent.putExtra(EXTRA + "SEEK_POSITION", position);
					intent.putExtra(EXTRA + "FILE", currentItem.uri);
					broadcastManager.sendBroadcast(intent);
					if (cacheService != null) {
						cacheService.setProgress(currentItem.uri, position);
					}
				}
				handler.postDelayed(this, 1000L);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// On API 26 and later a notification needs an existing channel, so the channel is created
		// before showNotification can run.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Binding starts at creation, so the first PLAY usually finds the cache already connected.
		bindCache();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// With no screen left, an idle service ends unless a screen said a start may follow.
		if ((state == PlaybackState.Stopped) && !pendingStart) {
			stopSelf();
		}
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}
		final String action = intent.getAction();
		// The player type only changes when the intent carries one; other actions keep the last
		// value.
		if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			pendingStart = false;
			// The cache is asked first, so that a downloaded file is played from storage.
			withCache(new Runnable() {
				@Override
				public void run() {
					handlePlay(intent);
				}
			});
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
			skip(ACTION_NEXT.equals(action));
		}
		// Not sticky: the system does not recreate the service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionTicker);
		releasePlayer();
		hideNotification();
		// An unfinished binding is unbound too, so no connection callback arrives after
		// destruction.
		if (cacheService != null || cacheBinding) {
			unbindService(cacheConnection);
			cacheService = null;
			cacheBinding = false;
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	// ---- what the screens call

	public String getStartAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The list that PLAY, previous and next work on. The loaded track keeps playing; a new copy of
	 * the same list takes over its index.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// The track index is looked up with isSameAs. Example: the loaded episode is item 3 of the
		// new list, so trackIndex becomes 3, and when the new list matches the old one its current
		// index is moved to 3. A loaded track absent from the list leaves trackIndex at -1.
		Playlist old = playlist;
		playlist = newPlaylist;
		if (playlist != null) {
			playlist.playbackState = state;
			trackIndex = -1;
			if (currentItem != null) {
				for (int i = 0, n = playlist.size(); i < n; i++) {
					if (currentItem.isSameAs(playlist.getItem(i))) {
						trackIndex = i;
						break;
					}
				}
			}
			if ((trackIndex != -1) && (old != null) && (old != playlist) && playlist.matches(old)) {
				playlist.setCurrentIndex(trackIndex);
			}
		}
	}

	public void setPendingStart(boolean pendingStart) {
		this.pendingStart = pendingStart;
	}

	public int getPlayerType() {
		return playerType;
	}

	public PlaybackState getState() {
		return state;
	}

	/** The loaded track, or an empty item when there is none. */
	public AudioItem getCurrentItem() {
		return (currentItem != null) ? currentItem : AudioItem.empty();
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public String getTrackTitle() {
		if (title != null && title.length() > 0) {
			return title;
		}
		return getString(R.string.no_track);
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/** A track is prepared in the player (playing or paused). */
	public boolean isLoaded() {
		return prepared && (player != null);
	}

	public boolean isStreaming() {
		return (currentItem != null) && streaming && (state != PlaybackState.Stopped);
	}

	public boolean isPlayingCached() {
		return (currentItem != null) && !streaming && (state != PlaybackState.Stopped);
	}

	/** Position in ms, -1 when no track is loaded. */
	public int getPosition() {
		if (isLoaded()) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	/** Length in ms of the loaded track; otherwise the item's own length, or 0. */
	public int getDuration() {
		if (isLoaded()) {
			return player.getDuration();
		}
		// The item's length is in seconds. Example: 1800 becomes 1800000 ms before the player
		// knows the real length.
		return (currentItem != null) ? currentItem.duration * 1000 : 0;
	}

	/**
	 * Before preparing finishes the seek is kept for onPrepared; in Stopped it is ignored.
	 */
	public void seekTo(int millis) {
		if (isLoaded()) {
			player.seekTo(millis);
		} else if (state == PlaybackState.Preparing) {
			seekWhenPrepared = millis;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeat) {
		if (playlist != null) {
			playlist.repeat = repeat;
		}
	}

	public Playlist.PlayOrder getPlaybackOrder() {
		return (playlist != null) ? playlist.order : Playlist.PlayOrder.SEQUENTIAL;
	}

	/** The playlist manager read the saved list (on its worker thread). */
	static void notifyPlaylistLoaded(final Playlist loaded) {
		offerPlaylist(loaded);
	}

	/** The playlist manager rebuilt the list (on its worker thread). */
	static void notifyPlaylistExpanded(final Playlist expanded) {
		offerPlaylist(expanded);
	}

	/**
	 * Called from the manager's worker thread, so the list is posted to the main thread, where
	 * instance is read. Empty lists and lists offered after the service ended are dropped.
	 */
	private static void offerPlaylist(final Playlist offered) {
		if ((offered == null) || (offered.size() == 0)) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.takePlaylist(offered);
				}
			}
		});
	}

	// ---- playback

	private void takePlaylist(Playlist offered) {
		// A request without a playlist id takes the first list offered; one with an id ignores
		// other lists and keeps waiting. With no request waiting, an offered list only replaces a
		// missing one.
		if (waitingForPlaylist) {
			if (waitingPlaylistId == null || waitingPlaylistId.equals(offered.id)) {
				waitingForPlaylist = false;
				setPlaylist(offered);
				play(waitingIndex < 0 ? offered.getCurrentIndex() : waitingIndex, waitingSeek);
			}
		} else if (playlist == null) {
			setPlaylist(offered);
		}
	}

	private void handlePlay(Intent intent) {
		// Missing extras give null, -1 and -1: the current list, its current index and the saved
		// or start position.
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
		String newTitle = intent.getStringExtra(EXTRA + "TITLE");
		if (newTitle != null) {
			title = newTitle;
		}
		// Example: PLAYLIST_ID "b" while list "a" is held counts as no list, and the request waits
		// for "b".
		if ((playlist == null) || (playlist.size() == 0)
				|| ((playlistId != null) && !playlistId.equals(playlist.id))) {
			// No list to play from: the manager is asked to load the saved one, and the request
			// waits for it.
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (loadIntent == null) {
				sendError(getString(R.string.error_no_playlist));
				return;
			}
			// The request is stored before the load intent is sent, so takePlaylist finds it when
			// the list arrives.
			waitingForPlaylist = true;
			waitingPlaylistId = playlistId;
			waitingIndex = index;
			waitingSeek = seek;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				waitingForPlaylist = false;
				sendError(getString(R.string.error_no_playlist));
			}
			return;
		}
		play(index < 0 ? playlist.getCurrentIndex() : index, seek);
	}

	/** Plays the playlist's item at index from seek ms (from the start or where it is when < 0). */
	private void play(int index, int seek) {
		// An index the list cannot resolve gives null and the request is dropped.
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// Same track, player present and not stopped: the player is reused instead of being
		// rebuilt.
		if ((currentItem != null) && currentItem.isSameAs(item) && (player != null)
				&& (state != PlaybackState.Stopped)) {
			// The same track is loaded: resume it, from seek when one is given.
			trackIndex = index;
			// While preparing, the wishes are only recorded; onPrepared starts and seeks.
			if (state == PlaybackState.Preparing) {
				playWhenPrepared = true;
				if (seek >= 0) {
					seekWhenPrepared = seek;
				}
				return;
			}
			if (seek >= 0) {
				player.seekTo(seek);
			}
			if (state != PlaybackState.Playing) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}

		// Worked out before currentItem changes. The same episode at another index still counts as
		// changed, since the index differs.
		boolean trackChanged = (index != trackIndex) || (currentItem == null) || !currentItem.isSameAs(item);
		// The old position is saved before release, because saveProgress needs a loaded player.
		if ((currentItem != null) && (state != PlaybackState.Stopped) && !currentItem.isSameAs(item)) {
			// The track that played until now shows as stopped.
			saveProgress();
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
		// Runs again for the cases above that did not release, such as a stopped or reloaded
		// track.
		releasePlayer();
		currentItem = item;
		trackIndex = index;
		if (trackChanged) {
			title = null;
			Intent changed = new Intent(BROADCAST + "TRACK_CHANGED");
			changed.putExtra(EXTRA + "TRACK_INDEX", index);
			broadcastManager.sendBroadcast(changed);
		}
		if (title == null) {
			title = item.title;
		}
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));

		playWhenPrepared = true;
		seekWhenPrepared = seek;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			streaming = false;
			// The cache is asked first so a downloaded episode plays from storage. An asset name
			// gets the list's folder in front: "ep1.mp3" with folder "audio" opens
			// "audio/ep1.mp3". Only the last case streams.
			if ((cacheService != null) && cacheService.isInCache(item.uri)) {
				player.setDataSource(cacheService.getCachePath(item.uri));
			} else if (item.isAsset()) {
				String name = item.uri;
				String folder = playlist.folder;
				if ((folder != null) && (folder.length() > 0)) {
					name = folder + "/" + name;
				}
				AssetFileDescriptor afd = getAssets().openFd(name);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else if (item.isDownloaded()) {
				player.setDataSource(this, android.net.Uri.parse(item.uri));
			} else if (item.isLocal()) {
				player.setDataSource(item.uri);
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
			// The Preparing state is set before prepareAsync, so pause, seek and play made before
			// onPrepared record their wishes.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (Exception e) {
			// IOException, or the player refusing the source.
			failed();
		}
	}

	/**
	 * Playing pauses the player and saves the position; Preparing only cancels the start. Other
	 * states are ignored.
	 */
	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			saveProgress();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			playWhenPrepared = false;
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (state == PlaybackState.Stopped) {
			return;
		}
		saveProgress();
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/**
	 * The list's index is set back to the loaded track before moving, because play and completion
	 * may have moved it. When the move leaves the index unchanged, as at the start or end of a
	 * list that does not wrap, nothing happens.
	 */
	private void skip(boolean forward) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (playlist.isValidIndex(trackIndex)) {
			playlist.setCurrentIndex(trackIndex);
		}
		if (forward) {
			playlist.advance(Playlist.AdvanceTrigger.MANUAL);
		} else {
			playlist.previous();
		}
		int index = playlist.getCurrentIndex();
		if (index == trackIndex) {
			return;
		}
		// When stopped, the new item is loaded for display only; no player is created until PLAY.
		if (state == PlaybackState.Stopped) {
			// Stopped: the next play starts there.
			saveProgress();
			releasePlayer();
			currentItem = playlist.getItem(index);
			trackIndex = index;
			title = null;
			Intent changed = new Intent(BROADCAST + "TRACK_CHANGED");
			changed.putExtra(EXTRA + "TRACK_INDEX", index);
			broadcastManager.sendBroadcast(changed);
			broadcastState();
		} else {
			saveProgress();
			// A track that plays on skip resumes from its saved position; without a cache it
			// starts from the beginning.
			play(index, savedProgress(playlist.getItem(index)));
		}
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Callbacks from a player already released and replaced are ignored.
			if (mp != player) {
				return;
			}
			prepared = true;
			if (seekWhenPrepared > 0) {
				mp.seekTo(seekWhenPrepared);
			}
			seekWhenPrepared = -1;
			if (playWhenPrepared) {
				mp.start();
				setState(PlaybackState.Playing);
			} else {
				setState(PlaybackState.Paused);
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player) {
				return;
			}
			// The episode was heard to the end, so it starts from the beginning next time.
			if (cacheService != null && currentItem != null) {
				cacheService.setProgress(currentItem.uri, 0);
			}
			int index = trackIndex;
			// A completion without a valid track index in the list just stops.
			if ((playlist == null) || !playlist.isValidIndex(index)) {
				stopAtEnd();
				return;
			}
			Playlist.RepeatMode repeat = playlist.repeat;
			if (repeat == Playlist.RepeatMode.ONE_TRACK) {
				mp.seekTo(0);
				mp.start();
				setState(PlaybackState.Playing);
				return;
			}
			// Example: in a list of 5 at index 4 without ALL_TRACKS, playback stops; at index 2 it
			// moves on through advance.
			if ((index < playlist.size() - 1) || (repeat == Playlist.RepeatMode.ALL_TRACKS)) {
				playlist.setCurrentIndex(index);
				playlist.advance(Playlist.AdvanceTrigger.MANUAL);
				int next = playlist.getCurrentIndex();
				if (next == index) {
					// A list of one track, repeated.
					mp.seekTo(0);
					mp.start();
					setState(PlaybackState.Playing);
				} else {
					// Released first, so play() saves no end position over the 0 stored above.
					releasePlayer();
					play(next, savedProgress(playlist.getItem(next)));
				}
				return;
			}
			stopAtEnd();
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp == player) {
				failed();
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	private void stopAtEnd() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void failed() {
		releasePlayer();
		// The error names the title, the URI when there is no title, or nothing when no track is
		// loaded.
		String name = (currentItem != null) ? ((currentItem.title != null) ? currentItem.title : currentItem.uri) : "";
		setState(PlaybackState.Stopped);
		sendError(getString(R.string.audio_unable_to_play, name));
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field is cleared before release, so callbacks from the old player fail their mp !=
	 * player check.
	 */
	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		prepared = false;
		if (player != null) {
			MediaPlayer old = player;
			player = null;
			old.release();
		}
	}

	private int savedProgress(AudioItem item) {
		if (cacheService != null && item != null) {
			return cacheService.getProgress(item.uri);
		}
		// -1 means no saved position; onPrepared treats it like 0 and starts from the beginning.
		return -1;
	}

	private void saveProgress() {
		// Nothing is saved unless a player is prepared; a track still preparing keeps its earlier
		// position.
		if (cacheService != null && currentItem != null && isLoaded()) {
			cacheService.setProgress(currentItem.uri, player.getCurrentPosition());
		}
	}

	/** Stores the state in the list and the cache, updates the notification and broadcasts it. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		if (cacheService != null && currentItem != null) {
			// Playing maps to STREAMING or PLAYING, Paused to PAUSED, and Stopped to DOWNLOADED
			// when the file is cached, otherwise STOPPED. Preparing leaves the cache status as it
			// was.
			CacheItem.CacheStatus status = null;
			if (newState == PlaybackState.Playing) {
				status = streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
			} else if (newState == PlaybackState.Paused) {
				status = CacheItem.CacheStatus.PAUSED;
			} else if (newState == PlaybackState.Stopped) {
				status = cacheService.isInCache(currentItem.uri) ? CacheItem.CacheStatus.DOWNLOADED
						: CacheItem.CacheStatus.STOPPED;
			}
			if (status != null) {
				cacheService.setStatus(currentItem.uri, status);
			}
		}
		// The ticker is removed on every change and restarted only for Playing, so at most one
		// chain runs. The notification is kept during Preparing and removed in Paused and Stopped.
		handler.removeCallbacks(positionTicker);
		if (newState == PlaybackState.Playing) {
			showNotification();
			handler.post(positionTicker);
		} else if (newState != PlaybackState.Preparing) {
			hideNotification();
		}
		broadcastState();
	}

	private void broadcastState() {
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (currentItem != null) {
			intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void showNotification() {
		Intent open = new Intent();
		String activityClass = (playlist != null) ? playlist.activityClass : null;
		// The notification opens the list's own screen when the list names one, otherwise
		// Podcast35571, and tells it which track and that it came from the notification.
		open.setClassName(this, (activityClass != null) ? activityClass : Podcast35571.class.getName());
		open.putExtra("TRACK_INDEX", trackIndex);
		open.putExtra("fromNotification", true);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT replaces the extras of the earlier intent with the same request
		// code, so the notification always opens the current track.
		PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setContentText((playlist != null && playlist.title != null) ? playlist.title
						: getString(R.string.app_name))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		// Called on every switch to Playing, which also refreshes the title and text shown.
		startForeground(NOTIFICATION_ID, builder.build());
		foreground = true;
	}

	private void hideNotification() {
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	// ---- the cache service, asked for downloaded files and saved positions

	private void bindCache() {
		if (cacheService == null && !cacheBinding) {
			Intent intent = new Intent(PKG + ".AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			// A failed bindService leaves cacheBinding false, so withCache runs its tasks at once
			// without a cache.
			cacheBinding = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/** Runs the task once the cache service is bound, or at once when it cannot be. */
	private void withCache(Runnable task) {
		if (cacheService == null && !cacheBinding) {
			bindCache();
		}
		// The task runs now when the cache is connected or no binding is under way; it waits only
		// while a binding is pending.
		if (cacheService != null || !cacheBinding) {
			task.run();
		} else {
			afterCacheBind.add(task);
		}
	}

	private void runAfterCacheBind() {
		// The queue is copied and cleared before any task runs, so tasks that call withCache again
		// do not change the list being walked.
		List<Runnable> tasks = new ArrayList<Runnable>(afterCacheBind);
		afterCacheBind.clear();
		for (Runnable task : tasks) {
			task.run();
		}
	}
}
