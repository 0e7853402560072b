/*
 * Shows one podcast episode from a playlist and controls its playback and download through two
 * bound services: an audio player service and an audio cache service. onStart picks the playlist
 * and track, binds both services and registers local broadcast receivers, and onStop saves the
 * cache, unbinds and unregisters them. loadTrack fills the detail views and then brings the
 * controls in line with the services. The service connections and the three receivers keep the
 * play/pause buttons, seek bar, status text, download progress and menu visibility in step with
 * state changes that arrive asynchronously. playlist, trackIndex, audioService and
 * audioCacheService are shared state that nearly every method checks for null, because either
 * service may not be connected yet.
 */
package com.mivorio.dev341420.app415676;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import com.mivorio.dev341420.app415676.AudioService.PlaybackState;
import com.mivorio.dev341420.app415676.CacheItem.CacheState;

import java.util.Date;

/**
 * The displayed episode is the item at trackIndex in playlist; most methods return early or fall
 * back to defaults when either is unset.
 */
public class Podcast30465_Episode extends MivorioActivity {

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper navigationChecker = new MivorioActivity.ActivityHelper();

	// Menu options
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These ids run from 11 to 19 and are used only by the context menu that onCreateContextMenu
	 * builds and onContextItemSelected dispatches.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Gates the download entries in the context menu and the download, cancel and delete items in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * -1 means not yet looked up; onCreate fills it once and loadTrack passes it to
	 * AppInfo.getAppName.
	 */
	int analyticsId = -1;
	/**
	 * -1 means no track is shown. loadTrack sets it only after it finds an item at the index, and
	 * onSaveInstanceState saves it under "Track".
	 */
	private int trackIndex = -1;
	private boolean showShare = true;
	/**
	 * What the play button asks startPlayback for; onStart replaces it with the default play mode
	 * from the preferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * Can be replaced by the service's own playlist instance in onServiceConnected, so that both
	 * sides share one playlist state.
	 */
	private Playlist playlist;
	// Various
	private final Handler handler = new Handler();
	/**
	 * Overwritten by applyAccentColor. The initial value stays only when applyAccentColor is
	 * called with -1 and the theme has no toolbar theme attribute.
	 */
	private int accentColor = -536870913;	
	/**
	 * Created in onCreate; onStart registers the receivers with it and onStop unregisters them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Last swatch background applied to the control and header areas.
	 */
	private int swatchColor;
	// Views
	private View buttonsView;
	/**
	 * View fields are filled lazily from findViewById; onStop clears statusText and seekBar so
	 * they are looked up again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView statusText;
	/**
	 * Flipped on each blink tick to alternate the current time text between visible and invisible.
	 */
	private boolean blinkVisible;
	private TextView currentTimeText;
	private TextView totalTimeText;
	
	private ProgressBar downloadProgress;
	
	// Menu items
	private MenuItem downloadMenuItem;
	/**
	 * Menu item fields are null until onCreateOptionsMenu runs, so every updater checks them
	 * before use.
	 */
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private MenuItem gotoMenuItem;
	
	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Receiver fields are non-null only between registration in onStart and unregistration in
	 * onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;

	// Services
	private AudioCacheService audioCacheService;
	/**
	 * cacheBound becomes true on connection, while cacheStarted marks a start-and-bind request
	 * that is still pending; onStop unbinds if either is set.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioService audioService;
	/**
	 * audioBound is set in onServiceConnected, and audioBinding marks a bindService call made
	 * before that. Checking both keeps onStart and startAndBind from binding twice.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	
	
	// Click listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * updatePlayPauseButtons swaps these two on the button container to match the play state.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Starts playback in the preferred play mode; the string returned by
	 * getActivityTitleForAnalytics is discarded.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only if the service is on this episode; pausePlayback checks that itself.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			pausePlayback();
		}
	}

	/**
	 * Finds the seek bar on first use; callers test the return value and then use the field
	 * directly.
	 */
	private SeekBar getSeekBar() {
        if (seekBar == null) {
    	    seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's state for url and falls back to defaultStatus when the service
	 * is unbound or the entry is NONE. For example, a DOWNLOADED entry returns DOWNLOADED, while a
	 * NONE entry with default PLAYING returns PLAYING.
	 */
	private CacheState getCacheStatus(String url, CacheState defaultStatus) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getEntryState(url);
		}
		if (status == CacheState.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * An accent of -1 means derive it from the foreground color of the toolbar theme's background;
	 * any other value is used as is. The color tints the play and pause icons with SRC_IN and
	 * colors five text views, and views missing from the layout are skipped.
	 */
	private void applyAccentColor(int accent) {
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int value = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
				accentColor = ThemeUtils.getForegroundColor(value);
				accent = accentColor;
			}
		}
		else {
			accentColor = accent;
		}
		ImageView tv = (ImageView) findViewById(R.id.play);
		if (tv != null) {
			tv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (ImageView) findViewById(R.id.pause);
		if (tv != null) {
			tv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	/**
	 * The service is always started so it keeps running after the activity unbinds. If it is
	 * already bound, no onServiceConnected will follow, so the seek bar is refreshed here
	 * directly.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	
	/**
	 * Adds the item only if its id is not already in the menu, so building the menu again does not
	 * duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		MenuItem existingItem = menu.findItem(id);
		if (existingItem == null) {
			menu.add(0, id, 0, title);
		}
	}
	
	/**
	 * STOPPED and READY clear the label; every other state shows its own label text.
	 */
	private void updateStatusText(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * The bar stays visible only while progress is below max; for example, 40 of 100 shows it and
	 * 100 of 100 hides it.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (this.downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setMax(max);
			this.downloadProgress.setProgress(progress);
			this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Picks a path in this order. Asset and expandable items play directly. Live streams and items
	 * that cannot be downloaded do nothing. Cached files play from the cache. STREAM mode streams.
	 * Anything else queues a download if the entry's state allows one. Each play path stores the
	 * seek bar position in the cache entry and sends it as SEEK_TO, so the service starts where
	 * the bar shows.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist == null
				|| !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// Prepare to start the service
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayFromCache(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			Intent intent;
			// Asset and expandable items skip every cache check.
			if (item.isAsset()
					|| item.type.isExpandable()) {
				intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.setEntryInt(item.uri, seekPosition);
				}
				updateStatusText(CacheState.PLAYING);
				startAndBind(intent);
				return;
			}
			// Live streams and items that cannot be downloaded get no action at all.
			if (item.type.isLiveStream()
					|| ! item.isDownloadable()) {
				return;
			}
			// File is downloadable
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioCacheService.isCached(item.uri)) {
				// If already downloaded, play from cache
				intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
				audioCacheService.setEntryInt(item.uri, seekPosition);
				// The label reads PLAYING unless the service is already streaming this same file,
				// in which case it reads STREAMING.
				CacheState status = CacheState.PLAYING;
				if (audioService != null
						&& isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isStreaming()) {
					status = CacheState.STREAMING;
				}
				updateStatusText(status);
				startAndBind(intent);
			}
			else if (playerType == PlayerType.STREAM) {
				intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
				audioCacheService.setEntryInt(item.uri, seekPosition);
				// The label reads STREAMING unless the service is already playing this file
				// locally, in which case it reads PLAYING.
				CacheState status = CacheState.STREAMING;
				if (audioService != null
						&& isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isLocal()) {
					status = CacheState.PLAYING;
				}
				updateStatusText(status);
				startAndBind(intent);
			}
			else if (isDownloadable(item.uri)) {
				// Download
				String sourceUrl = item.uri;
				if (sourceUrl != null && sourceUrl.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						// The current bar position is saved before queuing, so restoreSeekPosition
						// can bring it back later.
						audioCacheService.setEntryInt(item.uri, getSeekPosition());
						boolean queued = audioCacheService.downloadFile(sourceUrl, true);
						// A download that could not be queued is reported only by a toast; the
						// status text does not change.
						if (! queued) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. A click on the container background
	 * goes to pause while playing and to play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Determine if we're showing the play or pause icon, and set the on-click handler accordingly
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// Change current click listener as click can be on images or background
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false when the cache is unbound. Any state other than QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING allows a download, including NONE, CANCELLED, ERROR and PAUSED.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null) return false;
		CacheState state = audioCacheService.getEntryState(url);
		return state != CacheState.QUEUED
				&& state != CacheState.DOWNLOADING
				&& state != CacheState.DOWNLOADED
				&& state != CacheState.PLAYING;
	}

	/**
	 * Returns early and leaves trackIndex unchanged when there is no playlist or no item at the
	 * index. Otherwise it fills the title, position, date, description and artist, then updates
	 * status, download progress, duration, saved position, menus and service sync. The
	 * cache-dependent steps do nothing until the cache service is bound, which is why
	 * cacheConnection repeats them.
	 */
	private void loadTrack(int trackIndex) {
		String title = "";
		String description = "";
		String dateString = "";
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		// Store track index.
		this.trackIndex = trackIndex;
		// Get field values
		title = (String) item.title;
		description = (String) item.description;
		dateString = (String) item.date;
		// A date that parses is shown relative to now, at minute resolution and abbreviated; a
		// date that does not parse is shown as the raw string.
		if (dateString != null
				&& dateString.length() > 0) {
			Date date = DateParser.parse(dateString);
			Date nowDate = new Date();
			if (date != null) {
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				dateString = item.date;
			}
		}
		// Update title
		TextView tv = (TextView) findViewById(R.id.title_text);
		if (tv != null) {
			tv.setText(title);
		}
		// Update track info
		tv = (TextView) findViewById(R.id.track_text);
		String fullTrackInfo = null;
		// The position is 1-based; for example, trackIndex 2 in a 10-item playlist passes 3 and 10
		// to the x_of_y string.
		if (this.trackIndex != -1
				&& playlist != null) {
			fullTrackInfo = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
		}
		if (fullTrackInfo != null 
				&& fullTrackInfo.length() > 0) {
			if (tv != null) {
				tv.setText(fullTrackInfo);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		// Update date and time
		tv = (TextView) findViewById(R.id.date_text);
		if (dateString != null 
				&& dateString.length() > 0) {
			if (tv != null) {
				tv.setText(dateString);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		// Update description
		tv = (TextView) findViewById(R.id.description_text);
		if (tv != null) {
			// A null description shows the no_description string instead of an empty field.
			tv.setText(description != null ? description : getString(R.string.no_description));
		}
		// The Artist heading and value are only displayed if there is an artist	  
		String artistText = item.artist != null ? item.artist : "";
		if (artistText.length() > 0) {
			TextView heading = (TextView) findViewById(R.id.artist_heading);
			View line = findViewById(R.id.artist_line);
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			tv = (TextView) findViewById(R.id.artist_text);
			if (tv != null) {
				tv.setText(artistText);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else {
			TextView heading = (TextView) findViewById(R.id.artist_heading);
			View line = findViewById(R.id.artist_line);
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			tv = (TextView) findViewById(R.id.artist_text);
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		CacheState downloadStatus = null;
		// Update status
		updateStatusFor(item.uri);
		// Hide download progress bar if required.
		downloadStatus = getDownloadStatus(item.uri);
		if (downloadStatus != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Item durations are in seconds but the seek bar works in milliseconds; for example, 90
		// seconds sets the max to 90000. A duration of 0 or less leaves the previous max and total
		// text.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);				
			}
		}
		restoreSeekPosition(item.uri);
		updateGotoMenuItem();
		updateMenuItems();
		// Start any necessary timers.
		syncWithService();
		String title1 = getActivityTitleForAnalytics();
		String title2 = String.format("%s (%s)", "Podcast", AppInfo.getAppName(this, analyticsId));
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches, whatever the playback
	 * state.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService == null
				|| playlist == null) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null) return false;
		return audioCacheService.getEntryState(url) == CacheState.DOWNLOADING;
	}

	/**
	 * Compares the playlist's current index, not the service's, with the displayed track.
	 */
	private boolean isCurrentTrack() {
		return playlist != null
			&& playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * The cancel entries use this, so a queued download can be cancelled before it starts.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) return false;
		CacheState state = audioCacheService.getEntryState(url);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	/**
	 * Checks only that the service holds this playlist at this track; it does not check whether
	 * the track is actually playing.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}
	
	/**
	 * A null or empty path never matches, so the empty string that getCurrentUrl returns when no
	 * track is shown matches nothing.
	 */
	private boolean isCurrentFile(String path) {
		return (path != null && path.length() > 0 && path.equals(getCurrentUrl()));
	}
	
	/**
	 * Returns NONE when the cache service is unbound.
	 */
	private CacheState getDownloadStatus(String url) {
		CacheState result = CacheState.NONE;
		if (audioCacheService != null) {
			result = audioCacheService.getEntryState(url);
		}
		return result;
	}

	/**
	 * Acts only when the service is on this playlist and track. The cache entry is marked PAUSED
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService == null
				|| playlist == null
				|| ! playlist.isSamePlaylist(audioService.getPlaylist())
				|| audioService.trackIndex != trackIndex) {
			return;
		}
		if (audioCacheService != null) {
			audioCacheService.setEntryState(getCurrentUrl(), CacheState.PAUSED);
		}
		Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}
	
	/**
	 * Milliseconds, the same unit the service and the cache entries use; returns 0 when the layout
	 * has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	private void setStatusText(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
		    statusText.setText(message);
		}
	}
	
	/**
	 * Returns an empty string, never null, when there is no playlist or no item, so equals
	 * comparisons against broadcast URLs simply fail.
	 */
	private String getCurrentUrl() {
		if (playlist == null) {
			return "";
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return "";
		}
		return item.uri;
	}
	
	/**
	 * Does nothing while the cache is unbound, leaving the previous status text in place.
	 */
	private void updateStatusFor(String url) {
		if (audioCacheService != null) {
			CacheState downloadStatus = audioCacheService.getEntryState(url);
			updateStatusText(downloadStatus);
		}
	}
	
	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);		      
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);		      	
		}
	}

	/**
	 * Positions of zero or less reset the seek bar to the start.
	 */
	private void restoreSeekPosition(String url) {
		// Runs only once the cache is bound. When the seek bar exists, a saved position above zero
		// is shown with its time, and anything else shows 0:00.
		if (audioCacheService != null) {
			int savedPosition = audioCacheService.getEntryInt(url);
			if (savedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedPosition);
				setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
			}
			else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}
	
	/**
	 * The goto item is shown when the service is playing this playlist but its current track is a
	 * different one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoMenuItem() {
		// Update menu visibility.
		if (this.gotoMenuItem != null) {
			boolean wasVisible = gotoMenuItem.isVisible();
			boolean shouldBeVisible = (audioService != null
					&& this.trackIndex != -1
					&& isPlaylistPlaying()
					&& ! isCurrentTrack());		
			if (wasVisible != shouldBeVisible) {
				gotoMenuItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Each item's visibility is set only when it differs from the wanted value, and the menu is
	 * invalidated once at the end if anything changed.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// The base condition for download and cancel is an item that can be downloaded and is
			// not cached yet; delete depends only on the file being cached.
			boolean visible = (item != null
								&& item.isDownloadable()
								&& ! audioCacheService.isCached(url));
			if (downloadMenuItem != null) {
				boolean isVisible = downloadMenuItem.isVisible();
				boolean shouldBeVisible = (visible
						&& isDownloadable(url));
				if (isVisible != shouldBeVisible) {
					downloadMenuItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean isVisible = cancelDownloadMenuItem.isVisible();
				boolean shouldBeVisible = (visible
						&& isDownloading(url));
				if (isVisible != shouldBeVisible) {
					cancelDownloadMenuItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean isVisible = deleteMenuItem.isVisible();
				boolean shouldBeVisible = (item != null && audioCacheService.isCached(getCurrentUrl()));		
				if (isVisible != shouldBeVisible) {
					deleteMenuItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
		}
		else {
			if (downloadMenuItem != null) {
				if (downloadMenuItem.isVisible()) {
					downloadMenuItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				if (cancelDownloadMenuItem.isVisible()) {
					cancelDownloadMenuItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteMenuItem != null) {
				if (deleteMenuItem.isVisible()) {
					deleteMenuItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}
	
	/**
	 * Maps the service state to the controls, but only when the service is on this track; for any
	 * other track, state stays null and only the buttons change. Playing refreshes the seek bar
	 * and prefers the cache status, Paused stops blinking, Stopped resets progress, and Preparing
	 * shows buffering for downloadable files that are not cached.
	 */
	private void syncWithService() {
		if (audioService == null) {
			return;
		}
		boolean current = isPlayingCurrentTrack();
		updatePlayPauseButtons(current && audioService.isPlaying());
		PlaybackState state = current ? audioService.getState() : null;
		CacheState status;
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			startBlinking();
			status = getCacheStatus(getCurrentUrl(), CacheState.PLAYING);
			updateStatusText(status);
		}
		else if (state == PlaybackState.Paused) {
			stopBlinking();
			status = CacheState.PAUSED;
			updateStatusText(status);
		}
		else if (state == PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
			status = getCacheStatus(getCurrentUrl(), CacheState.STOPPED);
			updateStatusText(status);
		}
		else if (state == PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null
						&& item.isDownloadable()
						&& (audioCacheService == null
							|| ! audioCacheService.isCached(item.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}
	
	/**
	 * Resets only the progress and the time text; the seek bar max is left as it is.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Finds the seek bar again on every call. If the service has this track prepared, the bar
	 * shows the live position and duration and starts the one-second refresh. Otherwise it shows
	 * the position saved in the cache. It returns early without a seek bar or service, so
	 * onServiceConnected calls it again once bound.
	 */
	private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
        	return;
        }
        boolean fileLoaded = audioService.isPrepared();
        boolean currentTrack = (playlist != null
        		&& playlist.isSamePlaylist(audioService.getPlaylist())
        		&& audioService.trackIndex == trackIndex);
        if (fileLoaded && currentTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getCurrentPosition();
            if (position > 0) {
                seekBar.setProgress(position);
			    setCurrentTimeText(TimeFormatter.formatTime(position));
            }
            else {
            	seekBar.setProgress(0);
			    setCurrentTimeText("0:00");
            }
            // The variable now holds the duration; a duration of 0 or less shows 0:00.
            position = audioService.getDuration();
            setTotalTimeText(position > 0
            		? TimeFormatter.formatTime(position)
            		: "0:00");
            if (audioService.isPlaying()) {
				// Starts the progressUpdater loop, which then keeps itself going while the service
				// plays.
				seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
        	// see if we can get saved position info
        	AudioItem item = null;
        	if (playlist != null) {
        		item = playlist.getItem(trackIndex);
        	}
        	if (audioCacheService != null && item != null) {
    			int savedPosition = audioCacheService.getEntryInt(item.uri);
    			if (savedPosition > 0) {
                    seekBar.setProgress(savedPosition);
    			    setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
    			}
        		else {
                	seekBar.setProgress(0);
    			    setCurrentTimeText("0:00");
        		}
        	}
        	else {
            	seekBar.setProgress(0);
        	}
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onStartTrackingTouch(SeekBar s) {
        	}
        	@Override
        	public void onStopTrackingTouch(SeekBar s) {
        	}
        	@Override
        	public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
			    // Only drags by the user are handled, so setProgress calls made by the code do not
			    // trigger seeks. The saved position is updated even when another track is playing,
			    // so this episode starts there next time.
			    if (fromUser
			    		&& audioService != null) {
			        boolean currentTrack = (playlist != null
			        		&& playlist.isSamePlaylist(audioService.getPlaylist())
			        		&& audioService.trackIndex == trackIndex);
			        if (currentTrack) {
			        	audioService.seekTo(progress);
			        }
				    setCurrentTimeText(TimeFormatter.formatTime(progress));
				    if (audioCacheService != null) {
				    	audioCacheService.setEntryInt(getCurrentUrl(), progress);
				    }
			    }
        	}
        });
        // Update play/pause button
        updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
	}

	/**
	 * Refreshes the bar and time every 1000 ms for as long as the service plays; a paused service
	 * gets one final update and no repost. It stops once onStop clears seekBar or the service
	 * unbinds.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Schedule update if currently playing.
			if (seekBar == null
					|| audioService == null) {
				return;
			}
			if (audioService.isPlaying()
					|| audioService.isPaused()) {
	        	boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	        	// The position is drawn only for this playlist and track, but the loop still
	        	// reposts while anything is playing.
	        	boolean isSameTrack = audioService.trackIndex == trackIndex;
	        	if (isSamePlaylist && isSameTrack) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
					    setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
					    setCurrentTimeText("0:00");
					}
	        	}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

    /**
     * On connect the two playlists are reconciled. An empty service playlist receives this one. A
     * matching one replaces this one, so shared state is kept. A different one wins while it is
     * preparing, playing or paused, and otherwise receives this one. With no local playlist, the
     * activity takes the service's playlist if it belongs here.
     */
    private ServiceConnection audioConnection = new ServiceConnection() { 
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) { 
        	// If the reference is empty, audioBound stays false and nothing else happens.
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	if (audioService == null) {
        		// Binding went wrong
        		return;
        	}
        	audioBound = true;
        	// Runs before the playlists are reconciled, so the seek bar reflects the activity's
        	// playlist as it was at connect time.
        	updateSeekBar();
        	if (playlist != null) {
        		Playlist servicePlaylist = audioService.getPlaylist();
        		if (servicePlaylist == null || servicePlaylist.size() == 0) {
        			// Pass this playlist and activate the current item.
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
        		}
        		else if (playlist.isSamePlaylist(servicePlaylist)) {
        			// Ignore this version of the same playlist and use the one in the service
        			// We do this to preserve the playlist state
        			playlist = servicePlaylist;
        		}
        		else {
        			// The service playlist takes precedence while it is preparing, playing or paused
        			PlaybackState state = servicePlaylist.playbackState;
        			if (state == PlaybackState.Preparing 
        					|| state == PlaybackState.Playing
        					|| state == PlaybackState.Paused) {
        				// Ignore since the service is more up to date
        				;
        			}
        			else {
        				// Pass this one since the service playlist isn't playing
    	    			audioService.setPlaylist(playlist);
        	        	audioService.playerType = 2;
        			}
        		}
	        	// Rebuilt because the goto item depends on the service, which was missing until
	        	// now.
	        	supportInvalidateOptionsMenu();        		
        		if (audioService != null
        				&& playlist.getCurrentIndex() == trackIndex
        				&& audioService.getState() == PlaybackState.Paused) {
        			AudioItem currentItem = playlist.getCurrentItem(); 
        			AudioItem serviceItem = audioService.getCurrentItem();
        			if (currentItem != null 
        					&& currentItem.isSameAs(serviceItem)) {
        				// Paused episode exists in Playlist. Stop blinking the current time.
        				stopBlinking();
        			}
        		}
        	}
        	else {
        		Playlist servicePlaylist = audioService.getPlaylist();
        		if (servicePlaylist != null
        				&& servicePlaylist.size() > 0) {
		        	// 2 is the PLAYER_TYPE this activity puts on every intent it sends to the
		        	// audio service.
		        	int servicePlayerType = audioService.playerType;
		        	if (servicePlayerType == 2) {
		        		// See if we are already displaying the relevant episode
		        		String currentActivityClass = getClass().getName();
		        		// The playlist belongs here if it names this exact class, or if this class
		        		// name contains the playlist's folder.
		        		boolean canBind = currentActivityClass.equals(servicePlaylist.activityClassName)
		        				|| currentActivityClass.contains(servicePlaylist.folder);
		        		if (! canBind) {
		        			// This episode doesn't correspond to the current playlist
		        			return;
		        		}
		        		playlist = servicePlaylist;
		        		loadTrack(playlist.getCurrentIndex());
		        	}
        		}
        	}
        } 
         
        @Override
        public final void onServiceDisconnected(ComponentName name) { 
        	// Clears only the audio fields; audioBinding and the cache binding are left for
        	// onStop.
        	audioBound = false;
            audioService = null;
        } 
    }; 

    /**
     * Receives the audio service's local broadcasts between onStart and onStop and updates the
     * controls for the displayed track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");
				// The broadcast counts as being about this screen only for player type 2, and only
				// when the reported item is the playlist's current item and that item is the
				// displayed track.
				boolean isSameTrack = playerType == 2
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem());
				if (isSameTrack) {
					// The STATE extra must be the exact name of a PlaybackState constant, because
					// valueOf throws for anything else.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					CacheState status = null;
					if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
            			startBlinking();
            			status = getCacheStatus(getCurrentUrl(), CacheState.PLAYING);
            			updateStatusText(status);
					}
					else if (state == AudioService.PlaybackState.Paused) {
            			stopBlinking();
            			status = CacheState.PAUSED;
            			updateStatusText(status);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
            			startBlinking();
            			status = getCacheStatus(getCurrentUrl(), CacheState.STOPPED);
            			updateStatusText(status);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem ii = playlist.getItem(trackIndex);
							if (ii != null
									&& ii.isDownloadable()
									&& (audioCacheService == null
										|| ! audioCacheService.isCached(ii.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					// Only the Playing state refreshes the goto item.
					if (state == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				}
				else {
					// A state change for any other track or player shows this episode as not
					// playing.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored; for the displayed file the bar moves and
				// the position is saved so it survives a restart.
				String path = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (isCurrentFile(path)) {
					int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setEntryInt(path, position);
					}
				}
			}
		    else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	;
		    }
		    else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
		    	// -1 is the default when the extra is missing; loadTrack then finds no item and
		    	// returns without changes.
		    	int newTrackIndex = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);
		    	// Reloads only when the service moved to a different index than the one shown, in
		    	// this playlist.
		    	if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrackIndex);
		    	}
		    }
		    else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
		    	// Errors are shown only while the audio service is bound.
		    	if (audioService != null) {
		    		updateStatusText(CacheState.ERROR);
		    	}
		    }
		}
	}
	
    /**
     * After connecting, it selects the shared cache file and merges the podcast file into it, then
     * refreshes status and menus for the displayed track. The saved seek position is restored only
     * when the service is not on this track, because in that case the live position from
     * updateSeekBar wins.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Because we have bound to an explicit
			// service that is running in our own process, we can
			// cast its IBinder to a concrete class.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30465_cache.dat");
				if (playlist != null) {
		    		AudioItem item = playlist.getItem(trackIndex);
		    		if (item != null) {
		        		// Determine file status
		        		updateStatusFor(item.uri);
						if (audioService == null
								|| ! playlist.isSamePlaylist(audioService.getPlaylist())
								|| audioService.trackIndex != trackIndex) {
					        restoreSeekPosition(item.uri);
						}
		    		}
					// Update menu items.
					updateMenuItems();
				}
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Later calls see a null service and take their unbound fallbacks.
			audioCacheService = null;
			cacheBound = false;
		}
    };

    /**
     * Receives the cache service's broadcasts. Each event that carries a URL is applied only when
     * it matches the displayed track, and LOADED only for the two cache files this activity opens.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
				// See if it's the current index
				String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat")
								|| filename.equals("Podcast30465_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheState.DOWNLOADED);
						// The entry is recorded as DOWNLOADED. If this track is playing, the live
						// position is stored with it; -1 means no live position, and then only the
						// state is set.
						if (audioCacheService != null
								&& playlist != null) {
							int seekPosition = -1;
							if (isPlayingCurrentTrack()) {
								seekPosition = audioService.getCurrentPosition();
							}
							if (seekPosition != -1) {
								audioCacheService.setEntryIntState(url, seekPosition, CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.setEntryState(url, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
			        	// Shows a temporary deleted message; 4500 ms later the status is worked
			        	// out again from the player, or from the cache if the player is idle or
			        	// unbound.
			        	setStatusText(context.getString(R.string.status_deleted));
				        // Restore status after timer.
				        if (handler != null) {
				        	// The runnable can run after onStop, so it checks each service for
				        	// null again.
				        	handler.postDelayed(new Runnable() {
				        		@Override
				        		public void run() {
				        	    	// Restore status text.
				        	    	if (audioService != null) {
				        	    		if (audioService.isPlaying()) {
				        	    			updateStatusText(CacheState.PLAYING);
				        	    		}
				        	    		else if (audioService.isPaused()) {
				        	    			updateStatusText(CacheState.PAUSED);
				        	    		}
				        	    		else if (audioCacheService != null) {
				        	    			CacheState status = audioCacheService.getEntryState(getCurrentUrl());
				        	    			updateStatusText(status);
				        	    		}
				        	    	}
				        	    	else if (audioCacheService != null) {
					        			CacheState status = audioCacheService.getEntryState(getCurrentUrl());
				        	    		updateStatusText(status);
				        	    	}
				        	    	updateMenuItems();
				        		}
				        	}, 4500);
				        }
				        Toast.makeText(Podcast30465_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						updateStatusText(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else {
							updateStatusText(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE uses the FILE extra instead of FROM_URI. STATUS must be the name
				// of a CacheState constant, because valueOf throws for anything else.
				String url = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						String statusString = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
						if (statusString != null) {
							CacheState status = CacheState.valueOf(statusString);
							updateStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

    /**
     * Receives the downloader's progress, cancel and error broadcasts for the displayed file. A
     * DOWNLOADED action matches none of the branches and is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0L);
						// When the total size is unknown (0), only a byte count is shown and the
						// progress bar stays as it was. Both sizes are converted by
						// toProgressValue before they set the bar.
						if (totalBytes > 0L) {
							setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							showDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
						}
						else {
							setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						updateStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else {
							updateStatusText(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
    
    /**
     * Each tick toggles the current time text; it does nothing until setCurrentTimeText has found
     * that view.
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

    
    // Stop blinking the current time.
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
    
    // Start blinking the current time.
	private void startBlinking() {
		// Blinking starts only once the time view is known, and the text is made visible so a
		// cycle never starts hidden.
		if (blinkTimer != null 
				&& currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30465_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Read from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Asks the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
	    this.finish();
		super.onBackPressed();
	}

	/**
	 * Download, delete and download-and-play go through the bound cache service, or start it by
	 * intent when it is unbound; cancel does nothing when it is unbound. Cases that break out of
	 * the switch reach the analytics call and return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent = null;
		switch (id) {
			case MENU_DOWNLOAD_AND_PLAY: {
				if (playlist == null) return true;
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem == null) return true;
				
				// Android treats PendingIntents with equal intents and equal request codes as the
				// same one, so the code from IdGenerator.next decides whether an earlier one is
				// reused.
				int requestCode = IdGenerator.next();
				PendingIntent pending = Podcast30465.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false, true, pending);
				}
				else {
					intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", pending);
					startService(intent);
				}
				break;
			}
			
			case MENU_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUrl(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
				
			case MENU_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
				
			case MENU_STREAM:
			case MENU_PLAY: {
				// Stream always streams, while Play uses the preferred mode.
				startPlayback(id == MENU_STREAM ? PlayerType.STREAM : playMode);
				break;
			}
			
			case MENU_PAUSE: {
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			
			case MENU_STOP: {
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			
			// Seeks the service to zero and clears the saved position of the playlist's current
			// item, which may differ from the displayed one. The bar resets only if the displayed
			// track is the one playing.
			case MENU_REWIND: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					AudioCacheService cacheService = audioCacheService;
					if (cacheService != null 
							&& playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setEntryInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null
							&& isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			
			case MENU_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else {
					intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			}
				
			default: return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the episode controls into the stub, then wires click and context menus on the play,
	 * pause and container views. It also looks up the analytics index, tries to restore the saved
	 * track, loads the banner, points the volume keys at music and applies the theme accent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		// Set the toolbar title.
		setToolbarTitle(R.string.Podcast30465_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
        	// -1 is View.NO_ID, so the inflated layout keeps its own root id.
        	stub.setInflatedId(-1);
        	View inflated = stub.inflate();        	
        	if (inflated == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play); 
        }
	    if (playButton != null) {
	    	playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
	    }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause); 
        }
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
	    }
        if (buttonsView == null) {
        	buttonsView = (View) findViewById(R.id.buttons); 
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
	    // Looked up only once per instance.
	    if (this.analyticsId == -1) {
	    	this.analyticsId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30465");
	    }
		// Restore the saved track
		if (savedInstanceState != null) {
			// Get saved data
			this.trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				// The playlist must exist before loadTrack is called
				if (trackIndex != -1) {
					// If track index hasn't been set, wait for onStart to try and get it from the intent
					loadTrack(trackIndex);
				}
			}
		}
		// Check for playlist from intent if not set by OnCreate
		if (playlist != null
				&& trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30465_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    applyAccentColor(-1);		
	}

	/**
	 * Rebuilt from current state each time it opens; only the header is set when the cache is
	 * unbound or there is no playlist. Downloadable, uncached files get download, cancel, stream,
	 * pause and stop entries. Other files get play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		// Header
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// See if audio service exists.
		if (audioCacheService == null
				|| playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		boolean isDownloadable = item != null && item.isDownloadable();
		boolean isCached = audioCacheService.isCached(getCurrentUrl());
		if (isDownloadable
				&& !isCached) {
			// File is available to be downloaded
			if (downloadEnabled && isDownloadable(getCurrentUrl())) {
				// Download options
				addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}
			// Cancel download option
			if (isQueuedOrDownloading(getCurrentUrl())) {
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			// Stream option
			String url = getCurrentUrl();
			// Streaming is offered unless the entry is already STREAMING, DOWNLOADING, DOWNLOADED,
			// PLAYING or PAUSED.
			boolean isStreamable = true;
			CacheState state = null;
			if (audioCacheService != null) {
				state = audioCacheService.getEntryState(url);
				if (state == CacheState.STREAMING
						|| state == CacheState.DOWNLOADING
						|| state == CacheState.DOWNLOADED
						|| state == CacheState.PLAYING
						|| state == CacheState.PAUSED) {
					isStreamable = false;
				}
			}
			if (isStreamable) {
				addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
			}
			// Pause option
			if (isPlayingCurrentTrack()
					&& audioService.isPlaying()) {
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			// Stop option
			if (isPlayingCurrentTrack()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}
		else {
			// File is cached already (or not downloadable)
			if (audioService == null) {
				if (! isPlayingCurrentTrack()
						|| ! audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			else {
				// Play option
				if (! isPlayingCurrentTrack()
						|| ! audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				// Pause option
				if (isPlayingCurrentTrack()
						&& audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				// Stop option
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		// Rewind and delete are added in both branches: rewind when the bar is past zero, and
		// delete when the file is cached.
		if (seekBar != null
				&& seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isCached(getCurrentUrl())) {
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the items that later updates show or hide. Share is pinned to the action
	 * bar with an icon when enabled and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Find menu items by id
		gotoMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);		
		deleteMenuItem = menu.findItem(R.id.delete);	
		// Update share menu item.
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	if (item != null) {
			        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	item.setIcon(R.drawable.ic_share_black_24dp);
		    	}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * An empty playlist manager keeps the existing playlist, and the track is reloaded only when
	 * the intent names an index.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist requestedPlaylist = Podcast30465_PlaylistManager.getCurrentPlaylist();
			if (requestedPlaylist != null) {
				playlist = requestedPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)  {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Actions that do their own work return true at once; preferences and share only build an
	 * intent, which the code after the switch starts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null; 
		switch (item.getItemId()) {
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUrl(), false);						
				}
				else {
					intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
				
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
				
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else {
					intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}	    	    	
				return true;
			}
				    		
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			
			// Builds "title (artist, album, date) url" from whichever parts exist; for example,
			// title T with only album B gives "T (B) url". A date that does not parse is left out.
			case R.id.share: {
				String title = getTitle().toString();
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					String fileTitle = audioItem.title;
					String fileArtist = audioItem.artist;
					String fileAlbum = audioItem.album;
					String dateString = audioItem.date;
					boolean hasArtist = fileArtist != null && fileArtist.length() > 0;
					boolean hasAlbum = fileAlbum != null && fileAlbum.length() > 0;
					boolean hasDate = dateString != null && dateString.length() > 0;
					// Prepare artist, album and date string.
					if (hasArtist
							|| hasAlbum
							|| hasDate) {
						String artistContent = fileTitle + " (";
						if (hasArtist) {
							artistContent += fileArtist;
							if (hasAlbum) {
								artistContent += ", " + fileAlbum;
							}
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									artistContent += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasAlbum) {
							artistContent += fileAlbum;
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									artistContent += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasDate) {
							Date date = DateParser.parse(dateString);
							if (date != null) {
								artistContent += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						artistContent += ")"; 
						fileTitle = artistContent;
					}
					fileTitle += " ";
					fileTitle += audioItem.uri;
					title = fileTitle;
				}
				else if (playlist != null) {
					title = "";
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
		    	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			}
				
			case R.id.goto_current_track: {
				int index = -1;
				if (playlist != null) {
					// Jumps to the playlist's current index; -1 means nothing is current and only
					// shows a toast.
					index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
						return true;
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			
			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					AudioCacheService cacheService = audioCacheService;
					if (cacheService != null 
							&& playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setEntryInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null
							&& isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			
			case R.id.stop: {
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
		}
		if (intent != null) {
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isCurrentPlaylist;
		if (gotoMenuItem != null) {
			if (playlist == null
					|| audioService == null) {
				gotoMenuItem.setVisible(false);
			}
			else {
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean shouldBeVisible = isCurrentPlaylist
						&& currentIndex != -1
						&& currentIndex != trackIndex;
				gotoMenuItem.setVisible(shouldBeVisible);
			}
		}
		if (!downloadEnabled
				|| audioCacheService == null
				|| playlist == null) {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}
		else {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean visible = (item != null
					&& item.isDownloadable()
					&& ! audioCacheService.isCached(url));
			if (downloadMenuItem != null) {
				boolean shouldBeVisible = (visible
						&& isDownloadable(url));
				downloadMenuItem.setVisible(shouldBeVisible);
			}
			if (cancelDownloadMenuItem != null) {
				boolean shouldBeVisible = (visible
						&& isQueuedOrDownloading(url));
				cancelDownloadMenuItem.setVisible(shouldBeVisible);
			}
			if (deleteMenuItem != null) {
				boolean shouldBeVisible = (item != null
						&& audioCacheService.isCached(getCurrentUrl()));		
				deleteMenuItem.setVisible(shouldBeVisible);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this key back to restore the track.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		// See if this intent has a playlist
		if (playlist == null) {
			playlist = Podcast30465_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		// Update preferences
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Prepare to bind to Audio Service if not already bound.
		if (! audioBound 
				&& ! audioBinding) {
			// The audio service is only bound here with a START intent; startAndBind starts it
			// when playback begins.
			audioBinding = true;
	        Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Start cache service and prepare to bind to it
		if (!cacheBound
				&& !cacheStarted) {
			cacheStarted = true;
	        Intent cacheIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
	        // BIND_ADJUST_WITH_ACTIVITY ties the cache service's process importance to this
	        // activity's visibility.
	        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
		}
		else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30465_cache.dat");
			}
		}
		if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
		}
		if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
		}
		if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
		}
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
	        LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
	        if (ll != null) {
	        	ll.setBackgroundColor(swatchColor);
	        }
	        ll = (LinearLayout) findViewById(R.id.episode_header);
	        if (ll != null) {
	        	ll.setBackgroundColor(swatchColor);
	        }
		}
    	applyAccentColor(accentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
