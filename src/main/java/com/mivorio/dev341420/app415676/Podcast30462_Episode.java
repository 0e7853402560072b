/*
 * Shows one podcast episode from the playlist held by Podcast30462_PlaylistManager, plays it
 * through a bound AudioService and manages its offline copy through a bound AudioCacheService.
 * onStart loads the track, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them, so the service fields are non-null only
 * between a connection and the next stop. Connection callbacks and receivers feed shared view
 * updaters, which compare the service's playlist and track index with this screen's trackIndex
 * before touching the seek bar or buttons. Per-uri cache state and saved position in milliseconds
 * live in the cache service.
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

/**
 * Detail screen for a single podcast episode, with playback and download controls.
 */
public class Podcast30462_Episode extends MivorioActivity {
	/**
	 * Intent extra key for the playlist index to show, read in onCreate, onStart and onNewIntent;
	 * -1 stands for an absent extra.
	 */
	private static final String TRACK_INDEX = "TRACK_INDEX";

	/**
	 * Carries an item's uri both ways: sent with download and delete requests to the cache
	 * service, and read from downloader and cache broadcasts to match them against
	 * getCurrentFile().
	 */
	private static final String EXTRA_FROM_URI =
			"com.mivorio.dev341420.app415676.extra.FROM_URI";
	private static final String PODCAST = "Podcast30462";
	/**
	 * On every cache connection, and on an onStart while already bound, the service selects
	 * CACHE_FILE and merges PODCAST_CACHE_FILE into it; the LOADED broadcast refreshes the menus
	 * when either name arrives.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String PODCAST_CACHE_FILE = PODCAST + "_cache.dat";

	/**
	 * Static, so it is shared by every instance of this screen; when false, the download entries
	 * are hidden in the options menu and left out of the context menu.
	 */
	private static boolean downloadEnabled = true;
	private TextView statusText;
	private TextView timeTotal;
	private TextView timeCurrent;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private int toolbarSwatchColor;
	private Playlist playlist;
	/**
	 * Playlist index shown by this screen, -1 until loadTrack accepts an index that has an item.
	 * It is saved as "Track" and compared with audioService.trackIndex to decide whether the
	 * service is playing this episode.
	 */
	private int trackIndex = -1;
	/**
	 * Filled once in onCreate from AppInfo and read only in loadTrack to build the app-name text.
	 */
	int sourceId = -1;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * audioBound is set only when the connection delivers a service; audioBindRequested is set as
	 * soon as bindService is called, so a second onStart before the connection arrives does not
	 * bind again. onStop clears both.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Play mode used by the play button and the context "play" entry; each onStart replaces it
	 * with the saved preference, and playTrack only tests it against STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private boolean showShareAction = true;


	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity; used to delay the status refresh after a cached file is deleted.
	 */
	private final Handler handler;

	/**
	 * Tint for the play and pause icons and the header texts; applyToolbarColor overwrites it with
	 * either the theme foreground or the toolbar text color.
	 */
	private int themeColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	/**
	 * Toggled by each blink tick so that successive ticks alternate the visibility of the
	 * current-time text.
	 */
	private boolean statusBlinkOn;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Static helper shared by all instances, consulted by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	public Podcast30462_Episode() {
		handler = new Handler();
	}

	/**
	 * Reconciles this screen's playlist with whatever the service already holds, so opening an
	 * episode does not interrupt a different playlist that is still playing or paused.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the binder's reference yields null, the method returns with audioBound still
			// false and no view is updated.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			updateSeekBar();

            // Three cases: an empty service playlist receives ours; the same playlist is adopted
            // from the service so index and playback state are read from its instance; a different
            // one is replaced only when it is not preparing, playing or paused.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Nothing to resume: start the new playlist on the service.
                    audioService.setPlaylist(playlist);
                    // The same value 2 is put in the PLAYER_TYPE extra of start and play intents
                    // and is required by the STATE_CHANGED receiver before it treats a broadcast
                    // as being about this screen.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                }
                else if (serviceList.playbackState != AudioService.PlaybackState.Preparing
                        && serviceList.playbackState != AudioService.PlaybackState.Playing
                        && serviceList.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the goto-current-track entry reflects the playlist
                // chosen above.
                supportInvalidateOptionsMenu();

                // When the service is paused on the item this screen shows, blinking is stopped so
                // the paused time stays steady.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        stopBlink();
                }
            }
            else {
                // With no playlist of its own, the screen adopts the service's non-empty type-2
                // playlist when that list was started from this class or its folder appears in
                // this class name, then loads the service's current track.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0
                        && audioService.playerType == 2) {
                    String className = getClass().getName();
                    if (className.equals(serviceList.activityClassName)
                            || className.contains(serviceList.folder)) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
    };

	/**
	 * Points the service at the cache files and, if a track is already shown, fills in its status
	 * and saved position and refreshes the download menu entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Unlike the audio connection, cacheBound is set even when the reference yields null;
			// every use below still checks cacheService.
			cacheBound = true;
			if (cacheService != null) {
				cacheService.selectFile(CACHE_FILE);
				cacheService.loadAndMerge(PODCAST_CACHE_FILE);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);
						// The saved position is restored only when the service is not on this
						// track, because updateSeekBar and progressUpdater show the live position
						// in that case.
						boolean isPlaying = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						if (!isPlaying) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
	};

	/**
	 * Each tick shows the current time if the flag is set and hides it otherwise, then flips the
	 * flag, so the text alternates on successive ticks; it does nothing until timeCurrent has been
	 * looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (statusBlinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar from the service every 1000 ms and reposts itself only while the
	 * service is playing, so it stops by itself on pause or stop. The bar is moved only when the
	 * service plays this screen's track; a position of 0 or less shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			SeekBar bar = seekBar;
			if (bar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameList = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrent = sameList && audioService.trackIndex == trackIndex;
                if (isCurrent) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        bar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        bar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    bar.postDelayed(progressUpdater, 1000);
                }
            }
		}
	};

	/**
	 * Looks the seek bar up lazily; onStop clears the field so the view is fetched again after a
	 * restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache's own state for the file and falls back only when that is NONE or no cache
	 * service is bound. Example: playing a downloaded file passes PLAYING as fallback, but
	 * DOWNLOADED is shown because the cache reports it.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback) {
		CacheItem.CacheState state = cacheService != null
				? cacheService.getEntryState(file)
				: CacheItem.CacheState.NONE;
		if (state != CacheItem.CacheState.NONE) {
			return state;
		}
		return fallback;
	}

	private void applyToolbarColor(int color) {
		// Opaque white acts as "no color given": the foreground color for the toolbar theme's
		// background is used instead. If the theme attribute does not resolve, themeColor keeps
		// its previous value.
		if (color == 0xffffffff) {
			int rid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (rid != 0) {
				color = ThemeUtils.getThemeBackgroundColor(this, rid);
				color = ThemeUtils.getForegroundColor(color);
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		// The same tint goes to the play and pause icons and to the five header text views, each
		// looked up fresh and skipped when absent from the layout.
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView)findViewById(R.id.time_current);
		if (txt != null) txt.setTextColor(themeColor);
		txt = (TextView)findViewById(R.id.status_text);
		if (txt != null) txt.setTextColor(themeColor);
		txt = (TextView)findViewById(R.id.time_total);
		if (txt != null) txt.setTextColor(themeColor);
		txt = (TextView)findViewById(R.id.track_text);
		if (txt != null) txt.setTextColor(themeColor);
		txt = (TextView)findViewById(R.id.date_text);
		if (txt != null) txt.setTextColor(themeColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30462_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed by class name in the resource array activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30462_activity_title);

		// The episode controls are inflated into the stub before the buttons are looked up below,
		// because play, pause and the button container come from that layout. NO_ID leaves the
		// inflated root with the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				// Hide the stub if nothing could be inflated.
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the container opens the context menu built in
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
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		// Resolved only once, since the field starts at -1 and is never reset.
		if (sourceId == -1) {
			sourceId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30462");
		}

		// A restored index is loaded here only if a playlist is already set; otherwise onStart
		// loads it, because trackIndex is no longer -1 by then.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// With a playlist but no track yet, the manager's current playlist is fetched and the
		// intent's index is loaded; loadTrack ignores -1.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra(TRACK_INDEX, -1);
				playlist = Podcast30462_PlaylistManager.getCurrentPlaylist();

				loadTrack(track);
			}
		}

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The white sentinel makes applyToolbarColor use the theme's toolbar foreground until
		// onToolbarSwatchReady supplies a color.
		applyToolbarColor(0xffffffff);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDestroy() {
		// Stops the blink ticks before teardown so they no longer touch the time view.
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so that onCreate can restore the shown episode after the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();

		// The index chosen in onCreate or restored state wins; only when none is set is the
		// intent's TRACK_INDEX used, and -1 is skipped.
		if (playlist == null) {
			playlist = Podcast30462_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int track = -1;
			if (trackIndex != -1) {
				track = trackIndex;
				loadTrack(track);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					track = intent.getIntExtra(TRACK_INDEX, -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed;
		// playback requests later start it through startAndBind.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started before binding, so as a started service it keeps running
		// after onStop unbinds; BIND_IMPORTANT raises the priority of its process while bound.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.selectFile(CACHE_FILE);
			cacheService.loadAndMerge(PODCAST_CACHE_FILE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls all three, so each start registers them exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}

		// Connections are delivered asynchronously after onStart returns and onStop nulls
		// audioService, so after a restart this call usually only re-finds the seek bar;
		// onServiceConnected does the real refresh.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Requests the cache save before the service reference is cleared below.
		AudioCacheService.requestSave(this, cacheService);
		// Unbinds whenever a bind was requested, even if the connection never arrived, and resets
		// the flags so the next onStart binds again.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Dropped so they are looked up again after the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateMenuItems and updateGotoMenu toggle visibility outside menu
		// preparation; any of them may be null if the menu resource lacks the id.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share entry is forced into the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if (showShareAction) {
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
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Adds an entry only when its id is not already in the menu, so an id added earlier is not
	 * duplicated.
	 */
	static private void addMenuItem(ContextMenu menu, int id, int resid) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resid);
		}
	}

	/**
	 * Builds entries with ids 11 to 19, matched by onContextItemSelected, and only when both the
	 * cache service and a playlist are present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// A downloadable item that is not cached gets the download, cancel, stream, pause and
			// stop choices; any other item gets play, pause and stop.
			if (item != null && item.isDownloadable()
					&& !cacheService.isCached(getCurrentFile())) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				if (canStream(getCurrentFile())) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service, isPlayingCurrent() is false, so the first test succeeds and the
				// service is never dereferenced; play is always offered.
				if (audioService == null) {
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}

				}
			}

			// Rewind appears only once the bar has moved past zero; delete only for a cached file.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean refresh = false;
		PendingIntent intent;
		int newId = -1;
		Intent serviceIntent;

		switch (item.getItemId()) {
			// Download-and-play: a new id from IdGenerator and a pending intent that plays this
			// track are handed to the cache so playback can start when the download finishes.
			// Without a bound service the same request is sent as a DOWNLOAD intent with AUTOPLAY
			// extras.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						newId = IdGenerator.next();
						intent = Podcast30462.getPlayPendingIntent(this,
								playlist, trackIndex, audioItem.title, newId);

						if (cacheService != null) {
							cacheService.startDownload(getCurrentFile(), false, true,
									intent);
						} else {
							serviceIntent = new Intent(
									"com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", intent);

							startService(serviceIntent);
						}
						refresh = true;
					}
		    	}
				break;
			// Plain download: the bound service is asked directly, otherwise a DOWNLOAD intent
			// with AUTOPLAY false is started.
			case 12:
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					serviceIntent = new Intent(
							"com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);

					startService(serviceIntent);
				}
				break;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			// Streaming forces STREAM whatever the saved play mode is.
			case 14:
				playTrack(PlayerType.STREAM);
				refresh = true;
				break;
			case 15:
				playTrack(playerType);
				refresh = true;
				break;
			case 16:
				if (isPlayingCurrent()) {
					pauseCurrent();
				}
				break;
			case 17:
				// Stop is sent only when the service holds this screen's playlist.
				if (isPlaylistActive()) {
					serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP",
							null, getApplicationContext(),
							com.mivorio.dev341420.app415676.AudioService.class);

					startService(serviceIntent);
				}
				break;
			case 18:
				// Rewinds the service and clears the saved position of the playlist's current
				// item; the bar is reset only when the service is on this screen's track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setEntryInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrent()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			// Deletion goes to the bound service or, failing that, as a DELETE intent carrying the
			// uri.
			case 19:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					serviceIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
							null, getApplicationContext(),
							com.mivorio.dev341420.app415676.AudioCacheService.class);
					serviceIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());

					startService(serviceIntent);
				}
				break;
			// Ids outside 11 to 19 are handed to the base class, which decides the return value.
			default:
				return super.onContextItemSelected(item);
		}

		if (refresh) {
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoTrackItem != null) {
			// Goto is shown only when the service holds this playlist and its current index is set
			// and differs from the shown one. Example: showing index 3 while the playlist's
			// current index is 5 makes it visible.
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(sameList && currentIndex != -1
						&& currentIndex != trackIndex);
			}
		}
		// Without downloads enabled, a cache service or a playlist, all three download entries are
		// hidden.
		if (!downloadEnabled || cacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel require a downloadable item not yet cached; delete requires a
			// cached file.
			boolean showItems = item != null && item.isDownloadable()
					&& !cacheService.isCached(file);

			if (downloadItem != null) {
				downloadItem.setVisible(showItems && canDownload(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showItems && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				// Delete depends only on the file being cached, independent of the downloadable
				// test above.
				deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Starts playback in the preferred mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only if the service is on this screen's track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pauseCurrent();
		}
	}

	/**
	 * true means playing: the pause button shows, play hides, and a tap on the container pauses;
	 * false reverses all three.
	 */
	private void updateControls(boolean play) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
        if (controlsView != null) {
            controlsView.setOnClickListener(play ? pauseClickListener : playClickListener);
        }
		if (playButton != null) {
			playButton.setVisibility(play ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * An empty or null name never matches, so an empty result from getCurrentFile is never treated
	 * as the current file.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0
				&& file.equals(getCurrentFile());
	}

	/**
	 * Returns the shown item's uri, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * NONE is reported when no cache service is bound.
	 */
	private CacheItem.CacheState getCacheState(String file) {
		return cacheService != null ? cacheService.getEntryState(file) : CacheItem.CacheState.NONE;
	}

	/**
	 * An index with no item is ignored and trackIndex stays unchanged; otherwise every header
	 * view, the status, the seek bar and the menus are refreshed for the new item.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String date = "";
				String description = item.description;

				// A parsable date is shown relative to now at minute resolution with abbreviated
				// units and months; an unparsable one is shown as its raw text.
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser.parse(item.date);

					Date now = new Date();

					if (parsedDate != null) {
						CharSequence seq = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						date = seq.toString();
					} else {
						date = item.date;
					}
				}

				TextView txt = (TextView)findViewById(R.id.title_text);
				if (txt != null) {
					txt.setText(title);
				}

				txt = (TextView)findViewById(R.id.track_text);

                String trackText = "";
                if (this.trackIndex != -1 && playlist != null) {
                    // The x_of_y string takes a 1-based position; index 0 in a 12-item playlist is
                    // formatted with 1 and 12.
                    trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (txt != null) {
                        txt.setText(trackText);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else if (txt != null) {
                    txt.setVisibility(View.GONE);
                }

				txt = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (txt != null) {
						txt.setText(date);
						txt.setVisibility(View.VISIBLE);
					}
				} else if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView)findViewById(R.id.description_text);
				if (txt != null) {
					// Only a null description is replaced by the placeholder; an empty one is
					// shown as is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					txt.setText(description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistDivider = findViewById(R.id.artist_line);
				TextView artist = (TextView)findViewById(R.id.artist_text);
				String artistText = item.artist != null ? item.artist : "";

				// Heading, divider and artist text are shown or hidden together depending on
				// whether the artist is non-empty.
				if (artistText.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(artistText);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistDivider != null) artistDivider.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}

				refreshStatus(item.uri);

				// The download bar stays visible only while this file is downloading.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Item duration is in seconds and the seek bar works in milliseconds; 1800 s gives
				// a max of 1,800,000. With a duration of 0 or less, the previous max and total
				// time are kept.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The saved position is applied before syncPlaybackState, which may replace it
				// with the live position when the service is on this track.
				restoreProgress(item.uri);

				updateGotoMenu();
				updateMenuItems();
                syncPlaybackState();

				getActivityTitleForAnalytics();
				StringBuilder details = new StringBuilder();
				details.append("Podcast");
				details.append(" (");
				details.append(AppInfo.getAppName(this, sourceId));
				details.append(")");

			}
		}
	}

	/**
	 * Status is shown only when the cache service is bound.
	 */
	private void refreshStatus(String file) {
		if (cacheService != null) {
			CacheItem.CacheState cacheState = cacheService.getEntryState(file);
			showCacheState(cacheState);
		}
	}

	/**
	 * Positions are stored per uri in milliseconds; 0 or less resets the bar and shows "0:00".
	 */
	private void restoreProgress(String file) {
		if (cacheService != null) {
			int position = cacheService.getEntryInt(file);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	/**
	 * Shown when the service holds this playlist and its current index differs from the shown
	 * track; the menu is rebuilt only when visibility actually changes.
	 */
	private void updateGotoMenu() {
		if (gotoTrackItem != null) {
			boolean canShow = gotoTrackItem.isVisible();
			boolean shouldShow = audioService != null && trackIndex != -1
					&& isPlaylistActive() && !isCurrentTrack();

			if (canShow != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Same rules as onPrepareOptionsMenu but it changes only entries whose visibility differs and
	 * rebuilds the menu only then. Cancel appears here only for DOWNLOADING, while
	 * onPrepareOptionsMenu also shows it for QUEUED.
	 */
	private void updateMenuItems() {
		if (cacheService == null || playlist == null) {
			boolean refresh = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refresh = true;
			}

			if (refresh) {
				supportInvalidateOptionsMenu();
			}
		} else {

			boolean refresh = false;

			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean showItems = item != null && item.isDownloadable()
					&& !cacheService.isCached(file);

			if (downloadItem != null) {
				boolean canShow = downloadItem.isVisible();
				boolean shouldShow = showItems && canDownload(file);

				if (canShow != shouldShow) {
					downloadItem.setVisible(shouldShow);
					refresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean canShow = cancelDownloadItem.isVisible();
				boolean shouldShow = showItems && isDownloading(file);

				if (canShow != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					refresh = true;
				}
			}
			if (deleteItem != null) {
				boolean canShow = deleteItem.isVisible();
				boolean shouldShow = cacheService.isCached(getCurrentFile());
				if (canShow != shouldShow) {
					deleteItem.setVisible(shouldShow);
					refresh = true;
				}
			}

			if (refresh) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the shown track.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isDownloading(String file) {
		if (cacheService == null) return false;

		CacheItem.CacheState state = cacheService.getEntryState(file);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (cacheService == null) return false;

		CacheItem.CacheState state = cacheService.getEntryState(file);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Allowed in any state except queued, downloading, downloaded or playing, including NONE;
	 * always false without a cache service.
	 */
	private boolean canDownload(String file) {
		if (cacheService == null) return false;

		CacheItem.CacheState state = cacheService.getEntryState(file);
		return state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Allowed unless the file is already streaming, downloading, downloaded, playing or paused;
	 * always false without a cache service.
	 */
	private boolean canStream(String file) {
		if (cacheService == null) return false;

		CacheItem.CacheState state = cacheService.getEntryState(file);
		return state != CacheItem.CacheState.STREAMING
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING
				&& state != CacheItem.CacheState.PAUSED;
	}

	/**
	 * True whenever the service holds this playlist at this screen's index, also when it is paused
	 * or stopped.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Started so playback continues after onStop unbinds; bound only if not yet connected,
	 * otherwise the seek bar is refreshed right away.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void playTrack(PlayerType playerType) {
		AudioItem item;
		Intent intent;
		int seekPosition;
		CacheItem.CacheState state;

		// An invalid index does nothing. The service is handed this playlist first so the
		// TRACK_INDEX extra of the PLAY intent refers to it.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
                audioService.enableKeepAlive(true);
			}

			item = playlist.getItem(trackIndex);
			if (item != null) {
				// Asset and expandable items are played directly without consulting the cache.
				if (item.isAsset() || item.type.isExpandable()) {
					intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

					// The bar's position in milliseconds is both sent as the seek target and saved
					// for this uri, so a resumed track starts where the bar stands.
					seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setEntryInt(item.uri, seekPosition);
					}
					showCacheState(CacheItem.CacheState.PLAYING);

					startAndBind(intent);
				} else {
					// Live streams and non-downloadable items take none of the branches below.
					if (item.type.isLiveStream() || !item.isDownloadable()) {

					} else if (cacheService != null) {
						// A cached file is played at once; its status reads STREAMING only if the
						// service is already streaming this same file.
						if (cacheService.isCached(item.uri)) {
							intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX",
									trackIndex);
							intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

							seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
							cacheService.setEntryInt(item.uri, seekPosition);
							state = audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming()
									? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							showCacheState(state);

							startAndBind(intent);
						} else if (playerType == PlayerType.STREAM) {
							intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX",
									trackIndex);
							intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

							seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
							cacheService.setEntryInt(item.uri, seekPosition);
							state = audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isLocal()
									? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
							showCacheState(state);

							startAndBind(intent);
						} else if (canDownload(item.uri)) {
							String url = item.uri;
							if (url != null && url.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									cacheService.setEntryInt(item.uri, getSeekPosition());
									boolean isStarted = cacheService.downloadFile(url, true);
									if (!isStarted) {
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Without a bound cache service nothing plays and the user is told the
						// cache is unreachable.
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void pauseCurrent() {
		if (audioService != null
				&& playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex) {
			// The cache entry is marked PAUSED before the PAUSE intent goes to the service.
			if (cacheService != null) {
				cacheService.setEntryState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE",
					null, getApplicationContext(),
					com.mivorio.dev341420.app415676.AudioService.class));
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void startBlink() {
		// Needs timeCurrent already looked up; the text is made visible as blinking starts.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A white swatch leaves the control and header backgrounds untouched, but the text color
		// is applied either way.
		if (color != 0xffffffff) {
			toolbarSwatchColor = color;
			LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarSwatchColor);
			}
			v = (LinearLayout)findViewById(R.id.episode_header);
			if (v != null) {
				v.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(textColor);
	}

    /**
     * Applies the service's current state to the controls, status and blinking, using the same
     * rules as the STATE_CHANGED receiver; when the service is on another track only the buttons
     * are reset.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean current = isPlayingCurrent();
            updateControls(current && audioService.isPlaying());
            AudioService.PlaybackState state = current ? audioService.getState() : null;
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(),
                        CacheItem.CacheState.PLAYING);
                showCacheState(cacheState);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                showCacheState(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(),
                        CacheItem.CacheState.STOPPED);
                showCacheState(cacheState);
            } else if (state == AudioService.PlaybackState.Preparing) {
                // While preparing, "buffering" is shown only for a downloadable item that is not
                // yet cached.
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()
                            && (cacheService == null || !cacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Resets the bar, when present, and shows "0:00".
     */
    private void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always re-finds the seek bar. When the service is prepared on this track the live duration
	 * and position are used, and the updater is scheduled if it is playing; otherwise the saved
	 * position for the shown uri is applied.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean sameList = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrent = sameList && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrent) {
				// The service's duration replaces the max derived from the item's duration in
				// loadTrack.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration)
						: "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null
						? playlist.getItem(trackIndex)
						: null;
				if (cacheService != null && item != null) {
					int position = cacheService.getEntryInt(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Replaced on every call. A drag seeks the service only when it is on this track, but
			// the time text and saved position are always updated, so a later play starts from
			// there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean sameList = playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrent = sameList && audioService.trackIndex == trackIndex;
						if (isCurrent) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							cacheService.setEntryInt(getCurrentFile(), progress);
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
			// Controls show as playing only when the service plays this screen's track.
			boolean isPlaying = audioService.isPlaying()
					? sameList && audioService.trackIndex == trackIndex
					: false;
			updateControls(isPlaying);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its label.
	 */
	private void showCacheState(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheItem.CacheState.STOPPED ||
					cacheState == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// The intent is replaced so a later onStart reads the new TRACK_INDEX; a null playlist
			// from the manager keeps the current one.
			setIntent(intent);
			Playlist newPlaylist = Podcast30462_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra(TRACK_INDEX, -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences:
				Intent settingsActivity = new Intent(this,
						com.mivorio.dev341420.app415676.PodcastPreferences.class);
				startActivity(settingsActivity);
				return true;
			case R.id.rewind:
				// Same rewind as context entry 18: it clears the position saved for the playlist's
				// current item.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setEntryInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrent()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					Intent serviceIntent = new Intent(
							"com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);

					startService(serviceIntent);
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev341420.app415676.audio.action.STOP",
							null, getApplicationContext(),
							com.mivorio.dev341420.app415676.AudioService.class));
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
							null, getApplicationContext(),
							com.mivorio.dev341420.app415676.AudioCacheService.class);
					serviceIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());

					startService(serviceIntent);
				}
				return true;
			case R.id.goto_current_track:
				// Loads the playlist's current track, or explains by toast whether the playlist or
				// its current track is missing.
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
						return true;
					}
				}
				Toast.makeText(this,
						playlist != null ? R.string.no_current_track
								: R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				return true;
			// Builds "title (artist, album, date) uri", dropping absent parts. Example: title "Ep
			// 5" with only artist "Host" gives "Ep 5 (Host) " followed by the uri. Without a
			// playlist the activity title is shared.
			case R.id.share: {
				String details = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem trackDetails = playlist.getItem(trackIndex);
					if (trackDetails != null) {
						details = trackDetails.title;
						String artist = trackDetails.artist;
						String album = trackDetails.album;
						String trackDate = trackDetails.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasTrackDate = trackDate != null
								&& trackDate.length() > 0;

						if (hasArtist || hasAlbum || hasTrackDate) {
							details += " (";
							if (hasArtist) {
								details += artist;
								if (hasAlbum) {
									details += ", " + album;
								}
								if (hasTrackDate) {
									Date date = DateParser.parse(trackDate);
									if (date != null) {
										details += ", "
												+ DateUtils.formatDateTime(this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								details += album;
								if (hasTrackDate) {
									Date date = DateParser.parse(trackDate);
									if (date != null) {
										details += ", "
												+ DateUtils.formatDateTime(this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasTrackDate) {
								Date date = DateParser.parse(trackDate);
								if (date != null) {
									details += DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							details += ")";
						}

						details += " ";
						details += trackDetails.uri;
					}
					title = details;
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Handles downloader broadcasts only for the uri this screen currently shows.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					long current = intent.getLongExtra(
							"com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra(
							"com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0);

					int maxProgress;
					// With a known total, status and bar show bytes as converted by
					// toProgressValue; the bar hides once progress reaches its max. An unknown
					// total shows only the byte count.
					if (max > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, current, max, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressValue(current);
						maxProgress = TimeFormatter.toProgressValue(max);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxProgress);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(
									progress < maxProgress
											? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, current, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String error = intent
							.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps the controls, seek bar and status in step with playback broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");
				// A broadcast counts as this track only for player type 2, when the playlist's
				// current index equals the shown index and the broadcast item matches that
				// playlist item.
				boolean sameTrack = playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem());

				if (sameTrack) {
					// Enum.valueOf throws if the state extra is missing or is not a constant name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

					updateControls(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(),
								CacheItem.CacheState.PLAYING);
						showCacheState(cacheState);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlink();
						showCacheState(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(),
								CacheItem.CacheState.STOPPED);
						showCacheState(cacheState);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable()
									&& (cacheService == null || !cacheService.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
						// Preparing returns early, so the goto entry is refreshed only for
						// Playing.
						return;
					}

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenu();
					}
				} else {
					// Another track or player: this screen falls back to a reset bar, the play
					// button and a blinking time.
					resetProgress();
					updateControls(false);
					startBlink();
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				// Position updates for the shown file move the bar and are saved so a restart
				// resumes there.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra(
							"com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (cacheService != null) {
						cacheService.setEntryInt(file, position);
					}
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);
				// Follows the service onto its new track in this playlist; -1 or an index with no
				// item is ignored by loadTrack.
				if (track != trackIndex && isPlaylistActive()) {
					loadTrack(track);
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
				// Shown only while a service is bound.
				if (audioService != null) {
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Turns cache broadcasts for the shown uri into status text, progress and menu changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from = intent
						.getStringExtra(EXTRA_FROM_URI);
				// A finished or already cached download hides the bar and shows DOWNLOADED; the
				// state is also written back to the cache entry.
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();

					showCacheState(CacheItem.CacheState.DOWNLOADED);
					if (from != null && cacheService != null && playlist != null) {
						String file = from;

						// -1 means the service is not on this track, so only the state is stored and
						// the saved position is kept.
						int progress = isPlayingCurrent()
								? audioService.getCurrentPosition() : -1;
						if (progress != -1) {
							cacheService.setEntryIntState(file, progress,
									CacheItem.CacheState.DOWNLOADED);
						} else {
							cacheService.setEntryState(file, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent
						.getStringExtra(EXTRA_FROM_URI);
				// "Deleted" stays for 4.5 s, then is replaced by the playback state or the file's
				// cache state and the menus are refreshed.
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheState(CacheItem.CacheState.PAUSED);
									} else {
										if (cacheService != null) {
											CacheItem.CacheState cacheState = cacheService.getEntryState(getCurrentFile());
											showCacheState(cacheState);
										}
									}
								} else {
									if (cacheService != null) {
										CacheItem.CacheState cacheState = cacheService.getEntryState(getCurrentFile());
										showCacheState(cacheState);
									}
								}

								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast30462_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FROM_URI);
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String error = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String state = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
					if (state != null) {
						// Enum.valueOf throws for a status name that is not a CacheState constant.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
						showCacheState(cacheState);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				// Only the two cache files used here trigger a menu refresh.
				if (filename != null && (filename.equals(CACHE_FILE)
						|| filename.equals(PODCAST_CACHE_FILE))) {
					updateMenuItems();
				}
			}
		}
	}
}
