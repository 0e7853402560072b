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

import com.mivorio.dev341420.app415676.CacheItem.CacheState;

import java.util.Date;

public class Podcast30474_Episode extends MivorioActivity {
	/**
	 * Shared by all instances. It gates the download entries in both menus.
	 */
	private static boolean downloadEnabled = true;
	// Activity helper for standard functionality such as parent activity support
	private static ActivityHelper activityHelper = new ActivityHelper();
	
	// Activity intent extra keys
	// Index of track in playlist
	private static final String EXTRA_KEY_TRACK_INDEX = "TRACK_INDEX";

	// ...and instance state
	// Current track displayed
	private static final String EXTRA_KEY_CURRENT_TRACK = "Track";

	// Podcast ID
	int podcastId = -1;

	// Service Intents Constants
	// Audio playlist service intents
	static final String ACTION_AUDIO_SERVICE_START = "com.mivorio.dev341420.app415676.audio.action.START";
	private static final String ACTION_AUDIO_SERVICE_PLAY = "com.mivorio.dev341420.app415676.audio.action.PLAY";
	private static final String ACTION_AUDIO_SERVICE_PAUSE = "com.mivorio.dev341420.app415676.audio.action.PAUSE";
	private static final String ACTION_AUDIO_SERVICE_STOP = "com.mivorio.dev341420.app415676.audio.action.STOP";

	// Audio cache service intents
	static final String ACTION_AUDIO_CACHE_START = "com.mivorio.dev341420.app415676.AudioCache.action.START";
	public static final String ACTION_AUDIO_CACHE_DOWNLOAD = "com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD";
	public static final String ACTION_AUDIO_CACHE_DELETE = "com.mivorio.dev341420.app415676.AudioCache.action.DELETE";


	// Other Constants
	// Index of current track within playlist
	private int currentTrack = -1;
	
	// Show the share action in the toolbar
	private boolean shareEnabled = true;

	// Play mode defined by preferences
	private PlayerType playMode = PlayerType.STREAM;

	// Handler
	private final Handler handler = new Handler();

	// Current playlist
	private Playlist playlist;

	// Global access to menu items for enabled/disabled control
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Lazy views
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton, pauseButton;
	private View buttonsView;

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	/**
	 * Apply the toolbar background colour to all music control views.
	 * If toolbarColor is -1 the colour is taken from the toolbar theme.
	 */
	private int toolbarSwatch;
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
		// A background of -1 leaves the control backgrounds unchanged.
		if (backgroundColor != -1) {
			toolbarSwatch = backgroundColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatch);
			}
			
			// Parallax header case
			LinearLayout parallaxHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (parallaxHeader != null) {
				parallaxHeader.setBackgroundColor(toolbarSwatch);
			}
		}
		
		applyToolbarColor(toolbarColor);
	}
	
	/**
	 * Kept when the theme gives no toolbar theme resource.
	 */
	private int accentColor = -536870913;
	private void applyToolbarColor(int color) {
		if (color == -1) {
			// Derive the colour from the toolbar theme
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId));
			}
		} else {
			// Use the toolbar color
			accentColor = color;
		}
		
		// Apply the accent color to all views
		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN tints the icon while keeping its shape from the icon's alpha.
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);	
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/** Audio service connections */
	// Indicate service is bound/unbound
	private boolean serviceBound;

	// Indicate binding attempted (suppresses request if already pending or completed)
	private boolean serviceBindRequested;

	// Service accessor
	private AudioService audioService;

	// Audio service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the referenced service is already gone, return before serviceBound is set, so no
			// later call reaches a service that no longer exists.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			updateSeekBar();
			
			// If we have a playlist...
			if (playlist != null) {
				// Replace the service's playlist if not playing
				Playlist audioServicePlaylist = audioService.getPlaylist();
				
				// A service playlist with the same contents replaces the activity's copy, so both
				// share one object and its current index and playback state. A service playlist
				// that is preparing, playing or paused is left alone. Any other service playlist
				// is replaced by this one.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Simple replacement if same as audio service playlist
						playlist = audioServicePlaylist;
					} else if (audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing || audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing || audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
						// Don't mess with a playlist that is preparing, playing or paused (leave it in the playlist queue). This episode should be displaying the cached
						// file state if applicable...
					} else {
						audioService.setPlaylist(playlist);
						// The same player type value is sent in every play intent and is the only
						// one the STATE_CHANGED receiver accepts, so these must stay in step.
						audioService.playerType = 2;
					}
				} else {
					// No playlist (or it is empty)
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				supportInvalidateOptionsMenu();
						
				if (audioService != null) {
					// Blink only when the service is paused on the very item this activity shows.
					// A paused service on another episode must not make this time display blink.
					if (playlist.getCurrentIndex() == currentTrack) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								if (audioItem.isSameAs(audioService.getCurrentItem())) {
									startBlink();
								}
							}
						}
					}
				}
			} else {
				// If no playlist in the activity, check the service...
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist, but
				// only a non-empty one of this player type that belongs to this activity class or
				// to one whose name contains the playlist's base name.
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.playerType == 2) {
					// See if it is for this podcast episode
					boolean isPodcast = false;
					String thisClassName = getClass().getName();
					if (thisClassName.equals(audioServicePlaylist.activityClassName)) {
						// Exact class name of playlist matches this activity's
						isPodcast = true;
					} else if (thisClassName.contains(audioServicePlaylist.folder)) {
						// Same package and podcast activity class 
						isPodcast = true;
					}

					if (isPodcast) {
						// Yes - use it then!
						playlist = audioServicePlaylist;

						// This will get the position and segue to playing it if applicable
						loadTrack(playlist.getCurrentIndex());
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

   	private void startAudioService(Intent intent) {
		startService(intent);
		// A new bind is needed only when not bound. When already bound, onServiceConnected will
		// not fire again, so the seek bar is refreshed here instead.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Each item is added once, even if more than one branch offers the same id.
	 */
	private static void addMenuItem(ContextMenu cm, int menuItemId, int menuItemTitleResource) {
		if (cm.findItem(menuItemId) == null) {
			cm.add(0, menuItemId, 0, menuItemTitleResource);
		}
	}
	
	// File downloader receiver
	private FileDownloaderReceiver downloadReceiver;

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				// Progress for other files is dropped. The non-empty check keeps the empty
				// current-file value from matching.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long bytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0);

					// Update the status display
					if (totalBytes > 0) {
						// With a known total, both sizes and the bar are shown. When the total is
						// 0 or unknown, only the bytes received so far are shown.
						setStatusMessage(TimeFormatter.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Update the progress bar
						int progress = TimeFormatter.toProgressValue(bytes);
						int max = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar is shown while below its max and hidden once the download
							// reaches it.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// Update buttons if necessary (shouldn't be for progress)
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Cancelled status
					showCacheStatus(CacheState.CANCELLED);

					// Remove lingering progress
					hideDownloadProgress();
					
					// Enable download button if necessary (shouldn't be, since we are cancelled)
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Status
					String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}

					// Remove lingering progress
					hideDownloadProgress();

					// Enable download button if necessary (shouldn't be, since we have an error)
					updateDownloadMenuItems();
				}
			}
		}
	}

	// Audio cache service receiver
	private AudioCacheServiceReceiver cacheReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
				// If download cache is loaded post-creation and our current file is in the cache, allow for further "download" commands (if not already in cache, etc)
				final String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files selected in cacheConnection affect this screen.
					// Loads of other files are ignored.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast30474_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Broadcast that we have begun to download a file
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Enable/disable menu items as necessary
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Broadcast that we have downloaded a file or found that has already been downloaded
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Remove lingering progress
					hideDownloadProgress();

					// Enable/disable download/cancel download/play buttons as necessary
					updateDownloadMenuItems();

					showCacheStatus(CacheState.DOWNLOADED);

					// Update entry state for resume
					if (audioCacheService != null && playlist != null) {
						// The playback position is stored with the DOWNLOADED state so a later
						// play resumes there. A position of -1 means there is no service position,
						// so only the state is written.
						int currentPosition = -1;
						if (isCurrentTrackPlaying()) {
							currentPosition = audioService.getCurrentPosition();
						}

						if (currentPosition != -1) {
							audioCacheService.setEntryIntState(fromUri, currentPosition, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setEntryState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
				// Broadcast that we have deleted a file from the cache
				final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

					// Status
					setStatusMessage(context.getString(R.string.status_deleted));

					// Reset status after 4.5 seconds
					if (handler != null) {
						// The status is rebuilt after 4500 ms, not captured now, because playback
						// or the cache state may change in between.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getEntryState(getCurrentFile()));
									}
								} else {
									if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getEntryState(getCurrentFile()));
									}
								}

								// Enable/disable download/delete download/cancel download buttons as necessary
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					// Toast it!
					Toast.makeText(Podcast30474_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Broadcast that we have cancelled a file transfer (download/upload)
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Cancelled status
					showCacheStatus(CacheState.CANCELLED);

					// Enable download button if necessary (shouldn't be, since we cancelled!)
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
				// Broadcast that we have encountered an error uploading, downloading or deleting from the cache
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Status
					String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}

					// Enable/disable download button if necessary
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action is used to send Queued statuses as well
				String fileName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
					if (status != null) {
						// valueOf throws IllegalArgumentException if the STATUS extra is not the
						// exact name of a CacheState constant.
						CacheState state = CacheState.valueOf(status);
						showCacheStatus(state);

						// Enable/disable download/cancel download as necessary
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	// Services
	// Download cache service
	private boolean cacheBound;

	private boolean cacheBindRequested;

	// Service accessor
	private AudioCacheService audioCacheService;

	// Audio download service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;
			
			// If there is a playlist yet...
			if (audioCacheService != null) {
				// The shared cache file is selected first and the podcast's file merged after it.
				// onStart applies the same pair when already bound, and the LOADED receiver reacts
				// to just these two file names.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30474_cache.dat");

				if (playlist != null) {
					// Load the current cache status for the current track
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);

						// If there is no pending audio service update, use the cached seek position
						boolean updateService = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack));
						if (!updateService) {
							restoreDownloadProgress(audioItem.uri);
						}
					}

					// Update/hide downloading menu items
					updateDownloadMenuItems();
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// Show current play status
	private boolean blinkOn;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick toggles visibility. stopBlink restores VISIBLE so the time is not left
			// hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Callbacks */
	// Play button clicked
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	// Pause button clicked
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reschedules itself every 1000 ms only while playing. A pause ends the loop, and
	 * updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update seek bar
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// If the service's playlist matches the activity's playlist and the track indexes match...
					boolean sameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack));

					// Update seek bar if same track
					if (sameTrack) {
						// Update seekbar and track time
						int currentTime = audioService.getCurrentPosition();
						// Positions are in milliseconds, as is the seek bar max. A 90 s track has
						// max 90000, so progress 45000 is halfway.
						if (currentTime > 0) {
							seekBar.setProgress(currentTime);
							setCurrentTimeText(TimeFormatter.formatTime(currentTime));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						// Call ourself in 1 second
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar() {
		// The view is always looked up again here because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if ((seekBar == null) || (audioService == null)) {
			return;
		}

		final boolean isServicePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
		// The index alone is not enough. The playlists must also match.
		final boolean isServiceTrack = (audioService.trackIndex == currentTrack);
		final boolean isCurrentTrack = (isServicePlaylist && isServiceTrack);

		// Duration and position are used only once the service is prepared and on this exact
		// track. Otherwise the cached position is shown.
		if (audioService.isPrepared() && isCurrentTrack) {
			seekBar.setMax(audioService.getDuration());

			// Update seekbar and track time
			int currentTime = audioService.getCurrentPosition();
			if (currentTime > 0) {
				seekBar.setProgress(currentTime);
				setCurrentTimeText(TimeFormatter.formatTime(currentTime));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			// Total track time
			int trackTime = audioService.getDuration();
			setTotalTimeText(trackTime > 0 ? TimeFormatter.formatTime(trackTime) : "0:00");

			// Delay call to progress updater for 1 second
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Retrieve current track if not yet set
			AudioItem audioItem = null;
			if (playlist != null) {
				// The cached position is used when the service is not on this track.
				audioItem = playlist.getItem(currentTrack);
			}

			// Update seekbar and track time
			if (audioCacheService != null && audioItem != null) {
				int currentTime = audioCacheService.getEntryInt(audioItem.uri);
				if (currentTime > 0) {
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormatter.formatTime(currentTime));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				// Fall back to progress = 0
				seekBar.setProgress(0);
			}
		}

		// Allow user to change position
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Request from user to change playback position
				if (fromUser && audioService != null) {
					// If the service's playlist matches the activity's playlist and the track indexes match...
					boolean sameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack));

					// Update service if same
					if (sameTrack) {
						audioService.seekTo(progress);
					}
					
					// Update UI/cache
					setCurrentTimeText(TimeFormatter.formatTime(progress));
					if (audioCacheService != null) {
						audioCacheService.setEntryInt(getCurrentFile(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Nothing to do until track change committed
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing to do after track change committed
			}
		});

		// Update play/pause buttons
		boolean showPause = audioService.isPlaying() && (isCurrentTrack);
		showPlayPauseButtons(showPause);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void showPlayPauseButtons(boolean showPause) {
		// Show either the play or the pause button and hook up click listeners depending on state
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
			// The whole control area acts as play or pause to match the button shown.
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isPlaylistPlaying() {
		return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/** Merge cache status and current status for UI */
	private CacheState resolveCacheStatus(String file, CacheState cacheStatus) {
		CacheState cachedStatus = CacheState.NONE;
		if (audioCacheService != null) {
			cachedStatus = audioCacheService.getEntryState(file);
		}

		if (cachedStatus != CacheState.NONE) {
			return cachedStatus;
		}

		return cacheStatus;
	}

	/** Show cache status in episode status message */
	private void showCacheStatus(CacheState cacheState) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null) {
			// STOPPED and READY show no text at all.
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(cacheState.getLabel(this));
			}
		}
	}

	/** Show status text */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Matches the activity's current track with a playlist entry in the download cache. If found set its status (if it is a playable item that can be downloaded).
	 * @param fileUri URI of file
	 */
	private void updateCacheStatus(String fileUri) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getEntryState(fileUri));
		}
	}

	/** Set the progress to cached value (if available) */
	private void restoreDownloadProgress(String file) {
		if (audioCacheService != null) {
			int currentTime = audioCacheService.getEntryInt(file);
			if (currentTime > 0 && getSeekBar() != null) {
				seekBar.setProgress(currentTime);
				setCurrentTimeText(TimeFormatter.formatTime(currentTime));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	/** Hide progress bar if it is showing */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/** Get cache status for file */
	private CacheState getCacheStatus(String fileUri) {
		CacheState cacheStatus = CacheState.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getEntryState(fileUri);
		}
		return cacheStatus;
	}

	/** Get current file from playlist and current track */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrack);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		// An empty string is returned when there is no playlist or no item. Every receiver
		// requires a non-empty URI, so it never matches.
		return "";
	}

	/** Get seek position as progress */
	private int getSeekPosition() {
		int result = 0;
		if (getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		return result;
	}

	/** Is the given file the file of the episode's current track? */
	private boolean isCurrentItem(String fileUri) {
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()));
	}

	/** Is the file in the specified state in the cache and thus is downloadable? */
	private boolean isDownloadable(String fileUri) {
		// Without a bound cache service nothing counts as downloadable. QUEUED, DOWNLOADING,
		// DOWNLOADED and PLAYING files cannot be downloaded again.
		boolean result = false;

		if (audioCacheService != null) {
			CacheState cacheStatus = getCacheStatus(fileUri);
			result = (cacheStatus != CacheState.QUEUED) && (cacheStatus != CacheState.DOWNLOADING) && (cacheStatus != CacheState.DOWNLOADED) && (cacheStatus != CacheState.PLAYING);
		}

		return result;
	}

	/** Is the file in the download cache queue/downloading? */
	private boolean isQueuedOrDownloading(String fileUri) {
		boolean result = false;

		if (audioCacheService != null) {
			CacheState cacheStatus = getCacheStatus(fileUri);
			result = (cacheStatus == CacheState.QUEUED) || (cacheStatus == CacheState.DOWNLOADING);
		}

		return result;
	}

	/** Is the file in the download cache downloading? */
	private boolean isDownloading(String fileUri) {
		// With no cache service getCacheStatus returns NONE, so this is false.
		CacheState cacheStatus = getCacheStatus(fileUri);
		return (cacheStatus == CacheState.DOWNLOADING);
	}

	/** Is the current playlist the current track to be played? */
	private boolean isCurrentTrackIndex() {
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	/** Is the current playlist playing at the current track? */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack));
	}
	
	/** Update the file download menu items */
	private void updateDownloadMenuItems() {
		// Are there menu items to update?
		if (audioCacheService == null || playlist == null) {
			// No - clear the menu items if visible
			boolean needInvalidate = false;

			// Download item
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}

			// Cancel download item
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}

			// Delete item
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}

			// Invalidate menu if hid an item
			if (needInvalidate) {
				supportInvalidateOptionsMenu();
			}
			
			return;
		}

		// Yes, but is file is not yet downloaded then...
		String fileUri = getCurrentFile();
		AudioItem item = playlist.getItem(currentTrack);
		// Download items apply only to remote files not yet in the cache. For any other item they
		// are all hidden.
		boolean isCacheable = (item != null && item.isRemote() && !audioCacheService.isCached(fileUri));

		if (isCacheable) {
			// Update menu items appropriately
			boolean needInvalidate = false;
			boolean visible;

			// Download item
			if (downloadItem != null) {
				visible = downloadItem.isVisible();
				boolean visibilityDownload = false;
				if (isDownloadable(fileUri)) {
					visibilityDownload = true;
				}
				if (visible != visibilityDownload) {
					downloadItem.setVisible(visibilityDownload);
					needInvalidate = true;
				}
			}

			// Cancel download item
			if (cancelDownloadItem != null) {
				visible = cancelDownloadItem.isVisible();
				boolean visibilityCancel = false;
				if (isDownloading(fileUri)) {
					visibilityCancel = true;
				}
				if (visible != visibilityCancel) {
					cancelDownloadItem.setVisible(visibilityCancel);
					needInvalidate = true;
				}
			}

			// Delete item
			if (deleteItem != null) {
				visible = deleteItem.isVisible();
				boolean visibilityDelete = false;
				if (audioCacheService.isCached(getCurrentFile())) {
					visibilityDelete = true;
				}
				if (visible != visibilityDelete) {
					deleteItem.setVisible(visibilityDelete);
					needInvalidate = true;
				}
			}

			// Invalidate menu if item changed
			if (needInvalidate) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// Update menu items appropriately
			boolean needInvalidate = false;
			boolean visible;

			// Download item
			if (downloadItem != null) {
				visible = downloadItem.isVisible();
				if (visible) {
					downloadItem.setVisible(false);
					needInvalidate = true;
				}
			}

			// Cancel download item 
			if (cancelDownloadItem != null) {
				visible = cancelDownloadItem.isVisible();
				if (visible) {
					cancelDownloadItem.setVisible(false);
					needInvalidate = true;
				}
			}

			// Delete item
			if (deleteItem != null) {
				visible = deleteItem.isVisible();
				if (visible) {
					deleteItem.setVisible(false);
					needInvalidate = true;
				}
			}

			// Invalidate menu if item changed
			if (needInvalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/** Pause the playback */
	private void pausePlayback() {
		// Pause the playback
		if (isCurrentTrackPlaying()) {
			if (audioCacheService != null) {
				audioCacheService.setEntryState(getCurrentFile(), CacheState.PAUSED);
			}
			// Pause is sent as a service command, not a direct call on the bound service.
			startService(new Intent(ACTION_AUDIO_SERVICE_PAUSE, null, getApplicationContext(), AudioService.class));
		}
	}

	/** Update the goto track menu item */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean oldVisible = gotoTrackItem.isVisible();
			boolean newVisible = false;
			// The goto item shows when the service plays this playlist at a different index than
			// the one displayed.
			if (audioService != null && currentTrack != -1) {
				if (isPlaylistPlaying() && !isCurrentTrackIndex()) {
					newVisible = true;
				}
			}
			if (oldVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/** Display the track at the given playlist index */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				// Episode track to display
				currentTrack = trackIndex;

				// Episode properties
				String description = audioItem.description;
				String title = audioItem.title;
				String author = (audioItem.artist != null) ? audioItem.artist : "";
				String date = "";
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date dateObj = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (dateObj != null) {
						// Relative text is accurate to the minute. If the date cannot be parsed,
						// the raw string is shown instead.
						date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = audioItem.date;
					}
				}

				// An empty date hides the date view.
				final boolean hasDate = (date != null && date.length() > 0);

				// Set episode title
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				// Set episode track text
				textView = (TextView) findViewById(R.id.track_text);
				String trackText = "";
				if (currentTrack != -1 && playlist != null) {
					// The track index counts from 0 and the display from 1. For example, index 0
					// of a 12-item playlist shows 1 of 12.
					trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (textView != null) {
						textView.setText((trackText));
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set episode date
				if (hasDate) {
					textView = (TextView) findViewById(R.id.date_text);
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					textView = (TextView) findViewById(R.id.date_text);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set episode description
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}

				// Show and bind the artist block or hide if contains no data
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View line = (View) findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				final boolean hasArtist = (author.length() > 0); 
				if (hasArtist) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(author);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set track status
				updateCacheStatus(audioItem.uri);

				// Hide track progress if no longer downloading
				if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Set total time text
				if (audioItem.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Restore download progress
				restoreDownloadProgress(audioItem.uri);

				// Update menu
				updateGotoTrackItem();

				// Enable/disable download/delete download/cancel download/play buttons as necessary
				updateDownloadMenuItems();

				// Update play/pause buttons
				refreshPlaybackState();

				getActivityTitleForAnalytics();
				StringBuilder screenTitle = new StringBuilder("Podcast (");
				screenTitle.append(AppInfo.getAppName(this, podcastId)).append(")");
			}
		}
	}

	
	/** Refresh the playback state on the activity after coming up or receiving a device rotation event */
	private void refreshPlaybackState() {
		if (audioService != null) {
			// Another track is active, so the controls show that this one is not playing.
			if (!isCurrentTrackPlaying()) {
				showPlayPauseButtons(false);
				stopBlink();
				return;
			}
			boolean isPlaying = audioService.isPlaying();

			// Show either the play or the pause button and hook up click listeners depending on state
			showPlayPauseButtons(isPlaying);

			// Update the cache (download) status and whether activity is playing/preparing...
			CacheState cacheStatus = CacheState.NONE;
			AudioService.PlaybackState playbackState = audioService.getState();
			// Preparing and unknown states return early, so the buffering message is not
			// overwritten by showCacheStatus.
			if (playbackState == AudioService.PlaybackState.Playing) {
				// Track is being played, update seek bar, stop blinking current time
				updateSeekBar();
				stopBlink();
				cacheStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				// Track is paused, start blinking current time
				startBlink();
				cacheStatus = CacheState.PAUSED;
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				// Stopped (after completion or stop playback) so scrub play position back to beginning
				resetProgress();
				stopBlink();
				cacheStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				// Audio buffering
				stopBlink();

				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null && item.isRemote()) {
						boolean isCached = (audioCacheService != null && audioCacheService.isCached(item.uri));

						// Not cached means buffering
						if (!isCached) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				return;
			} else {
				return;
			}

			// Show cache/download status if any (statuses show different states from the audio service's current playback state)
			showCacheStatus(cacheStatus);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30474_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 16:
			// Pause
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;

		case 17:
			// Stop
			if (isPlaylistPlaying()) {
				intent = new Intent(ACTION_AUDIO_SERVICE_STOP, null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case 18:
			// Rewind
			if (isPlaylistPlaying()) {
				// The service seeks to 0 and the cache entry of the service's current item is
				// reset. The seek bar is reset only if this screen shows that same track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setEntryInt(audioItem.uri, 0);
					}
				}

				// The seek bar is reset only when the service is on this track.
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;

		// Cases 11 to 15 fall through into one block, and the inner switch picks the action. Cases
		// 12 and 13 return at once. Cases 11, 14 and 15 break out to the shared analytics call
		// below.
		case 15:
		case 14:
			// Stream
		case 11:
			// Download then play
			// Starts download and adds it to play cue
		case 12:
			// Without playing
			// Starts download only
		case 13:
			// Cancel download
			switch (item.getItemId()) {
			case 11:
				if (playlist == null) {
					return true;
				}

				AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem == null) {
					return true;
				}

				// Set-up service command
				if (audioCacheService != null) {
					// Callback notification for play/download/failed/error/status change messages
					int requestCode = IdGenerator.next();
					PendingIntent pendingIntent = Podcast30474.buildServicePendingIntent(this, playlist, currentTrack, audioItem.title, requestCode);
					audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
				} else {
					// No cache available, so we can't send a callback notification if the download fails
					intent = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);

					// Callback notification for play/download/failed/error/status change messages
					int requestCode = IdGenerator.next();
					PendingIntent pendingIntent = Podcast30474.buildServicePendingIntent(this, playlist, currentTrack, audioItem.title, requestCode);

					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				break;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					intent = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				} // else cannot cancel...
				return true;
			case 14:
				// Start streaming
				playTrack(PlayerType.STREAM);
				break;
			case 15:
				// Play in the preferred mode
				playTrack(playMode);
				break;
			}
			getActivityTitleForAnalytics();
			return true;

		case 19:
			// Delete download
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent(ACTION_AUDIO_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/** Play the track (menu Play option) */
	private void playTrack(PlayerType playerType) {
		// Nothing plays without a playlist and a valid current index.
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			// Play via item track from playlist
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayFromCache(true);
			}

			AudioItem audioItem = playlist.getItem(currentTrack);
			if (audioItem != null) {
				if (audioItem.isAsset() || audioItem.type.isExpandable()) {
					// Local file/Raw resource
					Intent serviceIntent = new Intent(ACTION_AUDIO_SERVICE_PLAY, null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", currentTrack);
					serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

					// Playback starts from the seek bar position, which is also stored so it
					// survives a restart.
					int currentTime = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", currentTime);
					if (audioCacheService != null) {
						audioCacheService.setEntryInt(audioItem.uri, currentTime);
					}

					// Show play (already downloaded)
					showCacheStatus(CacheState.PLAYING);
					
					// startAudioService also binds if not yet bound.
					startAudioService(serviceIntent);
					return;
				} else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
					// Cacheable file
					if (audioCacheService == null) {
						// Cache service not available
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}

					if (audioCacheService.isCached(audioItem.uri)) {
						// File already in cache
						Intent serviceIntent = new Intent(ACTION_AUDIO_SERVICE_PLAY, null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", currentTrack);
						serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

						int currentTime = getSeekPosition();
						serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", currentTime);
						audioCacheService.setEntryInt(audioItem.uri, currentTime);

						// Show play (already downloaded)
						showCacheStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

						startAudioService(serviceIntent);
						return;
					} else {
						// STREAM mode plays from the network. Any other mode downloads first and
						// plays nothing until the file is cached.
						if (PlayerType.STREAM == playerType) {
							// File not cached or download not requested, so stream from the network
							Intent serviceIntent = new Intent(ACTION_AUDIO_SERVICE_PLAY, null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", currentTrack);
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

							int currentTime = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", currentTime);
							audioCacheService.setEntryInt(audioItem.uri, currentTime);

							// Show stream (now streaming)
							showCacheStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isLocal() ? CacheState.PLAYING : CacheState.STREAMING);

							startAudioService(serviceIntent);
							return;
						} else if (isDownloadable(audioItem.uri)) {
							// Not already cached or downloaded...
							String uri = audioItem.uri;
							if (uri != null && uri.length() > 0) {
								// For a downloadable file with a valid URI...
								// Check storage
								if (StorageUtils.isExternalStorageAvailable()) {
									// The position is stored before the download starts so
									// playback can resume there once the file arrives.
									audioCacheService.setEntryInt(audioItem.uri, getSeekPosition());
									// A false result means the download did not start.
									if (!audioCacheService.downloadFile(uri, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}

							// File is being downloaded and can't be played until it is available
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast30474_activity_title);

		// Set playback control buttons and display
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			viewStub.setInflatedId(-1);
			View embedded = viewStub.inflate();
			
			// Hide the stub if nothing was inflated
			if (embedded == null) {
				viewStub.setVisibility(View.GONE);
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

		// Load podcast ID
		if (podcastId == -1) {
			podcastId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30474");
		}

		// The playlist is usually still null here. onStart loads it and then shows the restored
		// track.
		if (savedInstanceState != null) {
			// Read current track from instance state
			currentTrack = savedInstanceState.getInt(EXTRA_KEY_CURRENT_TRACK);

			// Load playlist if not yet available - should be available after onStart(), but just in case...
			if ((playlist != null) && (currentTrack != -1)) {
				loadTrack(currentTrack);
			}
		}

		// Load playlist if not yet available
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// Load the track from the intent if playlist is available
				int trackIndex = intent.getIntExtra(EXTRA_KEY_TRACK_INDEX, -1);
				playlist = Podcast30474_PlaylistManager.getCurrentPlaylist();
				// The playlist comes from the manager before the intent's index is shown.
				loadTrack(trackIndex);
			}
		}

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Control volume from button
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 takes the accent colour from the toolbar theme.
		applyToolbarColor(-1);
	}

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

		AudioItem audioItem = playlist.getItem(currentTrack);

		boolean isCacheable = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFile());
		if (isCacheable) {
			if (downloadEnabled && isDownloadable(getCurrentFile())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			boolean isDownloadable = false;
			CacheState cacheStatus;
			if (audioCacheService != null) {
				cacheStatus = audioCacheService.getEntryState(getCurrentFile());
				// This stream check differs from isDownloadable(). It also excludes STREAMING and
				// PAUSED, and it does not exclude QUEUED.
				isDownloadable = (cacheStatus != CacheState.STREAMING) && (cacheStatus != CacheState.DOWNLOADING) && (cacheStatus != CacheState.DOWNLOADED) && (cacheStatus != CacheState.PLAYING) && (cacheStatus != CacheState.PAUSED);
			}
			if (isDownloadable) {
				// Add stream option...
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			// Pause and stop are offered only when the service is on this exact track.
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				// Add pause option...
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				// Add stop option...
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// Play is offered whenever this track is not the one playing.
			if (audioService == null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					// Add pause option...
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					// Add stop option...
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered only once the position has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete is offered only for files already in the cache.
		if (audioCacheService.isCached(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	// Activity Menu Items
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// These items are kept so that updateDownloadMenuItems and updateGotoTrackItem can change
		// them outside menu creation.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopBlink();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls in onStart see this intent. The playlist is
			// replaced only if the manager has one, and a missing index keeps the current track.
			setIntent(intent);
			Playlist intentPlaylist = Podcast30474_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null) {
				playlist = intentPlaylist;
			}
			int trackIndex = intent.getIntExtra(EXTRA_KEY_TRACK_INDEX, -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;
		switch (item.getItemId()) {
		case R.id.share:
			// Share the episode with another app
			String trackDescriptor = "";
			String trackTitle = getTitle().toString(); // podcast title
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null) {
					// Episode properties
					String title = audioItem.title;
					String author = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					final boolean hasAuthor = (author != null && author.length() > 0);
					final boolean hasAlbum = (album != null && album.length() > 0);
					final boolean hasDate = (date != null && date.length() > 0);

					// Build episode descriptor
					if (hasAuthor || hasAlbum || hasDate) {
						trackDescriptor = title + " (";

						if (hasAuthor) {
							trackDescriptor += author;
							if (hasAlbum) {
								trackDescriptor += ", " + album;
							}
							if (hasDate) {
								Date formatterDate = DateParser.parse(date);
								if (formatterDate != null) {
									trackDescriptor += ", " + DateUtils.formatDateTime(this, formatterDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							trackDescriptor += album;
							if (hasDate) {
								Date dateFormatter = DateParser.parse(date);
								if (dateFormatter != null) {
									trackDescriptor += ", " + DateUtils.formatDateTime(this, dateFormatter.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date dateFormatter = DateParser.parse(date);
							if (dateFormatter != null) {
								trackDescriptor += DateUtils.formatDateTime(this, dateFormatter.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						trackDescriptor += ")";
					} else {
						trackDescriptor = title;
					}
					trackDescriptor += " ";
					trackDescriptor += audioItem.uri;
				}
				trackTitle = trackDescriptor;
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
			startActivity(intent);
			return true;

		case R.id.goto_current_track:
			// Go to the current track in the current playlist
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.preferences:
			// Show the podcast preferences
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.download:
			// Download the audio file (if it is not already in the cache)
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				// Download audio file (never autoplay)
				intent = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			// Cancel a download in progress or queued
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			} // else cannot cancel...
			return true;

		case R.id.delete:
			// Delete file from the cache
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent(ACTION_AUDIO_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;

		case R.id.stop:
			// Stop the playlist if it is playing
			if (isPlaylistPlaying()) {
				intent = new Intent(ACTION_AUDIO_SERVICE_STOP, null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.rewind:
			// Rewind the playlist if it is playing back
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setEntryInt(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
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
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				// Update the visibility of the menu item based on current playback state
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				boolean isCurrentTrack = (trackIndex != -1 && trackIndex != currentTrack);

				gotoTrackItem.setVisible(isPlaylistPlaying && isCurrentTrack);
			}
		}

		// The download items also need downloadEnabled, the bound cache and a playlist. Without
		// any of these they are all hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			// Is file not yet downloaded?
			String fileUri = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			boolean isCacheable = (item != null && item.isRemote() && !audioCacheService.isCached(fileUri));

			if (isCacheable) {
				// Show appropriate menu item next
				if (downloadItem != null) {
					downloadItem.setVisible(downloadEnabled && isDownloadable(fileUri));
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(downloadEnabled && isQueuedOrDownloading(fileUri));
				}
				if (deleteItem != null) {
					deleteItem.setVisible(downloadEnabled && audioCacheService.isCached(getCurrentFile()));	
				}
			} else {
				// Show no menu items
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
		} else {
			// Show no menu items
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
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Call the superclass to save any view hierarchy
		super.onSaveInstanceState(savedInstanceState);

		// Save scalars from hierarchy
		savedInstanceState.putInt(EXTRA_KEY_CURRENT_TRACK, currentTrack);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A track restored from saved state takes precedence over the index in the launching
		// intent.
		if (playlist == null) {
			playlist = Podcast30474_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra(EXTRA_KEY_TRACK_INDEX, -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// The play mode is read on every start, so a preference change applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Start streaming Podcast service and bind to it
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(ACTION_AUDIO_SERVICE_START, null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start download cache service and bind to it
		if (!cacheBound && !cacheBindRequested) {
			// The cache service is started as well as bound. BIND_IMPORTANT is passed with the
			// bind.
			cacheBindRequested = true;
			Intent intent = new Intent(ACTION_AUDIO_CACHE_START, null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// Cache is already bound as far as the OS is concerned, so reset the current playlist queue and update the podcast queue
			audioCacheService.selectFile("audio_cache.dat");

			// Podcast episode manager loaded entries from "Podcast....._cache.dat"
			audioCacheService.loadAndMerge("Podcast30474_cache.dat");
		}

		// Register audio service receiver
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

		// Register file downloader receiver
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

		// Register audio cache service receiver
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

		// Update the counters
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Force download cache file save
		AudioCacheService.requestSave(this, audioCacheService);	

		// Release service if bound or a bind is pending
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		// Unbind download file cache service connection
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister audio service receiver
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister file downloader receiver
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		// Unregister audio cache service receiver
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clear variables
		statusView = null;
		seekBar = null;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
				// Broadcast that we have changed the service's playback state
				String stateName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);

				AudioItem eventItem = intent.getParcelableExtra("com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");

				// The event is ignored unless it comes from this player type and concerns the item
				// at this activity's displayed index. In every other case the controls go back to
				// idle.
				if (playerType != 2 || playlist == null || eventItem == null || playlist.getCurrentIndex() != currentTrack || !eventItem.isSameAs(playlist.getCurrentItem())) {
					// Receiver notified of track index not at this activity so if displaying blink current time, stop that and hide play/pause buttons
					resetProgress();
					showPlayPauseButtons(false);
					stopBlink();

					// Not our track
					return;
				}

				// Retrieve state from notification and determine whether to show play or pause button
				boolean isPlaying = (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing);
				showPlayPauseButtons(isPlaying);

				// Update the cache (download) status and whether activity is playing/preparing...
				CacheState cacheStatus = CacheState.NONE;
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				if (playbackState == AudioService.PlaybackState.Playing) {
					// Track is being played, update seek bar, stop blinking current time
					updateSeekBar();
					stopBlink();
					cacheStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					// Track is paused, start blinking current time
					startBlink();
					cacheStatus = CacheState.PAUSED;
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					// Stopped (after completion or stop playback) so scrub play position back to beginning
					resetProgress();
					stopBlink();
					cacheStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					// Audio buffering
					stopBlink();

					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null && item.isRemote()) {
							boolean isCached = (audioCacheService != null && audioCacheService.isCached(item.uri));

							// Not cached means buffering
							if (!isCached) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					return;
				} else {
					return;
				}

				// Show cache/download status if any (statuses show different states from the audio service's current playback state)
				showCacheStatus(cacheStatus);

				// The goto item is refreshed only when playback starts.
				if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
					updateGotoTrackItem();
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
				// Broadcast that the playback position has changed
				String fileUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				// Position updates for other files are ignored. A matching one is also stored so
				// it can be resumed.
				if (isCurrentItem(fileUri)) {
					// Retrieve position from notification
					int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);

					// Set seek bar progress
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					// Update the download cache
					if (audioCacheService != null) {
						audioCacheService.setEntryInt(fileUri, position);
					}
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
				// Broadcast that we have changed tracks
				int trackIndex = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);

				// The screen follows the service to its new track unless it already shows that
				// track, or the service plays another playlist.
				if (trackIndex != currentTrack && isPlaylistPlaying()) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	// Audio service receiver
	private AudioServiceReceiver audioReceiver;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
}
