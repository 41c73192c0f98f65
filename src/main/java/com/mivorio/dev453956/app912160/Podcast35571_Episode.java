/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it. Playback goes through a bound AudioService and caching goes through a bound
 * AudioCacheService; both bindings start in onStart and are released in onStop. Either service can
 * still be null at any moment, so nearly every method guards on them. The activity learns of state
 * changes from three local broadcast receivers, all filtered to the file of the shown track.
 * showTrack fills the screen for trackIndex and playWithMode chooses how to start playback; both
 * read the shared playlist, trackIndex, seekBar and service fields.
 */
package com.mivorio.dev453956.app912160;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev453956.app912160.AudioService.PlaybackState;
import com.mivorio.dev453956.app912160.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Overrides the MivorioActivity hooks for layout, toolbar colour, analytics titles and parent
 * navigation; all episode behaviour is in the members below.
 */
public class Podcast35571_Episode extends MivorioActivity {

	/**
	 * Static switch read by onPrepareOptionsMenu and onCreateContextMenu; when false, no download,
	 * cancel or delete menu items are offered.
	 */
	private static boolean downloadEnabled = true;
	

	
	/**
	 * Stays -1 until onCreate finds this podcast's entry in the parent class array; showTrack
	 * passes it to NavigationResolver.resolveTitle.
	 */
	int parentIndex = -1;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentNavigationHelper navHelper = new MivorioActivity.ParentNavigationHelper();
	private LocalBroadcastManager localBroadcastManager;	
	/**
	 * Flipped by the blink runnable on each tick, so successive ticks alternate the current-time
	 * text between visible and invisible while playback is paused.
	 */
	private boolean blinkVisible;
	/**
	 * Only assigned when the toolbar swatch is not white; it then colours the controls and header
	 * backgrounds.
	 */
	private int toolbarSwatchColor;

			
	/**
	 * Looks up the seek bar lazily and caches it. onStop clears seekBar, so the first call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
		
	/**
	 * Lets a cache status other than NONE win over the playback-derived default. For example, if
	 * the cache reports DOWNLOADED while the service plays, the label shows DOWNLOADED; if it
	 * reports NONE, or the cache service is not bound, defaultStatus such as PLAYING is returned.
	 */
	private CacheStatus resolveCacheState(String filename, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(filename);
		}

		if (status != CacheStatus.NONE)
			return status;
		
		return defaultStatus;
	}
	
	/**
	 * Treats Color.WHITE as "derive from the theme": the body text colour is computed from the
	 * toolbar theme's text colour. If the theme attribute is 0, myTintColor keeps its previous
	 * value instead of becoming white. Any other colour is used as given. The result tints the
	 * play and pause icons with SRC_IN, which recolours their opaque pixels, and sets the colour
	 * of five text views.
	 */
	private void applyTintColor(int tintColor) {
		if (tintColor == Color.WHITE) {
			int themeToolbarAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (themeToolbarAttr != 0) {
				int toolbarTextColor = ThemeUtils.getThemeTextColor(this, themeToolbarAttr);
				tintColor = ThemeUtils.getBodyTextColor(toolbarTextColor);
				myTintColor = tintColor;
			}
		}
		else {
			myTintColor = tintColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(myTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(myTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(myTintColor);
		}
		
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(myTintColor);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(myTintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(myTintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(myTintColor);
		}
	}
	
	/**
	 * Tint used until applyTintColor replaces it; onCreate and onToolbarSwatchReady both call
	 * applyTintColor.
	 */
	private int myTintColor = 0xdfffffff;
	
	/**
	 * Null until onStart, onNewIntent or the audio service connection supplies one. The service
	 * connection may swap it for the service's own matching instance, so both sides then share the
	 * same object.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track has been shown yet. showTrack sets it only after the playlist returns an
	 * item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;    
    private boolean showShareOption = true;    
    /**
     * Replaced by the preference in every onStart; STREAM applies only before the first onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Used only to restore the status label a few seconds after a delete broadcast.
     */
    private final Handler handler = new Handler();
        
    
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, so every visibility update
     * checks each reference for null.
     */
    private  MenuItem gotoCurrentTrackItem;
    private  MenuItem downloadItem;
    private  MenuItem cancelDownloadItem;
    private  MenuItem deleteItem;
	/**
	 * These view references are looked up on first use and cached. statusText and seekBar are
	 * cleared in onStop.
	 */
	private ProgressBar downloadProgressBar;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Starts playback with the preferred play mode. updateControlButtons also installs it on the
	 * buttons container whenever nothing is playing.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playWithMode(playbackMode);
	    	getActivityTitleForAnalytics();
		}
	}

	
	/**
	 * Installed on the pause button and, while playing, on the buttons container. pausePlayback
	 * ignores the tap unless the service is on this very track.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {	
			pausePlayback();
		}
	};
	
	
	/**
	 * startService keeps the audio service alive after this activity unbinds. The bind happens
	 * only when not yet bound, and serviceBinding is set first so onStart does not bind a second
	 * time. When already bound, no onServiceConnected follows, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAudioService(Intent audioIntent) {
		startService(audioIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	
	/**
	 * Adds an item only if the menu has none with that id, so requesting an id already in the menu
	 * does nothing.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleStringId) {
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleStringId);
		}
	}
	
	/**
	 * STOPPED and READY clear the label; every other status shows its own text from getLabel.
	 */
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Checks run in this order: a local or downloaded item plays directly, an unplayable or
	 * uncacheable item does nothing, and an item already in the cache plays from it. Otherwise
	 * STREAM mode plays over the network and any other mode queues a download that autoplays. An
	 * invalid trackIndex or missing playlist returns before anything is sent.
	 */
	private void playWithMode(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// The playlist and player type are handed to the service before the PLAY intent, so the
		// TRACK_INDEX extra is read against this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = Podcast35571.PLAYER_TYPE;
			audioService.setPendingStart(true);
		}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		
		// These items need no cache service, so this path works even when the cache service is not
		// bound.
		if (audioItem.isLocal() || audioItem.isDownloaded()) {
			Intent audioIntent = new Intent("com.mivorio.dev453956.app912160.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev453956.app912160.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.mivorio.dev453956.app912160.extra.PLAYER_TYPE", Podcast35571.PLAYER_TYPE);
			// The seek bar position goes out as SEEK_TO so playback resumes where the bar shows.
			// It is also stored as the item's cached progress so the position survives this
			// screen.
			int progress = getSeekPosition();
			audioIntent.putExtra("com.mivorio.dev453956.app912160.extra.SEEK_TO", progress);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, progress);
			}
			setStatusText(CacheStatus.PLAYING);
			startAudioService(audioIntent);
			return;
		}
		
		// Anything past this point goes through the cache service, so items it cannot handle stop
		// here without feedback.
		if (audioItem.isUnplayable() || !audioItem.isCacheable()) {
			return;
		}
		
		if (audioCacheService == null) {
			Toast.makeText(Podcast35571_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		// The label is normally PLAYING, but it stays STREAMING when the service is already
		// streaming this same file.
		if (audioCacheService.isInCache(audioItem.uri)) {
			Intent audioIntent = new Intent("com.mivorio.dev453956.app912160.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev453956.app912160.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.mivorio.dev453956.app912160.extra.PLAYER_TYPE", Podcast35571.PLAYER_TYPE);
			int progress = getSeekPosition();
			audioIntent.putExtra("com.mivorio.dev453956.app912160.extra.SEEK_TO", progress);
			audioCacheService.setProgress(audioItem.uri, progress);
			CacheStatus status = CacheStatus.PLAYING;
			if (audioService != null) {
				AudioItem item = audioService.getCurrentItem();
				if (isCurrentFile(item.uri) && audioService.isStreaming()) {
					status = CacheStatus.STREAMING;
				}
			}
			setStatusText(status);
			startAudioService(audioIntent);
			return;
		}
		else {
			// The label is STREAMING unless the service is already playing this same file from the
			// cache.
			if (playMode == PlayMode.STREAM) {
				Intent audioIntent = new Intent("com.mivorio.dev453956.app912160.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				audioIntent.putExtra("com.mivorio.dev453956.app912160.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("com.mivorio.dev453956.app912160.extra.PLAYER_TYPE", Podcast35571.PLAYER_TYPE);
				int progress = getSeekPosition();
				audioIntent.putExtra("com.mivorio.dev453956.app912160.extra.SEEK_TO", progress);
				audioCacheService.setProgress(audioItem.uri, progress);
				CacheStatus status = CacheStatus.STREAMING;
				if (audioService != null) {
					AudioItem item = audioService.getCurrentItem();
					if (isCurrentFile(item.uri) && audioService.isPlayingCached()) {
						status = CacheStatus.PLAYING;
					}
				}
				setStatusText(status);
				startAudioService(audioIntent);
				return;
			}
		}
		
		// Playmode is download, but only start if not already queued or downloading
		if (!canDownload(audioItem.uri)) {
			return;
		}
		
		// An empty uri cannot be downloaded, so nothing is queued.
		if (audioItem.uri == null || audioItem.uri.length() <= 0) {
			return;
		}

		// Downloads need storage, so an unavailable storage state is reported with a toast and no
		// download is queued.
		if (!ConnectivityChecker.isStorageAvailable()) {
			Toast.makeText(Podcast35571_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			return;
		}

		// The current position is saved before queuing. The autoplay PendingIntent gets a fresh
		// request code so it does not match an earlier play intent. A false result from
		// startDownload is reported with a toast.
		int progress = getSeekPosition();
		audioCacheService.setProgress(audioItem.uri, progress);
		if (!audioCacheService.startDownload(audioItem.uri, false, true, Podcast35571.createPlayIntent(Podcast35571_Episode.this, playlist, trackIndex, audioItem.title, RequestCodes.next()))) {
			Toast.makeText(Podcast35571_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	} 
	
	/**
	 * Shows exactly one of the play and pause buttons and points the container's tap at the
	 * matching action. For example, isPlaying true hides play, shows pause, and makes a container
	 * tap pause playback.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}


	/**
	 * Returns false when the cache service is not bound, and when the file is already queued,
	 * downloading, downloaded or playing. Any other status, such as NONE or CANCELLED, allows a
	 * new download.
	 */
	private boolean canDownload(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheStatus status = audioCacheService.getStatus(filename);
		return (status != CacheStatus.QUEUED && 
				status != CacheStatus.DOWNLOADING && 
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING);	
	}
	
	/**
	 * An index the playlist has no item for returns early, so trackIndex and the screen keep the
	 * previous track.
	 */
	private void showTrack(int index) {
		
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(index);
		
		if (audioItem == null) {
			return;
		}
		
		trackIndex = index;
		
		String title = audioItem.title;
		String description = audioItem.description;
		String date = "";
		// A date the parser understands is shown relative to now in abbreviated form; an
		// unparseable date is shown as its raw text, and an empty one hides the date row.
		if (audioItem.dateText != null && audioItem.dateText.length() > 0) {
			Date d = DateParser.parse(audioItem.dateText);
			Date now = new Date();
			if (d != null) {
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = audioItem.dateText;
			}
		}
		
		TextView titleTextView = (TextView)findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
		
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
			String trackText = "";
			// The 1-based position and the playlist size fill x_of_y; index 2 in a 10-item
			// playlist passes 3 and 10.
			if (trackIndex != -1 && playlist != null) {
				trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (trackTextView != null) {
					trackTextView.setText(trackText);
					trackTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (trackTextView != null) {
					trackTextView.setVisibility(View.GONE);
				}
			}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (date == null || date.length() <= 0) {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
		else {
			if (dateTextView != null) {
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		
		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		
		if (descriptionTextView != null) {
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionTextView.setText(description);
		}
		
		TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		
		if (artist != null && artist.length() > 0) {
			if (artistHeadingTextView != null) {
				artistHeadingTextView.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeadingTextView != null) {
				artistHeadingTextView.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}
		
		String filename = audioItem.uri;
		
		// The cache status gives the first label. It is overwritten below if the audio service
		// reports a playback state.
		updateCacheState(audioItem.uri);
		
		// The download bar is hidden unless this file is downloading; the next PROGRESS broadcast
		// for it shows the bar again.
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheStatus.NONE;
		if (status != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		
		// The saved position is restored first. updateSeekBar below replaces it with the live
		// position when the service is playing this track.
		restoreProgress(audioItem.uri);		

		String totalTime = "";
		// The seek bar max is the duration scaled by 1000, so a duration of 90 gives a max of
		// 90000. With no positive duration, the total time and max stay as they were.
		if (audioItem.duration > 0) {
			totalTime = TextFormatter.formatDuration(audioItem.duration);
			setTotalTimeText(totalTime);
			
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

		updateGotoTrackItem();
		updateMenuItems();
		
		// These branches mirror the STATE_CHANGED handling in AudioServiceReceiver, so opening a
		// track shows the same label and blink state that a broadcast would.
		if (audioService != null) {

			updateControlButtons(audioService.isPlaying());
			AudioService.PlaybackState serviceState = audioService.getState();
			
			// Cache status other than NONE takes precedence over PLAYING, as resolveCacheState
			// decides.
			if (serviceState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				status = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
				setStatusText(status);
			}
			else if (serviceState == AudioService.PlaybackState.Paused) {
				startBlinking();
				status = CacheStatus.PAUSED;
				setStatusText(status);
			}
			else if (serviceState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				status = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
				setStatusText(status);
			}
			else if (serviceState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && 
							(audioCacheService == null || !audioCacheService.isInCache(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}	
	
		getActivityTitleForAnalytics();
		String shortTitle = NavigationResolver.resolveTitle(this, parentIndex);
		String screenName = "Podcast (" + shortTitle + ")";
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast35571_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
    /**
     * True only when the service is bound and holds a playlist that matches this one; the track
     * may differ.
     */
    private boolean isPlaylistActive() {
    	return (audioService != null && 
    			playlist != null && 
    			playlist.matches(audioService.getPlaylist()));
    	
    }
    
    /**
     * False when the cache service is not bound; otherwise true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String filename) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	
    	CacheStatus status = audioCacheService.getStatus(filename);
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}
    
    /**
     * Stricter than isPlaylistActive: the service's track index must also equal the shown
     * trackIndex.
     */
    private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }
    
    /**
     * Null and empty names never match, so the "" that getCurrentFile returns without a track
     * cannot equal an empty broadcast extra.
     */
    private boolean isCurrentFile(String filename) {
    	return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity() {
		return true;
	}
	
	/**
	 * Delegates to the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isParentReachable(this, "material");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		Intent intent;
		PlayMode playMode;
		
		// The download-then-play, stream and play items break out to the shared return at the end;
		// every other handled item returns immediately.
		switch (menuItem.getItemId()) {

		// Context menu items
		case Podcast35571.MENU_GROUP_DOWNLOAD_THEN_PLAY:
			// Download-then-play uses the cache service directly when it is bound. Otherwise it
			// starts the cache service with a DOWNLOAD intent carrying the same PendingIntent as
			// the AUTOPLAY_INTENT extra, so playback can still start when the download ends.
			if (playlist == null) {
				return true;
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null) {
				return true;
			}
			// A fresh request code keeps this PendingIntent from matching earlier ones with the
			// same target.
			int requestCode = RequestCodes.next();
			PendingIntent pendingIntent = Podcast35571.createPlayIntent(Podcast35571_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
			}
			else {
				intent = new Intent("com.mivorio.dev453956.app912160.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY", true);
				intent.putExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY_INTENT", pendingIntent);
				startService(intent);
			}
			break;

		// Same dual path as above, but without autoplay, so the file is only stored.
		case Podcast35571.MENU_GROUP_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
				return true;
			}
			intent = new Intent("com.mivorio.dev453956.app912160.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", getCurrentFile());
			intent.putExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY", false);
			startService(intent);
			return true;

		// Cancel only works through a bound cache service; when it is not bound, the item is
		// consumed with no effect.
		case Podcast35571.MENU_GROUP_CANCEL:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
			
		case Podcast35571.MENU_GROUP_STREAM:
			playWithMode(PlayMode.STREAM);
			break;
			
		case Podcast35571.MENU_GROUP_PLAY:
			playWithMode(playbackMode);
			break;
			
		// Pausing is ignored unless the service is on the shown track, so pausing here cannot
		// pause a different episode.
		case Podcast35571.MENU_GROUP_PAUSE:
			if (!isCurrentTrackActive()) {
				return true;
			}
			pausePlayback();
			return true;
			
		// STOP is sent only when the service holds this playlist, whichever track it is on.
		case Podcast35571.MENU_GROUP_STOP:
			if (!isPlaylistActive()) {
				return true;
			}
			intent = new Intent("com.mivorio.dev453956.app912160.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			startService(intent);
			return true;
			
		// The service seeks to 0 and the playlist's current item gets saved progress 0. The bar on
		// screen is reset only when the shown track is the one in the service.
		case Podcast35571.MENU_GROUP_REWIND:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				return true;
			}
			return true;

		// Deletion uses the bound service when possible, otherwise a DELETE intent carrying the
		// file uri.
		case Podcast35571.MENU_GROUP_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentFile());
				return true;
			}
			intent = new Intent("com.mivorio.dev453956.app912160.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", getCurrentFile());
			startService(intent);
			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}
		getActivityTitleForAnalytics();
       	return true;
	}
	
    /**
     * Marks the file PAUSED in the cache before sending PAUSE, so the stored status already reads
     * paused when the service's state broadcast arrives.
     */
    private void pausePlayback() {
		if (!isCurrentTrackActive()) {
			return;
		}
		
		if (audioCacheService != null) {
			audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
		}
		Intent intent = new Intent("com.mivorio.dev453956.app912160.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
    }
	
	/**
	 * Shows free text rather than a CacheStatus label; used for buffering, progress, error and
	 * deleted messages.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Does nothing when the cache service is not bound; the cache connection calls it again once
	 * bound.
	 */
	private void updateCacheState(String filename) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(filename);
			setStatusText(status);
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex; callers pass that string on
	 * to the cache service unchanged.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}
	
	/**
	 * Prepares views and navigation only. The playlist, service bindings and receivers are set up
	 * in onStart, which runs after this method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast35571_activity_title);
		
	    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
	    if (musicControlsStub != null) {
	    	// With View.NO_ID, the inflated controls keep the id from the episode_controls layout
	    	// instead of taking the stub's id.
	    	musicControlsStub.setLayoutResource(R.layout.episode_controls);
	    	musicControlsStub.setInflatedId(View.NO_ID);
	    	View musicControls = musicControlsStub.inflate();
	    	if (musicControls == null) {
	    		musicControlsStub.setVisibility(View.GONE);
	    	}
	    }

	    
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on the play, pause or container views opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		
		// parentIndex is found by matching this podcast activity's fully qualified name against
		// package name + "." + each entry in the class arrays. For example, entry "Podcast35571"
		// matches "com.mivorio.dev453956.app912160.Podcast35571" when that is the package name.
		// The first match wins, and the index stays -1 if nothing matches.
		if (parentIndex == -1) {
	    	String activityName = "com.mivorio.dev453956.app912160.Podcast35571";
	    	int[] arrayIds = { R.array.activity_000_classes };
			int index = -1;
			
			for (int arrayIndex=0; arrayIndex < arrayIds.length; ++ arrayIndex) {
				String[] classNames = getResources().getStringArray(arrayIds[arrayIndex]);
				int n = classNames.length;
				String packageName = getPackageName() + ".";
				
				// search for the podcast activity's name in this array
				for (int i=0; i<n; ++i) {
					String itemActivityName = packageName + classNames[i];
					if (activityName.equals(itemActivityName)) {
						index = i;
						break;
					}
				}
				
				if (index != -1) {
					// Found it in this array
					break;
				}
			}
			parentIndex = index;
		}
		
        if (savedInstanceState != null) {
        	// Only the index is restored here; onStart shows that track once it has loaded the
        	// playlist.
        	trackIndex = savedInstanceState.getInt("Track");
        	
        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }
                
        if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
        	if (intent != null) {
        		int index = intent.getIntExtra("TRACK_INDEX", -1);
        	   	playlist = Podcast35571_PlaylistManager.getCurrentPlaylist();
            	showTrack(index);
        	}
        }
        
		// onDelayedAdLoad repeats this call with the same container and position.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// White selects the theme-derived tint until the toolbar swatch supplies a colour.
		applyTintColor(Color.WHITE);
	}
	
    /**
     * Keeps references to four items so that updateMenuItems and onPrepareOptionsMenu can toggle
     * them later. When sharing is on, the share item always sits in the toolbar with its share
     * icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
        	MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
	        	item.setIcon(R.drawable.ic_share_black_24dp);
	        }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
   }

	/**
	 * The goto item shows when this playlist is the service's, it has a current index, and that
	 * index differs from the shown track. Download shows for a cacheable, uncached file that
	 * canDownload allows, cancel shows while the file is queued or downloading, and delete shows
	 * once the file is cached. All three are hidden when downloads are off, the cache service is
	 * unbound, or there is no playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isSame && currentTrack != -1 && currentTrack != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canCache = ((audioItem != null) && audioItem.isCacheable() && !audioCacheService.isInCache(filename));
			
			if (downloadItem != null) {
				downloadItem.setVisible(canCache && canDownload(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isCacheable() && audioCacheService.isInCache(getCurrentFile()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share and preferences build an intent and break to the shared startActivity at the end;
	 * every other handled item returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
        Intent intent;
    	
    	switch (itemId) {
      	

    	case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFile(), false);
                return true;
            }
            intent = new Intent("com.mivorio.dev453956.app912160.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", getCurrentFile());
            intent.putExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY", false);
            startService(intent);
            return true;
            
    	case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;
            
    	case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCache(getCurrentFile());
                return true;
            }
            intent = new Intent("com.mivorio.dev453956.app912160.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", getCurrentFile());
            startService(intent);
            return true;
    		
    	// Jumps to the playlist's current index, with a toast if there is no playlist or no
    	// current track.
    	case R.id.goto_current_track:
    		if (playlist == null) {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			return true;
    		}
    		
    		int currentTrack = playlist.getCurrentIndex();
    		if (currentTrack == -1) {
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			return true;
    		}
    		showTrack(currentTrack);
    		return true;
    		
        // Same effect as the context menu's rewind: the service restarts at 0, the saved progress
        // for the current item becomes 0, and the bar resets only for the active track.
        case R.id.rewind:
	        	if (!isPlaylistActive()) {
	        	   	return true;
	            }

	            audioService.seekTo(0);
	            
	            if (audioCacheService != null && playlist != null) {
	            	AudioItem audioItem = playlist.getCurrentItem();
	            	if (audioItem != null) {
	            		audioCacheService.setProgress(audioItem.uri, 0);
	            	}
	            }

		   		if (getSeekBar() != null && isCurrentTrackActive()) {
			   		seekBar.setProgress(0);
			   		setCurrentTimeText("0:00");
		   		}
    		return true;
    		
        case R.id.share:    			
            String text = "";
            
		    // Without a playlist, the shared subject is the activity title.
		    String subject = getTitle().toString();

		    // If there is an audio item selected, get its title, save its url.
    		if (playlist != null) {
    			AudioItem audioItem = playlist.getItem(trackIndex);
    			if (audioItem != null) {
		   			text = audioItem.title;
		   			String author = audioItem.author;
					String subtitle = audioItem.subtitle;
					String date = audioItem.dateText;
						
					boolean hasAuthor = (author != null && author.length() > 0);
					boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					
					// The parts in brackets are joined with ", ". For example, title "Ep 5",
					// author "Jo", no subtitle and a parseable date give "Ep 5 (Jo, <formatted
					// date>) " followed by the uri. A date that does not parse adds nothing, so an
					// entry whose only extra is such a date gets "()".
					if (hasAuthor || hasSubtitle || hasDate) {
						text += " (";
						if (hasAuthor) {
							text += author;
							if (hasSubtitle) {
								text += ", " + subtitle;
							}
							if (hasDate) {
							    Date d = DateParser.parse(date);
							    if (d != null) {
									text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							    }
							}
						}
						else if (hasSubtitle) {
							text += subtitle;   	    			
							if (hasDate) {
							    Date d = DateParser.parse(date);
							    if (d != null) {
									text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							    }
							}
						}
						else if (hasDate) {
		    			    Date d = DateParser.parse(date);
		    			    if (d != null) {
		    					text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    			    }
						}
						text += ")";
					}	    		
					text += " ";
					text += audioItem.uri;
    			}
    			// When a playlist exists but has no item at trackIndex, text is still "", so the
    			// subject becomes empty.
    			subject = text;
    		}
		   		    
			intent = new Intent(Intent.ACTION_SEND);
         	intent.setType("text/plain");
         	// The built text fills the listening_to string, which becomes the plain-text share
         	// body.
         	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
         	break;

        case R.id.stop:
        	if (isPlaylistActive()) {
        		
	        	Intent audioIntent = new Intent("com.mivorio.dev453956.app912160.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	 		   	startService(audioIntent);
        	}
    		return true;
    		
        case R.id.preferences:
        	intent = new Intent(this, PodcastPreferences.class);
        	break;            
	         
        default:
            return super.onOptionsItemSelected(item);
     }

   	 startActivity(intent);
        
     return true;
}
	
	/**
	 * Used when the service stops or plays something else, so the bar and the time read 0 and
	 * "0:00".
	 */
	private void resetProgress() {
	   	if (seekBar == null) {
	   		seekBar = (SeekBar)findViewById(R.id.seekbar);
	   	}
	   	if (seekBar != null) {
	   		seekBar.setProgress(0);
	   	}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Recomputes the visibility of the download, cancel and delete items and rebuilds the menu
	 * only when one of them changes. Progress broadcasts call this often, so unchanged states
	 * cause no rebuild. Here cancel is shown only while the file is DOWNLOADING.
	 */
	private void updateMenuItems() {
		boolean doInvalidate = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				doInvalidate = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				doInvalidate = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				doInvalidate = true;
				deleteItem.setVisible(false);
			}
		}
		else {
			String filename =  getCurrentFile();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canCache = ((audioItem != null) && audioItem.isCacheable() && !audioCacheService.isInCache(filename));
			
			if (downloadItem != null) {
				boolean oldV = downloadItem.isVisible();
				boolean newV = (canCache && canDownload(filename));
				if (oldV != newV) {
					downloadItem.setVisible(newV);
					doInvalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean oldV = cancelDownloadItem.isVisible();
				boolean newV = (canCache && (audioCacheService != null && audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING));
				if (oldV != newV) {
					cancelDownloadItem.setVisible(newV);
					doInvalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean oldV = deleteItem.isVisible();
				boolean newV = (audioItem != null && audioItem.isCacheable() && audioCacheService.isInCache(getCurrentFile()));
				
				if (oldV != newV) {
					deleteItem.setVisible(newV);
					doInvalidate = true;
				}
			}
		}
		
		if (doInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	/**
	 * Looks up seekBar again on every call and returns early until the audio service is bound.
	 * When the service has this track loaded, the bar takes the live duration and position;
	 * otherwise it shows the position saved in the cache. Each call also installs a new seek
	 * listener and sets the buttons.
	 */
	private void updateSeekBar() {

        // Update time text for current file
	   	seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean playlistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
		boolean currentTrackActive = (playlistActive && audioService.trackIndex == trackIndex);

		if (audioService.isLoaded() && playlistActive && currentTrackActive) {
		   	seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			
			int seekTo = -1;
			String seekToText = "";
			boolean updateProgress = false;
			// A position of 0 or less shows as 0 and "0:00", so an unstarted track never gets a
			// negative value on the bar.
			if (progress > 0) {
				seekTo = progress;
				updateProgress = true;
				seekToText = TextFormatter.formatTime(seekTo);
			}
			else {
				seekTo = 0;
				updateProgress = true;
				seekToText = "0:00";
			}
			if (updateProgress) {
				seekBar.setProgress(seekTo);
			}
			setCurrentTimeText(seekToText);
			
			int duration = audioService.getDuration();
			String total = duration > 0 ? TextFormatter.formatTime(duration) : "0:00";
			setTotalTimeText(total);
			
   			
			// The updater is scheduled only while playing; a paused track keeps the position just
			// set.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && audioItem != null) {
				int savedProgress = audioCacheService.getProgress(audioItem.uri);
				String time = "0:00";
				if (savedProgress > 0) {
					seekBar.setProgress(savedProgress);
					time = TextFormatter.formatTime(savedProgress);
				}
				else {
					seekBar.setProgress(0);
				}
				
				setCurrentTimeText(time);
			}
			else {
				seekBar.setProgress(0);
			}
		}

		// Reacts only to drags by the user. The service seeks only when it is on this track;
		// otherwise the position is just shown and saved, and the next play passes it as SEEK_TO.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				        if (fromUser) {
				        	if (audioService != null) {
			        			boolean isPlaylistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
			        			boolean isCurrentTrackActive = (isPlaylistActive && audioService.trackIndex == trackIndex);
			        			if (isCurrentTrackActive) {
			        				audioService.seekTo(progress);
			        			}
				        		setCurrentTimeText(TextFormatter.formatTime(progress));
					        	
			                	if (audioCacheService != null) {
			                		audioCacheService.setProgress(getCurrentFile(), progress);
			                	}
				        	}
				        }						
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		// Pause is shown only when the service is playing this exact track; any other state shows
		// play.
		updateControlButtons(audioService.isPlaying() && playlistActive && currentTrackActive);
	}

	
	
    /**
     * The running flag prevents a second post of the tick while one is pending, so repeated Paused
     * states do not stack ticks.
     */
    private void startBlinking() {
    	if (blinkTimer != null) {
    		BlinkTimer timer = blinkTimer;
    		if (!timer.running) {
    			timer.handler.postDelayed(timer.tickRunnable, timer.delayMillis);
    			timer.running = true;
    		}
    	}
    }
    
    /**
     * Removes any pending tick and makes the time visible again, so a stop during the invisible
     * phase leaves no blank time. Nothing happens until currentTimeText has been looked up.
     */
    private void stopBlinking() {
    	if (blinkTimer != null && currentTimeText != null) {
    		BlinkTimer timer = blinkTimer;
    		timer.handler.removeCallbacks(timer.tickRunnable);
    		timer.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * A saved position of 0 or less leaves the bar as it is.
     */
    private void restoreProgress(String filename) {
    	if (audioCacheService != null) {
	    	int progress = audioCacheService.getProgress(filename);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TextFormatter.formatTime(progress));
	   		}
    	}
	}
	
	/**
	 * Also used for cancel, error and finished-download events, and whenever showTrack opens a
	 * file that is not downloading.
	 */
	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}
	
	/**
	 * Visible when the service holds this playlist and its current index is not the shown track.
	 * The menu is rebuilt only when visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean oldV = gotoCurrentTrackItem.isVisible();
			boolean newV = false;
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistActive()) {
					int currentTrackIndex = playlist.getCurrentIndex();
					newV = (currentTrackIndex != trackIndex);
				}
			}
			if (oldV != newV) {
				gotoCurrentTrackItem.setVisible(newV);
				supportInvalidateOptionsMenu();
			}
				
		}
	}
	
	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
    
	/**
	 * Re-posts itself every 1000 ms while the service plays. It updates the bar only when the
	 * service is on the shown track; after a pause it runs one last time without re-posting, so
	 * the loop ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				
    			boolean isPlaylistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
    			boolean isCurrentTrackActive = (isPlaylistActive && audioService.trackIndex == trackIndex);
    			
    			if (isCurrentTrackActive) {
		        	int progress = audioService.getPosition();
		        	if (progress > 0) {
		        		seekBar.setProgress(progress);
		        		setCurrentTimeText(TextFormatter.formatTime(progress));
		        	}
		        	else {
		        		seekBar.setProgress(0);
		        		setCurrentTimeText("0:00");
		        	}
    			}
    						        	
	        	if (audioService.isPlaying()) {
		        	seekBar.postDelayed(progressUpdater, 1000);
	        	}
        	}
			
		}
    };
		
    
    
	/**
	 * The header is always set, but items are added only when both the cache service and the
	 * playlist exist. Cached or uncacheable tracks get play, pause and stop. Other tracks get
	 * download, cancel, stream, pause and stop by status. Rewind and delete are added last by
	 * progress and cache state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService == null || playlist == null) {
			return;
		}
		

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null || !audioItem.isCacheable() || audioCacheService.isInCache(getCurrentFile())) {
			if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, Podcast35571.MENU_GROUP_PLAY, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, Podcast35571.MENU_GROUP_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, Podcast35571.MENU_GROUP_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, Podcast35571.MENU_GROUP_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		else {
		
			if (downloadEnabled && canDownload(getCurrentFile())) {
				addMenuItem(menu, Podcast35571.MENU_GROUP_DOWNLOAD_THEN_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, Podcast35571.MENU_GROUP_DOWNLOAD, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, Podcast35571.MENU_GROUP_CANCEL, R.string.audio_context_menu_cancel_download);
			}
			
			// Streaming is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			boolean canStream = true;
			if (audioCacheService != null) {
				CacheStatus status = audioCacheService.getStatus(getCurrentFile());
				if (status == CacheStatus.STREAMING || 
						status == CacheStatus.DOWNLOADING || 
						status == CacheStatus.DOWNLOADED ||
						status == CacheStatus.PLAYING ||
						status == CacheStatus.PAUSED) {
					canStream = false;
				}
			}
			if (canStream) {
				addMenuItem(menu, Podcast35571.MENU_GROUP_STREAM, R.string.audio_context_menu_stream);
			}
			
			
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, Podcast35571.MENU_GROUP_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, Podcast35571.MENU_GROUP_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered only when the bar shows a position above 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, Podcast35571.MENU_GROUP_REWIND, R.string.audio_context_menu_rewind);
		}
 
		
		// The cache service is bound here, because the method returned earlier without it.
		boolean inCache = audioCacheService.isInCache(getCurrentFile());
		if (inCache) {
			addMenuItem(menu, Podcast35571.MENU_GROUP_DELETE, R.string.audio_context_menu_delete);
		}
	};
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Takes the manager's current playlist when it has one and shows TRACK_INDEX. An extra of -1,
	 * or none, leaves the shown track as it was.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast35571_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index  = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Each tick flips the current-time visibility. startBlinking and stopBlinking post and remove
	 * this timer's tickRunnable on its handler.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
			
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	

	
	@Override
	protected void onDestroy() {

		super.onDestroy();

	}
 
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	
	}

	/**
	 * The cache is saved before the reference is cleared, so requestSave still gets the bound
	 * service. Both bindings are released, with their references set to null so later callbacks
	 * skip them, and all three receivers are unregistered so onStart registers fresh ones.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);
		
		// A binding still waiting for its connection is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * serviceBinding is set when bindService is called and serviceBound on connection. onStart
	 * binds only when both are false, so a pending bind is not repeated.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	/**
	 * On connection the bar is refreshed and the playlists are reconciled. An empty service gets
	 * this playlist, and a matching one replaces ours so both share the object. A different
	 * playlist is replaced only if it is not preparing, playing or paused, so another playlist's
	 * active playback is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			
			updateSeekBar();
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = Podcast35571.PLAYER_TYPE;
				}
				else if (playlist.matches(currentPlaylist)) {
					playlist = currentPlaylist;
				}
				else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing && currentPlaylist.playbackState != AudioService.PlaybackState.Playing && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = Podcast35571.PLAYER_TYPE;
				}
				
   				supportInvalidateOptionsMenu();
				   				
				// Reopening a screen whose track is paused in the service starts the time blinking
				// straight away.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			}
			else {
				// No playlist yet: take over the service's playlist if it belongs to this activity
				Playlist currentPlaylist = audioService.getPlaylist();
				
				// Only a non-empty playlist of this player type is adopted, and only if its
				// activityClass equals this class name or its activityNamePart occurs in it. Its
				// current index then becomes the shown track.
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == Podcast35571.PLAYER_TYPE) {
					String fullClassName = Podcast35571_Episode.this.getClass().getName();					
					String activityName = currentPlaylist.activityClass;
					String activityNamePart = currentPlaylist.activityNamePart;
					
					if (fullClassName.equals(activityName) || fullClassName.contains(activityNamePart)) {
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};
	
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Points the cache service at this podcast's audio and cache files and loads them. Then it
	 * shows the status of the shown track and restores its saved position, unless the audio
	 * service is already on that track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheServiceBound = true;
			
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile(Podcast35571.AUDIO_FILENAME);
				audioCacheService.loadIfNotMissing(Podcast35571.CACHE_FILENAME);
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheState(audioItem.uri);
						
						// If playing, don't restore progress, service should be playing same file
						boolean isCurrentTrackActive = (audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
						
						if (!isCurrentTrackActive) {
							restoreProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
 
	/**
	 * Except for LOADED, which is matched by file name, every action is ignored unless its uri
	 * equals the shown track's file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FILENAME");
				if (filename != null) {
					if (filename.equals(Podcast35571.AUDIO_FILENAME) || filename.equals(Podcast35571.CACHE_FILENAME)) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
				if (uri != null &&
					uri.length() > 0 &&                    
                    uri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app912160.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
				if (uri != null &&
					uri.length() > 0 &&                    
                    uri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					// The DOWNLOADED status is stored in the cache below, along with the live
					// position when this episode is playing.
					setStatusText(CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 marks that the service is not on this episode. Then only the status
						// is stored and the saved position is kept.
						int progress = -1;
						if (isCurrentTrackActive()) {
							progress = audioService.getPosition();
						}
						if (progress != -1) {
							audioCacheService.setProgressAndStatus(uri, progress, CacheStatus.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
						}
					}              	
				}
   			}
			else if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
                if (uri != null &&
					uri.length() > 0 &&                    
                    uri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					
	                if (handler != null) {
			        	
						// The "deleted" message stays for 4500 ms. Then the label returns to
						// PLAYING or PAUSED from the service, or else to the cache status.
						handler.postDelayed(new Runnable() {
							public void run() {
								
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									}
									else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					
					Toast toast = Toast.makeText(Podcast35571_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
						toast.show();
                }
			}
            else if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
                if (uri != null &&
					uri.length() > 0 &&                    
                    uri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
                }
			}
            else if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
                if (uri != null &&
					uri.length() > 0 &&                    
                    uri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
                }
			}
            else if ("com.mivorio.dev453956.app912160.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FILE");
                if (filename != null &&
					filename.length() > 0 &&                    
                    filename.equals(getCurrentFile())) {
					String statusName = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant,
						// because valueOf throws IllegalArgumentException for any other string.
						CacheStatus status = CacheStatus.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}	
	
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Handles playback state, position, track and error broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			

			if ("com.mivorio.dev453956.app912160.broadcast.STATE_CHANGED".equals(action)) {
				String serviceState = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.STATE");

				int playerType = intent.getIntExtra("com.mivorio.dev453956.app912160.extra.PLAYER_TYPE", 0);
				
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app912160.extra.CURRENT_ITEM");
				
				// A state broadcast counts for this screen only when it is for this player type,
				// the playlist's current index is the shown track, and the item is the same. For
				// example, the service playing track 3 while track 5 is shown resets the bar,
				// shows play and stops blinking.
				boolean handledInternally = (playerType == Podcast35571.PLAYER_TYPE && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()));
				if (!handledInternally) {
					resetProgress();
					updateControlButtons(false);
					stopBlinking();
					return;
				}

				// The STATE extra must name a PlaybackState constant exactly, or valueOf throws.
				PlaybackState state = PlaybackState.valueOf(serviceState);
				boolean isPlaying = (state == PlaybackState.Playing);
				updateControlButtons(isPlaying);
						
				CacheStatus status;
				if (state == PlaybackState.Playing) {
					
			   		updateSeekBar();
					stopBlinking();
					status = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
					setStatusText(status);
				}
				else if (state == PlaybackState.Paused) {
					startBlinking();
					status = CacheStatus.PAUSED;
					setStatusText(status);
				}
				else if (state == PlaybackState.Stopped) {
					resetProgress();
					stopBlinking();
					status = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
					setStatusText(status);
				}
				else if (state == PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() &&
							(audioCacheService == null || !audioCacheService.isInCache(audioItem.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				// Once playback is running, the goto item can change, because the current index
				// may now differ from the shown track.
				if (PlaybackState.valueOf(serviceState) == PlaybackState.Playing) {
			        updateGotoTrackItem();
				}
			}
			else if ("com.mivorio.dev453956.app912160.broadcast.POSITION_CHANGED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FILE");
	        	// Positions for other files are ignored; for this file the bar, the time text and
	        	// the saved progress all follow the service.
	        	if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app912160.extra.SEEK_POSITION", 0);
		        	if (getSeekBar() != null) {
		        		seekBar.setProgress(seekPosition);
		        		setCurrentTimeText(TextFormatter.formatTime(seekPosition));
		        	}
		        	if (audioCacheService != null) {
						audioCacheService.setProgress(filename, seekPosition);
		        	}
	        	}  	        
			}
			else if ("com.mivorio.dev453956.app912160.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update here
			}
			else if ("com.mivorio.dev453956.app912160.broadcast.TRACK_CHANGED".equals(action)) {
				// When the service moves to another track, the screen follows it; an index equal
				// to the shown track causes no redraw.
				int index = intent.getIntExtra("com.mivorio.dev453956.app912160.extra.TRACK_INDEX", -1);
				if (index != trackIndex) {
				   	showTrack(index);
				}
			}
			else if ("com.mivorio.dev453956.app912160.broadcast.ERROR".equals(action) && audioService != null) {
				setStatusText(CacheStatus.ERROR);
			}
		}
	}
	
	/**
	 * Shows download progress, cancellation and errors for the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		 
		 @Override
		 public void onReceive(Context context, Intent intent) {
		        
		    String action = intent.getAction();
		
			if ("com.mivorio.dev453956.app912160.FileDownloader.broadcast.PROGRESS".equals(action)) {
		        String uri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
		        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
		        	long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app912160.extra.PROGRESS_BYTES", 0);
		        	long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app912160.extra.TOTAL_BYTES", 0);
		        	// With a known total the text reads "x of y" and the bar is updated. With a
		        	// total of 0 only the received size is shown and the bar is left unchanged.
		        	if (totalBytes > 0) {
		               	String progressText = context.getString(R.string.downloading_x_of_y_bytesize);
		        		progressText = TextFormatter.formatProgress(context, progressBytes, totalBytes, progressText);
		        		setStatusMessage(progressText);
		        		
		        		// ProgressBar takes int values, so both byte counts go through toKilobytes
		        		// first. The bar hides itself once progress reaches total.
		        		int progress = TextFormatter.toKilobytes(progressBytes);
		        		int total = TextFormatter.toKilobytes(totalBytes);
		        		
			        	if (downloadProgressBar == null) {
			        		downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
			        	}
			        	if (downloadProgressBar != null) {
			        		downloadProgressBar.setMax(total);
			        		downloadProgressBar.setProgress(progress);
			        		downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
			        	}
		        	}
		        	else {
		        		String progressText = context.getString(R.string.downloading_x_bytesize);
		        		progressText = TextFormatter.formatProgress(context, progressBytes, progressText);
		        		setStatusMessage(progressText);
		        	}
		        	updateMenuItems();
		        }
		
			} else if ("com.mivorio.dev453956.app912160.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
		        String uri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
		        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
			       	hideDownloadProgress();
			       	updateMenuItems();
		    	}
		    } else if ("com.mivorio.dev453956.app912160.FileDownloader.broadcast.ERROR".equals(action)) {
		        String uri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
		        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheStatus.ERROR);
					}
			       	hideDownloadProgress();
			       	updateMenuItems();
				}
			}
		 }
	}

	/**
	 * Runs after onCreate and after every return to the screen. It loads the playlist and shows
	 * the track, reads the play mode, binds the audio service, starts and binds the cache service,
	 * and registers the receivers. The final updateSeekBar returns early until the audio service
	 * connects, and the connection then calls it again.
	 */
	@Override
	protected void onStart() {
		
		
		super.onStart();
		if (playlist == null) {
		   	playlist = Podcast35571_PlaylistManager.getCurrentPlaylist();
		}		
		if (playlist != null) {
        	if (trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        	else {
	        	Intent intent = getIntent();
	        	if (intent != null) {
	        		int index = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (index != -1) {
		            	showTrack(index);
	            	}
	        	}
        	}
		}
		
        playbackMode = PodcastPreferences.getPlayMode(this);
        
		// The audio service is only bound here; it is started as well once playback is requested
		// in startAudioService.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev453956.app912160.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev453956.app912160.extra.PLAYER_TYPE", Podcast35571.PLAYER_TYPE);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound so it outlives this screen. If it is already
		// bound, it is just pointed back at this podcast's files.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent audioCacheIntent = new Intent("com.mivorio.dev453956.app912160.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(audioCacheIntent);
			bindService(audioCacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile(Podcast35571.AUDIO_FILENAME);
			audioCacheService.loadIfNotMissing(Podcast35571.CACHE_FILENAME);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app912160.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app912160.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app912160.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app912160.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app912160.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app912160.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app912160.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * A non-white swatch colours the controls and header backgrounds. The tint is reapplied with
	 * bodyTextColor either way, and a white bodyTextColor falls back to the theme-derived tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		if (swatchColor != Color.WHITE) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyTintColor(bodyTextColor);
	}
	   	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Loads the content ad into the same container and position as onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

}
