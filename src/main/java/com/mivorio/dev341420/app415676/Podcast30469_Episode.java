/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services: an audio playback service and an audio cache service. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it. Service
 * connections and broadcasts feed back into showTrack, syncWithService, onPlaybackStateChanged,
 * updateSeekBar and updateMenuItems, which refresh the views. The playlist, the shown trackIndex
 * and the two service references are shared by every path, and any of them may be null at a given
 * moment, so the helpers check them before use. Seek positions are stored per episode URI in the
 * cache service, so the seek bar and the next play request pick up the last position.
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

import java.util.Date;

public class Podcast30469_Episode extends MivorioActivity {
	/**
	 * Never changed in the shown code. When false, the context menu offers no download entries and
	 * onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean cacheEnabled = true;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The visibility the blink runnable applies on its next tick; it flips after each tick, so the
	 * label alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	// Toggles the current time label on each tick while blinking.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// The label is only looked up once setCurrentTime has run. Until then a tick does
			// nothing and the flag does not flip.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop, so
	 * callers must expect null between those points.
	 */
	private AudioService audioService;
	/**
	 * True only after a non-null service arrives in onServiceConnected. startAudioService uses it
	 * to choose between binding and refreshing the seek bar.
	 */
	private boolean audioBound;
	/**
	 * Set as soon as bindService is called, before the connection arrives. This stops onStart from
	 * binding twice, and lets onStop unbind a binding that has not connected yet.
	 */
	private boolean audioBindPending;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Reference to the cache service, which holds per-URI cache state and saved positions. It is
	 * null until cacheConnection connects and again after onStop.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Plays the same role for the cache service that audioBindPending plays for audio: it marks a
	 * bind already requested, so onStart does not repeat it.
	 */
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private int swatchColor;
	private ProgressBar downloadProgress;
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the options
	 * menu is built, so each visibility update checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * -1 means not yet resolved. onCreate looks the index up through AppInfo only while it is
	 * still -1.
	 */
	int pageId = -1;
	/**
	 * -1 means no track is shown. showTrack changes it only after the playlist returns an item for
	 * the new index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Comes from Podcast30469_PlaylistManager, or is replaced by the service's own playlist object
	 * when onServiceConnected finds that both are the same playlist.
	 */
	private Playlist playlist;
	private boolean showShareOption = true;
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Starts as STREAM and is reloaded from PodcastPreferences in each onStart. For a remote item
	 * that is not cached, startPlayback streams it in STREAM mode and queues a download otherwise.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Used only to post the delayed status reset after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint for the controls. applyToolbarColor keeps it when neither a color nor the
	 * theme's toolbar_theme attribute supplies one.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Shared by the play button and, while paused, by the whole controls view. It plays in the
	 * preferred playMode rather than forcing streaming.
	 */
	final class PlayClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Pauses only when the service is on this very track; pausePlayback ignores the tap otherwise.
	 */
	final class PauseClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Looks the seek bar up lazily and caches it in the field. Callers test the return value and
	 * then use the seekBar field directly, which relies on this assignment. onStop clears the
	 * field, so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's state for the file over the given default, except when the
	 * service is unbound or reports NONE. For example, DOWNLOADED wins over a default of PLAYING,
	 * while NONE falls back to PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String currentFile, CacheItem.CacheState defaultState) {
		CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getEntryState(currentFile) : CacheItem.CacheState.NONE;
		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		}
		return defaultState;
	}

	/**
	 * A color of -1 means derive the tint from the theme. That resolves the toolbar_theme
	 * attribute, takes its background color, and picks a foreground color for it. If the attribute
	 * resolves to 0, the previous toolbarColor is kept. The play and pause icons are then tinted
	 * with SRC_IN, and five labels get the same text color.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
			}
		} else {
			toolbarColor = color;
		}
		ImageView controlImage = (ImageView) findViewById(R.id.play);
		if (controlImage != null) {
			controlImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		controlImage = (ImageView) findViewById(R.id.pause);
		if (controlImage != null) {
			controlImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
	}

	/**
	 * Starts the service on every call, then binds only when not yet bound and marks the bind
	 * pending. When already bound, no new connection callback will come to run updateSeekBar, so
	 * it is called here instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips an id that is already in the menu, so the same entry is never added twice. Items go
	 * into group 0 with order 0, so they appear in the order they are added.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResource) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResource);
		}
	}

	/**
	 * STOPPED and READY show as an empty status. Any other state shows the label it supplies for
	 * this context.
	 */
	private void showCacheState(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY
					? cacheState.getLabel(this) : "");
		}
	}

	/**
	 * Returns false while the cache service is unbound. Otherwise it allows any state except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR all permit a new
	 * download.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getEntryState(uri);
		return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Does nothing without a playlist or with an index the playlist rejects. Asset and expandable
	 * items are played directly, and the empty item is ignored. A remote item needs the cache
	 * service: a cached one plays, an uncached one streams in STREAM mode and is queued for
	 * download in any other mode. An item that fits none of these cases is left alone.
	 */
	private void startPlayback(PlayerType playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		Intent intent;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			// The value 2 is also sent as the PLAYER_TYPE extra. AudioServiceReceiver and
			// onServiceConnected check for this same value before treating the service's state as
			// this screen's.
			audioService.playerType = 2;
			audioService.enableKeepAlive(true);
		}
		AudioItem audioItem;
		if ((audioItem = playlist.getItem(trackIndex)) != null) {
			int seekTo;
			if (audioItem.isAsset() || audioItem.type.isExpandable()) {
				intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
				// The seek bar's current progress is both the requested start position and the
				// value saved for the URI. For example, a bar at 30000 asks the service to seek to
				// 30000 and stores 30000.
				intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo = getSeekPosition());
				if (audioCacheService != null) {
					audioCacheService.setEntryInt(audioItem.uri, seekTo);
				}
				// Shows PLAYING right away, before the service reports a state change.
				showCacheState(CacheItem.CacheState.PLAYING);
				startAudioService(intent);
			} else  if (audioItem.isSameAs(AudioItem.empty())) {
				return;
			} else if (audioItem.isRemote()) {
				if (audioCacheService != null) {
					if (audioCacheService.isCached(audioItem.uri)) {
						intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
						intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo = getSeekPosition());
						audioCacheService.setEntryInt(audioItem.uri, seekTo);
						// A cached item is labelled STREAMING only if the service is already on
						// this file and reports streaming; otherwise it is labelled PLAYING.
						showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
								CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						startAudioService(intent);
					} else if (playMode == PlayerType.STREAM) {
						intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
						intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo = getSeekPosition());
						audioCacheService.setEntryInt(audioItem.uri, seekTo);
						// This is the reverse of the cached case: PLAYING only when the service
						// already plays this file locally, otherwise STREAMING.
						showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocal() ?
								CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
						startAudioService(intent);
					} else {
						String from = audioItem.uri;
						// Requires a download-permitting state and a non-empty URI. If either is
						// missing, nothing happens and no message is shown.
						if (isDownloadable(from) && from != null && from.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								// The position is saved before the download starts, so
								// restoreProgress and the next play request can start from it.
								audioCacheService.setEntryInt(audioItem.uri, getSeekPosition());
								// A false return means the download could not start. The user gets
								// a toast, and no state is shown.
								if (!audioCacheService.downloadFile(from, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									return;
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// A remote item cannot be played while the cache service is unbound, because
					// the cached-or-not decision depends on it.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. It also swaps the controls view's click
	 * listener, so a tap anywhere on the bar does the opposite of the current state.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Matches DOWNLOADING only, not QUEUED. As a result, updateMenuItems shows the cancel item for
	 * fewer states than onPrepareOptionsMenu, which uses isQueuedOrDownloading.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getEntryState(uri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * The central refresh for the shown episode. It returns early when there is no playlist or no
	 * item at the index, leaving trackIndex and the views unchanged. It then fills text fields,
	 * cache status, duration and saved position, and finally syncs menus and playback state with
	 * the services.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem audioItem;
		if ((audioItem = playlist.getItem(index)) == null) {
			return;
		}
		trackIndex = index;
		String title = audioItem.title;
		String description = audioItem.description;
		Date date;
		String formattedDate = "";
		// A date that parses is shown relative to now at minute resolution, in abbreviated form. A
		// date that does not parse is shown as the raw string, and an empty or null date hides the
		// date label.
		if (audioItem.date != null && audioItem.date.length() > 0) {
			date = DateParser.parse(audioItem.date);
			Date currentDate = new Date();
			if (date != null) {
				formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				formattedDate = audioItem.date;
			}
		}
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		String trackText;
		if ((trackIndex != -1) && playlist != null) {
			// The index is shown one-based. For example, index 2 in a playlist of 10 formats the
			// x_of_y string with 3 and 10.
			trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			textView = (TextView) findViewById(R.id.track_text);
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			textView = (TextView) findViewById(R.id.track_text);
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		if (formattedDate != null && formattedDate.length() > 0) {
			textView = (TextView) findViewById(R.id.date_text);
			if (textView != null) {
				textView.setText(formattedDate);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			textView = (TextView) findViewById(R.id.date_text);
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			String text;
			// Only a null description falls back to the no_description string; an empty one is
			// shown as empty.
			if (description == null) {
				text = getString(R.string.no_description);
			} else {
				text = description;
			}
			textView.setText(text);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// A null artist is treated as empty, which hides the heading, the divider line and the
		// text together.
		String artist = audioItem.artist != null ? audioItem.artist : "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(audioItem.uri);
		// The download bar stays visible only while this URI is still downloading;
		// FileDownloaderReceiver keeps it updated during that time.
		if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// The duration is scaled by 1000 for the seek bar. For example, 90 gives a maximum of
		// 90000, the unit that positions from the service and the cache use. A zero or negative
		// duration leaves the maximum and total label unchanged.
		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// Runs after setMax, because a ProgressBar clamps progress to its maximum and an older,
		// smaller maximum would cut the saved position.
		restoreProgress(audioItem.uri);
		updateGotoTrackVisibility();
		updateMenuItems();
		// Runs last so that live state from a service playing this track overrides the cache
		// status and buttons set above.
		syncWithService();
		getActivityTitleForAnalytics();
		String pageName = "Podcast (" + AppInfo.getAppName(this, pageId) + ")";
	}

	/**
	 * Compares playlists only. The service may be on a different track of this playlist, which
	 * isServiceOnThisTrack rules out.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getEntryState(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Uses the playlist's own current index, not the service's trackIndex.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isServiceOnThisTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Null or empty names never match. So a broadcast without a FILE extra is ignored even when
	 * getCurrentFile returns an empty string.
	 */
	private boolean isCurrentFile(String filename) {
		if (filename == null || filename.length() <= 0) {
			return false;
		}
		return filename.equals(getCurrentFile());
	}

	/**
	 * Pauses only when the service holds this playlist at the shown track. PAUSED is written to
	 * the cache before the PAUSE intent goes out through startService rather than through the
	 * bound reference.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
			return;
		}
		if (audioCacheService != null) {
			audioCacheService.setEntryState(getCurrentFile(), CacheItem.CacheState.PAUSED);
		}
		startService(new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
	}

	private CacheItem.CacheState getCacheState(String uri) {
		return audioCacheService != null ? audioCacheService.getEntryState(uri) : CacheItem.CacheState.NONE;
	}

	/**
	 * Returns 0 when no seek bar is found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Broadcast
	 * handlers also require a non-empty URI, so an empty result never matches them.
	 */
	private String getCurrentFile() {
		AudioItem audioItem;
		if (playlist != null && (audioItem = playlist.getItem(trackIndex)) != null) {
			return audioItem.uri;
		} else {
			return "";
		}
	}

	/**
	 * Unlike getCacheState, it returns without touching the status text while the cache service is
	 * unbound.
	 */
	private void updateCacheStatus(String uri) {
		CacheItem.CacheState state;
		if (audioCacheService != null) {
			state = audioCacheService.getEntryState(uri);
		} else {
			return;
		}
		showCacheState(state);
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only positive saved positions are applied. A position of 0 puts the seek bar at 0.
	 */
	private void restoreProgress(String uri) {
		// Returns without change while the cache service is unbound. A negative saved value is
		// treated like 0. A saved value of 65000 sets progress to 65000 and formats the label from
		// it.
		int seekTo;
		if (audioCacheService != null) {
			seekTo = audioCacheService.getEntryInt(uri);
		} else {
			return;
		}
		if (seekTo > 0 && getSeekBar() != null) {
			seekBar.setProgress(seekTo);
			setCurrentTime(TimeFormatter.formatTime(seekTo));
		} else if (getSeekBar() != null) {
			seekBar.setProgress(0);
			setCurrentTime("0:00");
		}
	}

	/**
	 * The item is visible only when the service is bound, a track is shown, the service plays this
	 * playlist, and the playlist's current track is another one. The menu is invalidated only when
	 * visibility actually changes.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoTrackItem != null) {
			boolean currentVisibility = gotoTrackItem.isVisible();
			boolean newVisibility = audioService != null &&
					trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
			if (currentVisibility != newVisibility) {
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Here streamable means remote and not cached. Download shows when streamable and
	 * downloadable, cancel when streamable and downloading, and delete when remote and cached.
	 * Without a cache service or playlist, all three are hidden. Every change is collected so the
	 * menu is invalidated at most once, which then runs onPrepareOptionsMenu.
	 */
	private void updateMenuItems() {
		boolean needsRefresh = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem track = playlist.getItem(trackIndex);
			boolean streamable = track != null && track.isRemote() &&
					!audioCacheService.isCached(currentFile);
			if (downloadItem != null) {
				boolean currentVisibility = downloadItem.isVisible();
				boolean newVisibility = streamable && isDownloadable(currentFile);
				if (currentVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					needsRefresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = streamable && isDownloading(currentFile);
				if (currentVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					needsRefresh = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisibility = deleteItem.isVisible();
				boolean newVisibility = track != null && track.isRemote() && audioCacheService.isCached(currentFile);
				if (currentVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					needsRefresh = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsRefresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsRefresh = true;
			}
		}
		if (needsRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Pulls the current state from the bound service. This covers cases where no broadcast
	 * arrived, such as reopening the screen mid-playback.
	 */
	private void syncWithService() {
		if (audioService == null) {
			return;
		}
		// The service is on another track: this one shows as idle.
		if (!isServiceOnThisTrack()) {
			updatePlayButtons(false);
			stopBlink();
			return;
		}
		// The buttons follow isPlaying directly, while the branches below follow the reported
		// PlaybackState.
		updatePlayButtons(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
		} else {
			if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				showCacheState(CacheItem.CacheState.PAUSED);
			} else {
				if (state == AudioService.PlaybackState.Stopped) {
					resetProgress();
					stopBlink();
					showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
				} else {
					// Any state other than the four handled here leaves the views as they are.
					if (state != AudioService.PlaybackState.Preparing) {
						return;
					}
					stopBlink();
					AudioItem audioItem;
					if (playlist == null || (audioItem = playlist.getItem(trackIndex)) == null) {
						return;
					}
					if (audioItem.isRemote()) {
						// The buffering message is shown only for a remote item that is not known
						// to be cached, which includes the case where the cache service is
						// unbound.
						if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	// Applies a playback state reported by the audio service broadcast.
	private void onPlaybackStateChanged(AudioService.PlaybackState state) {
		// Follows the same cases as syncWithService, but takes the state from the broadcast and
		// sets the buttons from it. It skips the track check, because AudioServiceReceiver has
		// already matched the item.
		updatePlayButtons(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			showCacheState(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote()
						&& (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Used for Stopped states and for broadcasts about other tracks: the seek bar goes to 0 and
	 * the label to 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on every call. When the service is prepared and on this track,
	 * it shows the live position and duration. Otherwise it shows the saved cache position, or 0
	 * when neither is available. A fresh change listener is installed each time, and the play
	 * buttons are set at the end.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			AudioItem audioItem;
			boolean currentTrackPlaying = (this.playlist != null) &&
					(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
					(this.audioService.trackIndex == this.trackIndex);
			if (this.audioService.isPrepared() && currentTrackPlaying) {
				int total = audioService.getDuration();
				// Here the maximum is the service's duration, which replaces the value showTrack
				// derived from the item's metadata.
				seekBar.setMax(total);
                int progressMsec = audioService.getCurrentPosition();
                String timeString;
                if (progressMsec > 0) {
                    seekBar.setProgress(progressMsec);
					timeString = TimeFormatter.formatTime(progressMsec);
                } else {
                    seekBar.setProgress(0);
					timeString = "0:00";
                }
                setCurrentTime(timeString);
				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");
				if (audioService.isPlaying()) {
                    // Starts the once-a-second refresh in progressUpdater, but only while the
                    // service is playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
			} else if ((this.audioCacheService != null) && ((audioItem = playlist != null ?
					playlist.getItem(this.trackIndex) : null) != null)) {
				String currentTime;
				int seekTo = audioCacheService.getEntryInt(audioItem.uri);
				if (seekTo > 0) {
					seekBar.setProgress(seekTo);
					currentTime = TimeFormatter.formatTime(seekTo);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user count. Programmatic setProgress calls from the
					// updaters would otherwise echo back as seeks and overwrite the saved
					// position.
					if (fromUser && audioService != null) {
						boolean currentTrackPlaying = (playlist != null) &&
								(playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(audioService.trackIndex == trackIndex);
						if (currentTrackPlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							// The position is stored even when this track is not playing, so a
							// later play sends this position as SEEK_TO.
							audioCacheService.setEntryInt(getCurrentFile(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
			});
			// The pause button shows only when the service is playing and is on this track.
			updatePlayButtons(!audioService.isPlaying() ? false : currentTrackPlaying);
		}
	}

	/**
	 * Each run refreshes the bar only when the service is on this track. It reposts itself only
	 * while playing, so pausing ends the loop, and a later Playing state restarts it through
	 * updateSeekBar. It also stops once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			boolean currentTrackPlaying;
			if ((seekBar != null) &&
					(audioService != null) &&
					(audioService.isPlaying() || audioService.isPaused()))
			{
				currentTrackPlaying = (playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(audioService.trackIndex == trackIndex);
				if (currentTrackPlaying) {
					int progressMsec = audioService.getCurrentPosition();
					String timeString;
					if (progressMsec > 0) {
						seekBar.setProgress(progressMsec);
						timeString = TimeFormatter.formatTime(progressMsec);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * When the time label was never found, the timer is left running. Its ticks do nothing without
	 * the label.
	 */
	private void stopBlink() {
		if (blinkTimer == null || currentTimeText == null) {
			return;
		}
		blinkTimer.stop();
		// Restores the label in case the last tick left it hidden.
		currentTimeText.setVisibility(View.VISIBLE);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the ServiceBinder's serviceRef. If that yields null, nothing
			// is marked as bound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService == null) {
				return;
			} else {
				// Every break in this labelled block jumps to the end of the callback, skipping
				// the remaining steps.
				extractLocals:
				{
					audioBound = true;
					updateSeekBar();
					if (playlist != null) {
						Playlist serviceList = audioService.getPlaylist();
						if (serviceList != null && serviceList.size() != 0) {
							// The two playlists are reconciled here. If they are the same, the
							// service's object is adopted so both share index and state. If the
							// service's list differs but is idle, or is empty, this playlist is
							// pushed to the service. A different list that is preparing, playing
							// or paused is left alone.
							if (playlist.isSamePlaylist(serviceList)) {
								playlist = serviceList;
							} else if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
									serviceList.playbackState != AudioService.PlaybackState.Playing &&
									serviceList.playbackState != AudioService.PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
						supportInvalidateOptionsMenu();
						AudioItem audioItem;
						// Blinking resumes only when the shown track is the playlist's current
						// one, the service is paused, and the service's item is the same item.
						if (audioService == null || (playlist.getCurrentIndex() != trackIndex) ||
								(audioService.getState() != AudioService.PlaybackState.Paused) ||
								((audioItem = playlist.getCurrentItem()) == null) ||
								!audioItem.isSameAs(audioService.getCurrentItem())) {
							break extractLocals;
						}
						startBlink();
						break extractLocals;
					}
					// This is reached only without a local playlist. The service's playlist is
					// adopted only if it is non-empty, was started with player type 2, and names
					// this activity's class, or has a folder contained in the class name. Its
					// current track is then shown.
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.size() <= 0) {
						break extractLocals;
					}
					if (audioService.playerType != 2) {
						break extractLocals;
					}
					String className = Podcast30469_Episode.this.getClass().getName();
					if (!className.equals(serviceList.activityClassName) && !className.contains(serviceList.folder)) {
						break extractLocals;
					}
					playlist = serviceList;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioBindPending is left set, so onStop still unbinds and onStart does not issue a
			// second bind.
			audioBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The shared cache file is selected first and this podcast's file is merged into
				// it. onStart repeats the same order when already bound.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30469_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						// The saved position is restored only when the service is not on this
						// track; otherwise updateSeekBar already shows the live position.
						if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) ||
								(audioService.trackIndex != trackIndex)) {
							restoreProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// Receives broadcasts from the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is handled on its own; broadcasts for items other than the shown one are
			// ignored or reset the view.
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");
				// The state applies only for player type 2, and only when the broadcast item is
				// the playlist's current item at the shown index. Any other state change, such as
				// another track starting, resets this screen to idle: progress 0, play button
				// shown, no blink.
				if (type == 2 &&
						playlist != null &&
						audioItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioItem.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws for a null or unknown state name, so the broadcast must
					// carry an exact PlaybackState name.
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));
					// Only Playing can change which track the service is on, so only then is the
					// go-to-track item recomputed.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateGotoTrackVisibility();
					}
				} else {
					resetProgress();
					updatePlayButtons(false);
					stopBlink();
				}
				return;
			} else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (isCurrentFile(filename)) {
					// A missing SEEK_POSITION extra reads as 0. The bar, the label and the saved
					// cache position all move together.
					int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setEntryInt(filename, position);
					}
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update here.
			} else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);
				// Follows the service to a new track of this playlist only when it differs from the
				// one shown.
				if (index != trackIndex && isPlayingThisPlaylist()) {
					showTrack(index);
				}
			} else {
				// Errors are shown only while the audio service is bound.
				if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action) && audioService != null) {
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}	
	
	// Receives broadcasts from the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED refreshes menus only for the two cache files this screen selects and merges.
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||  filename.equals("Podcast30469_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheState(CacheItem.CacheState.DOWNLOADED);
					// Both the cache service and the playlist are needed to record the DOWNLOADED
					// state below.
					if (audioCacheService != null && playlist != null) {
						// -1 stands for no bound audio service on this track. In that case only the
						// DOWNLOADED state is stored and the saved position is left as it was.
						int position = isServiceOnThisTrack() ? audioService.getCurrentPosition() : -1;
						if (position != -1) {
							audioCacheService.setEntryIntState(fromUri, position,
									CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setEntryState(fromUri,
									CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// After the delay, the status is rebuilt from the service's playing or
							// paused state, or otherwise from the cache entry's state. The menus
							// are then refreshed.
							Runnable dismissStatus = new Runnable() {
								
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheState(CacheItem.CacheState.PLAYING);
										} else {
											if (audioService.isPaused()) {
												showCacheState(CacheItem.CacheState.PAUSED);
											} else {
												if (audioCacheService != null) {
													showCacheState(audioCacheService.getEntryState(getCurrentFile()));
												}
											}
										}
									} else if (audioCacheService != null) {
										showCacheState(audioCacheService.getEntryState(getCurrentFile()));
									}
									updateMenuItems();
								}
							};
							// Leaves the deleted message on screen for 4500 milliseconds before it
							// is replaced.
							handler.postDelayed(dismissStatus, 4500);
						}
						Toast.makeText(Podcast30469_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
					if (status != null) {
						// As with playback states, Enum.valueOf throws when the STATUS extra is
						// not an exact CacheState name.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
						showCacheState(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}
		
	// Receives broadcasts from the file downloader.
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					long downloadedBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0);
					// When the total is known, the status reads as downloaded of total and the bar
					// is filled. When the total is 0 or missing, only the downloaded amount is
					// shown and the bar is not touched.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same toProgressValue conversion, so the
						// int progress and int maximum stay on one scale.
						int progress = TimeFormatter.toProgressValue(downloadedBytes);
						int total = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides once progress reaches the total. For example, 5 of 10
							// shows it and 10 of 10 hides it.
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getResources().getString(R.string.Podcast30469_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

  	@Override
  	protected boolean isParentReachable() {
  		// Delegates to the shared static helper with the "material" key.
  		return navigationHelper.isReachable(this, "material");
  	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

  	@Override
  	public boolean onContextItemSelected(MenuItem item) {
  		Intent intent;
  		// The ids 11 to 19 are the ones onCreateContextMenu adds. Cases that break fall through to
  		// the trailing call and return true, and the rest return true directly.
  		switch (item.getItemId()) {
  		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh id from IdGenerator goes into the pending intent that Podcast30469
					// builds to play this track once the download finishes.
					int id = IdGenerator.next();
					PendingIntent playIntent = Podcast30469.buildPlayPendingIntent(this, playlist,
							trackIndex, audioItem.title, id);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
					} else {
						// Without a bound cache service, the same request goes to the service as a
						// DOWNLOAD intent with autoplay enabled.
						Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
					}
				} else {
					return true;
				}
			} else {
				return true;
			}
  			break;
  		case 12:
			if (audioCacheService != null) {
				String from = getCurrentFile();
				audioCacheService.downloadFile(from, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
  			return true;
  		case 13:
  			if (audioCacheService != null) {
  				audioCacheService.cancelDownload(getCurrentFile());
  			}
  			return true;
  		case 14:
  			// Stream forces STREAM mode regardless of the preferred playMode.
  			startPlayback(PlayerType.STREAM);
  			break;
  		case 15:
  			startPlayback(playMode);
  			break;
  		case 16:
  			if (isServiceOnThisTrack()) {
  				pausePlayback();
  			}
  			return true;
  		case 17:
  			if (isPlayingThisPlaylist()) {
  				intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, getApplicationContext(), AudioService.class);
  				startService(intent);
  			}
  			return true;
  		case 18:
  			if (isPlayingThisPlaylist()) {
  				// Seeks the service to 0 and clears the saved position of the playlist's current
  				// item, which may differ from the shown one. The seek bar is reset only when the
  				// service is on the shown track.
  				audioService.seekTo(0);
  				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setEntryInt(audioItem.uri, 0);
					}
  				}
				if (getSeekBar() != null && isServiceOnThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
  			}
  			return true;
  		case 19:
  			if (audioCacheService != null) {
  				audioCacheService.deleteCachedFile(getCurrentFile());
  			} else {
  				intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
  						null, getApplicationContext(), AudioCacheService.class);
  				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
  				startService(intent);
  			}
  			return true;
  		default:
  			return super.onContextItemSelected(item);
  		}
  		getActivityTitleForAnalytics();
  		return true;
  	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30469_activity_title);
		// The controls are inflated into the stub. With NO_ID, the inflated view keeps the id from
		// its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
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
			// Registering the play, pause and controls views for context menus lets a long press
			// open onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);

		}
		// -1 means not yet resolved, so the lookup runs at most once per instance.
		if (pageId == -1) {
			pageId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30469");
		}
		if (savedInstanceState != null) {
			// When playlist is still null at this point, the restored index is shown later by
			// onStart, which reuses trackIndex.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent i = getIntent();
				if (i != null) {
					// Both the new index and the manager's playlist are applied only when no track
					// index was restored.
					int index = i.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast30469_PlaylistManager.getCurrentPlaylist();
					showTrack(index);
				}
			}
		}
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyToolbarColor derive the tint from the theme until onToolbarSwatchReady
		// supplies colors.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		ContextMenu menu = contextMenu;
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The header is set every time, but entries are added only when both the cache service and
		// the playlist are available.
		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean streamable = audioItem != null && audioItem.isRemote() &&
				!audioCacheService.isCached(getCurrentFile());
		// A local or already cached item gets play, pause and stop entries depending on whether
		// the service is playing or paused on this track.
		if (!streamable) {
			if (audioService == null) {
				if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isServiceOnThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isServiceOnThisTrack() && (audioService.isPlaying()
						|| audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else {
			// A remote item that is not cached can offer download, cancel, stream, pause and stop
			// entries, each gated by its own state check.
			boolean downloadable;
			if (cacheEnabled) {
				downloadable = isDownloadable(getCurrentFile());
			} else {
				downloadable = false;
			}
			if (downloadable) {	
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			String currentFile = getCurrentFile();
			CacheItem.CacheState cacheState;
			// Stream is offered only when the entry is not STREAMING, DOWNLOADING, DOWNLOADED,
			// PLAYING or PAUSED, for example in NONE, CANCELLED or ERROR.
			boolean streamingAllowed = audioCacheService != null &&
					(cacheState = audioCacheService.getEntryState(currentFile)) != CacheItem.CacheState.STREAMING &&
					cacheState != CacheItem.CacheState.DOWNLOADING &&
					cacheState != CacheItem.CacheState.DOWNLOADED &&
					cacheState != CacheItem.CacheState.PLAYING &&
					cacheState != CacheItem.CacheState.PAUSED;
			if (streamingAllowed) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isServiceOnThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isServiceOnThisTrack() && (audioService.isPlaying() ||
					audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// This reads the cached field without a lookup, so rewind is offered only when the seek
		// bar was already found and is past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete appears whenever the file is cached, whichever branch ran above.
		if (audioCacheService.isCached(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These references let updateMenuItems and onPrepareOptionsMenu toggle visibility later
		// without searching the menu again.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (!showShareOption) {
			menu.removeItem(R.id.share);
		} else
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
        // Hands off to the base class's three-argument variant, which returns the final result.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so its ticks stop once the screen is destroyed.
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// The playlist is replaced only when the manager has one; a missing TRACK_INDEX leaves
			// the shown track unchanged.
			Playlist list = Podcast30469_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				playlist = list;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Preferences and share break out to the shared startActivity call below. Every other
		// handled item returns true directly.
		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				String from = getCurrentFile();
				audioCacheService.downloadFile(from, false);
			} else {
				intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
			int messageId;
			if (playlist != null) {
				// A current index of -1 means the playlist has no current track, which shows a
				// toast instead.
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
				} else {
					messageId = R.string.no_current_track; 
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			} else {
				messageId = R.string.error_no_playlist; 
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.rewind:
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setEntryInt(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isServiceOnThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlayingThisPlaylist()) {
				intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.share:
		{
			// Builds the title, then the artist, album and date in parentheses, then the URI. For
			// example, "Ep 5 (A, B, <date>) <uri>", or "Ep 5 (<date>) <uri>" with only a date. A
			// date that does not parse is dropped, so only a bad date gives "Ep 5 () <uri>". With
			// a playlist but no item the text is empty, and with no playlist the activity title is
			// used.
			String shareItemCheckProtection = "";
			String title = "";
			title = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String trackTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					shareItemCheckProtection = trackTitle;
					if (hasArtist || hasAlbum || hasDate) {					
						shareItemCheckProtection += " ("; 
						if (hasArtist) {
							shareItemCheckProtection += artist;
							if (hasAlbum) {
								shareItemCheckProtection += ", " + album;
							}
							if (hasDate) {
								Date formattedDate = DateParser.parse(date);
								if (formattedDate != null) {
									shareItemCheckProtection += ", ";
									shareItemCheckProtection += DateUtils.formatDateTime(this,
											formattedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else {
							if (hasAlbum) {
								shareItemCheckProtection += album;
								if (hasDate) {
									Date formattedDate = DateParser.parse(date);
									if (formattedDate != null) {
										shareItemCheckProtection += ", ";
										shareItemCheckProtection += DateUtils.formatDateTime(this,
												formattedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
						}
						if (!hasArtist && !hasAlbum && hasDate) {
							Date formattedDate = DateParser.parse(date);
							if (formattedDate != null) {
								shareItemCheckProtection += DateUtils.formatDateTime(this,
										formattedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						shareItemCheckProtection += ")"; 
					}
					shareItemCheckProtection += " "; 
					shareItemCheckProtection += audioItem.uri; 
				}
				title = shareItemCheckProtection;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The built text goes inside the listening_to string and is sent as plain text, so any
			// app accepting ACTION_SEND can receive it.
			final String chooserTitle = getString(R.string.listening_to, title);
			intent.putExtra(Intent.EXTRA_TEXT, chooserTitle);
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean streamable;
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playingThisPlaylist && (currentTrack != -1) && (currentTrack != trackIndex));
			}
		}
		if (cacheEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem track = playlist.getItem(trackIndex);
			streamable = track != null && track.isRemote() &&
					!audioCacheService.isCached(currentFile);
			if (downloadItem != null) {
				downloadItem.setVisible(streamable &&
						isDownloadable(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(streamable &&
						isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(track != null && track.isRemote() &&
						audioCacheService.isCached(getCurrentFile()));
			}
		} else {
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
		// The key "Track" is read back in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The playlist is taken from the manager only when none is held yet. An existing
		// trackIndex is preferred over the intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast30469_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				int index = trackIndex;
				showTrack(index);
			} else {
				Intent i = getIntent();
				if (i != null) {
					int index = i.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here, with a START action and player type 2;
		// startAudioService also starts it later, when playback begins.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent i = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent i = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, with BIND_IMPORTANT. When already
			// bound, the two cache files are selected and merged again instead.
			startService(i);
			bindService(i, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30469_cache.dat");
			}
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so each start registers it once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// This does nothing until the audio service is bound; onServiceConnected calls it again
		// then.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache state is saved before the reference is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);
		// Unbinds when bound or merely pending, because bindService was called in either case.
		// Clearing both flags lets the next onStart bind again.
		if (audioBound || audioBindPending) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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
		// Dropping these cached views makes the next lookup run again, and it ends the
		// progressUpdater loop, which needs seekBar.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		// A swatch of -1 leaves the backgrounds unchanged. A toolbar color of -1 then makes
		// applyToolbarColor fall back to the theme.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColor(toolbarColor);
	}
}
