/*
 * Shows one podcast episode from the loaded playlist and controls its playback and offline caching
 * through two bound services: an audio service that plays a playlist, and a cache service that
 * stores a state and a saved position for each file URI. onStart loads the playlist, binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds,
 * unregisters and clears both service references, so everything is rebuilt on the next start.
 * trackIndex selects the shown item, and that item's URI from getCurrentFile is the key for every
 * cache lookup and the filter for every per-file broadcast. The seek bar, play and pause buttons,
 * status text and both menus are refreshed whenever a connection callback, a user action or a
 * broadcast reports a change.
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

import com.mivorio.dev341420.app415676.CacheItem.CacheState;

import java.util.Date;

public class Podcast30472_Episode extends MivorioActivity {
	/**
	 * Gates the download entries. When false, onPrepareOptionsMenu hides download, cancel and
	 * delete, and the context menu leaves out the two download items, 11 and 12.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared by every instance of this activity and used only to answer isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private AudioService audioService; // the Audio Service object
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Bound becomes true in the connection callback, while binding becomes true as soon as
	 * bindService is requested. onStart checks both so a bind still in progress is not requested
	 * again, and onStop unbinds if either is set.
	 */
	private boolean cacheServiceBound, cacheServiceBinding;
	private AudioCacheService cacheService; // the Audio Cache Service object
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The visibility the blinker applies on its next tick. It is flipped after each use, so ticks
	 * alternate between shown and hidden.
	 */
	private boolean statusBlinkVisible;

	/**
	 * Holds the last main color from onToolbarSwatchReady that was not -1. That color is painted
	 * behind the controls and the episode header.
	 */
	private int toolbarSwatchColor;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Can be replaced by the audio service's own instance when both describe the same playlist.
	 * After that, getCurrentIndex follows the service's position.
	 */
	private Playlist playlist;

	/**
	 * -1 means not resolved yet. onCreate resolves it once from the podcast activity's class name,
	 * and showEpisode passes it to AppInfo.getAppName.
	 */
	int themeId = -1;

	/**
	 * -1 means no episode is shown. It is set from saved state in onCreate and, otherwise, only by
	 * showEpisode after getItem returned an item.
	 */
	private int trackIndex = -1;

	private boolean shareEnabled = true;

	/**
	 * Reloaded from preferences on every onStart. playEpisode uses it to choose between streaming
	 * an uncached file and downloading it first.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These four fields are filled by onCreateOptionsMenu and stay null until the menu is
	 * inflated, so every visibility update checks them for null first.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton, pauseButton;
	private View buttonsView;

	/**
	 * Created on the main thread with the activity. The delete handler uses it to restore the
	 * normal status text after a delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * ARGB white with alpha 0xdf. getActiveTextColor overwrites it with the theme color or with a
	 * color passed in.
	 */
	private int textColor = 0xdfffffff;

	/**
	 * Both listeners are kept as fields so setPlayPauseVisible can swap the one attached to the
	 * buttons container without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Toggles the current time view on every tick
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTime, so ticks before that lookup do
			// nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays with the preferred mode from onStart. Context item 14 is the path that forces
			// streaming instead.
			playEpisode(playerType);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Polls the service once per second and moves the seek bar, but only while the service is on
	 * this playlist and on the shown track.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null)
				return;

			// A paused service still gets one update so the bar shows where playback stopped. The
			// runnable does not post itself again in that case, so polling ends until
			// updateSeekBar restarts it.
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isCurrentEpisode = false;
				if (playlist!= null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					if (audioService.trackIndex == trackIndex) {
						isCurrentEpisode = true;
					}
				}
				if (isCurrentEpisode) {
					final int currentPosition = audioService.getCurrentPosition();
					// Zero or negative positions are shown as 0:00 rather than passed to the
					// formatter.
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					// Each run posts the next one, which makes a 1000 ms loop that ends as soon as
					// isPlaying turns false.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service that can come back null. In that case
			// the method returns early and leaves audioServiceBound false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null)
				return;

			audioServiceBound = true;

			// Runs before the playlists are reconciled, so it compares against the activity's own
			// playlist. Later broadcasts and calls refresh it again.
			updateSeekBar();

			// Three cases. If the service has no playlist, it gets ours with player type 2. If it
			// has the same playlist, we adopt its instance. If it has a different one, it is
			// replaced only when it is not preparing, playing or paused, so running playback is
			// never interrupted.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null
						|| serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Adopting the service's object keeps getCurrentIndex in step with the track
					// the service actually has.
					playlist = serviceList;
				} else {
					AudioService.PlaybackState state = serviceList.playbackState;
					boolean reset = true;
					if (state == AudioService.PlaybackState.Preparing
							|| state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Paused) {
						reset = false;
					}

					if (reset) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// The go-to-current item depends on the service's playlist, which is only known
				// now.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// When the shown episode is the service's current item and the service is
					// paused, the blink is stopped so the paused time stays steady.
					if (playlist.getCurrentIndex() == trackIndex
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							if (item
									.isSameAs(audioService.getCurrentItem())) {
								stopStatusBlink();
							}
						}
					}
				}
			} else {
				// With no playlist of its own, the activity takes the service's playlist only for
				// player type 2 and only when that playlist was recorded for this activity, by an
				// equal class name or a class name that contains its folder.
				Playlist serviceList = audioService
						.getPlaylist();
				if (serviceList != null && serviceList.size() > 0
						&& audioService.playerType == 2) {
					String activityClassName = getClass().getName();
					if (activityClassName.equals(serviceList.activityClassName)
							|| activityClassName
									.contains(serviceList.folder)) {
						playlist = serviceList;
						// The service's current index becomes the shown episode.
						showEpisode(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// audioServiceBinding is left as it is here; onStop clears both flags when it unbinds.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private boolean audioServiceBound;

	private boolean audioServiceBinding;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Unlike the audio connection, cacheServiceBound becomes true even if the reference
			// comes back null. The null check below then skips all use of the service.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef
					.get();
			cacheServiceBound = true;

			if (cacheService != null) {
				// The shared cache file is selected first and this podcast's file is merged into
				// it. onStart repeats the same two calls in the same order when the service is
				// already bound.
				cacheService.selectFile("audio_cache.dat");

				cacheService.loadAndMerge("Podcast30472_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);

						// True only when the service is on this playlist and on the shown track.
						boolean currentItemPlaying = audioService != null ? playlist
								.isSamePlaylist(audioService.getPlaylist()) : false;
						if (currentItemPlaying
								&& audioService.trackIndex == trackIndex) {
							currentItemPlaying = true;
						} else {
							currentItemPlaying = false;
						}

						// A saved position is restored only when the service is not playing this
						// episode. Otherwise the live position set by updateSeekBar and
						// positionUpdater would be overwritten by a stale saved value.
						if (!currentItemPlaying) {
							restoreProgress(item.uri);
						}
					}
					// The download, cancel and delete items depend on cache state, which was
					// unavailable until this connection.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the key "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {

		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The IDs match those that onCreateContextMenu adds, 11 to 19. Handled IDs fall through to
		// return true, and any other ID goes to the base class.
		switch (item.getItemId()) {
		// Download and play. A pending intent with a fresh IdGenerator id starts playback of this
		// track once the download completes. Without a bound cache service, the same request is
		// sent as a DOWNLOAD intent with AUTOPLAY true and that pending intent attached.
		case 11: {
			if (playlist != null) {
				AudioItem current = playlist.getItem(trackIndex);
				if (current != null) {
					int id = IdGenerator.next();
					PendingIntent intent = Podcast30472
							.getPlayPendingIntent(this,
									playlist, trackIndex, current.title,
									id);

					if (cacheService != null) {
						cacheService.startDownload(getCurrentFile(), false,
								true, intent);
					} else {
						Intent i = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						i.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
						i.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
						i.putExtra(
								"com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", intent);
						startService(i);
					}
					getActivityTitleForAnalytics();
				}
			}
			break;
		}
		// Download only, with AUTOPLAY false in the intent fallback.
		case 12: {
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFile(), false);
			} else {
				Intent i = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
				i.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
				startService(i);
			}
			break;
		}
		// Cancel is only possible through a bound cache service; there is no intent path for it.
		case 13: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		}
		// Streams no matter what the preferred play mode is.
		case 14: {
			playEpisode(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			break;
		}
		case 15: {
			playEpisode(playerType);
			getActivityTitleForAnalytics();
			break;
		}
		case 16: {
			// Pauses only when the shown episode is the service's current track.
			if (isCurrentPlaying()) {
				pausePlayback();
			}
			break;
		}
		case 17: {
			// Stops whenever the service is on this playlist, whatever track it is on.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(
						"com.mivorio.dev341420.app415676.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		}
		// Rewind seeks the service to 0 and clears the saved position of the playlist's current
		// item, which can differ from the shown one. The bar and time text reset only when the
		// shown episode is the one playing.
		case 18: {
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						cacheService.setEntryInt(current.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		}
		// Deletes through the bound service, or with a DELETE intent when the service is not
		// bound.
		case 19: {
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent i = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
				startService(i);
			}
			break;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30472_activity_title);

		// Replaces the music_controls placeholder with the episode controls layout. An inflated id
		// of -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is registered for a context menu, so a long press opens the menu that
		// onCreateContextMenu builds.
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
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (themeId == -1) {
			themeId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30472");
		}

		// Restores the shown track from the "Track" key written by onSaveInstanceState. onStart
		// shows it once a playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showEpisode(trackIndex);
			}
		}
		// With no restored track, the intent's TRACK_INDEX is used, and the playlist is taken from
		// the manager.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int item = intent.getIntExtra("TRACK_INDEX", -1);
				Playlist loadedPlaylist = Podcast30472_PlaylistManager
						.getLoadedPlaylist();
				playlist = loadedPlaylist;
				showEpisode(item);
			}
		}

		// Loads the banner into the content ad layout. onDelayedAdLoad repeats this later.
		LinearLayout layoutAdMob = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner( this, layoutAdMob );

		// Makes the hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks getActiveTextColor for the toolbar theme's foreground color.
		applyColors( -1 );
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the header is set unless both the cache service and a playlist are present. Items
		// are chosen by whether the file can be played now (no item, not downloadable, or already
		// cached) or still has to be downloaded or streamed.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				boolean isCached = cacheService
						.isCached(getCurrentFile());
				if (item == null || !item.isDownloadable()
						|| isCached) {
					// With no audio service, isCurrentPlaying is false, so the condition
					// short-circuits and Play is added without touching the null service.
					if (audioService == null) {
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15,
									R.string.audio_context_menu_play);
						}
					} else {
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15,
									R.string.audio_context_menu_play);
						}

						// isCurrentPlaying returns true only with a non-null service, so the calls
						// on audioService in these checks are guarded.
						if (isCurrentPlaying()
								&& audioService.isPlaying()) {
							addMenuItem(menu, 16,
									R.string.audio_context_menu_pause);
						}

						if (isCurrentPlaying()
								&& (audioService.isPlaying() || audioService
										.isPaused())) {
							addMenuItem(menu, 17,
									R.string.audio_context_menu_stop);
						}
					}
				} else {
					// Download and Download-and-play are offered only while the file is not
					// queued, downloading, downloaded or playing.
					if (downloadEnabled
							&& canDownload(getCurrentFile())) {
						addMenuItem(menu,
								11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu,
								12,
								R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(
								menu,
								13,
								R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered only when the file is in none of the streaming,
					// downloading, downloaded, playing or paused states.
					boolean streamAvailable = false;
					String fileName = getCurrentFile();
					if (cacheService != null) {
						CacheItem.CacheState state = cacheService
								.getEntryState(fileName);
						if (state != CacheState.STREAMING
								&& state != CacheState.DOWNLOADING
								&& state != CacheState.DOWNLOADED
								&& state != CacheState.PLAYING
								&& state != CacheState.PAUSED) {
							streamAvailable = true;
						}
					}
					if (streamAvailable) {
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}

					if (isCurrentPlaying()
							&& audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentPlaying()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				}

				// Rewind appears whenever the bar shows any progress, including a position
				// restored from the cache.
				if (seekBar != null
						&& seekBar.getProgress() > 0) {
					addMenuItem(menu, 18,
							R.string.audio_context_menu_rewind);
				}

				// Delete depends only on whether the file is cached, so it appears in both
				// branches.
				if (isCached) {
					addMenuItem(menu, 19,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Adds the item only if no item with this id exists yet, so repeated checks for the same
	 * action cannot add it twice.
	 */
	private static void addMenuItem(final ContextMenu parent, final int itemId,
			final int textId) {
		MenuItem existing = parent.findItem(itemId);
		if (existing == null) {
			parent.add(0, itemId, 0, textId);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The four items are cached so later updates can toggle them without the menu object.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item is forced into the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem
						.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The base overload receives the inflater and true as well as the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Delete, download and cancel repeat the context-menu actions 19, 12 and 13. Rewind and
		// stop repeat 18 and 17.
		int id = item.getItemId();

		Intent intent;
		switch (id) {
		case R.id.preferences: {
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}
		case R.id.delete: {
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		}
		case R.id.cancel_download: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		}
		case R.id.download: {
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		}
		// Builds "title (artist, album, date) uri", leaving out empty parts. For example, title
		// Ep1 with artist Ann, no album and a parseable date gives "Ep1 (Ann, <formatted date>)
		// <uri>". Without an artist the album leads, and a date standing alone has no leading
		// comma.
		case R.id.share: {
			String words = "";
			String shareText = getTitle().toString();
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null) {
					String title = item2.title;

					boolean showArtist = item2.artist != null && item2.artist.length() > 0;
					boolean showAlbum = item2.album != null && item2.album.length() > 0;
					boolean showDate = item2.date != null && item2.date.length() > 0;

					if (showArtist || showAlbum || showDate ) {
						String details = title + " (";
						if( showArtist )
						{
							details += item2.artist;

							if( showAlbum )
							{
								details += ", " + item2.album;
							}
							if( showDate )
							{
								// A date that DateParser cannot parse is left out, and its comma
								// with it.
								Date date = DateParser.parse( item2.date );
								if( date != null )
								{
									details += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
								}
							}
						}
						else if( showAlbum )
						{
							details += item2.album;

							if( showDate )
							{
								Date date = DateParser.parse( item2.date );
								if( date != null )
								{
									details += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
								}
							}
						}
						else if( showDate )
						{
							Date date = DateParser.parse( item2.date );
							if( date != null )
							{
								details += DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
							}
						}
						title = details + ")";
					}

					words = title + " " + item2.uri;
				}
				// The activity title is shared only when no playlist is loaded.
				shareText = words;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text is wrapped by the listening_to format string before it is sent to the share
			// chooser.
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareText));
			startActivity(intent);
			break;
		}
		case R.id.rewind: {
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						cacheService.setEntryInt(current.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		}
		case R.id.stop: {
			if (isPlayingPlaylist()) {
				intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		}
		// Jumps to the playlist's current index. The break inside the else skips the toast, which
		// appears only when there is no playlist or no current track.
		case R.id.goto_current_track: {
			int message = 0;
			if (playlist == null) {
				message = R.string.error_no_playlist;
			} else {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack == -1) {
					message = R.string.no_current_track;
				} else {
					showEpisode(currentTrack);
					break;
				}
			}
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is shown only when the service is on this playlist and its current track
		// exists and differs from the shown one.
		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				goToCurrentItem.setVisible(false);
			}
		}
		if (downloadEnabled && cacheService != null && playlist != null) {
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// True for a downloadable item that is not cached yet. Download and cancel require it,
			// while delete requires the opposite cached state.
			boolean isLocalFile = item != null
					&& item.isDownloadable()
					&& !cacheService.isCached(fileName);
			if (downloadItem != null) {
				downloadItem.setVisible(isLocalFile && canDownload(fileName));
			}
			if (cancelDownloadItem != null) {
				// This check also counts the QUEUED state; updateMenuItems counts only
				// DOWNLOADING.
				cancelDownloadItem.setVisible(isLocalFile && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile()));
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
	public void onStart() {
		super.onStart();

		// The manager's loaded playlist is used only when none is set yet, so a playlist adopted
		// from the service is kept.
		if (playlist == null) {
			playlist = Podcast30472_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			int item;
			// A restored or already shown trackIndex wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				item = trackIndex;
				showEpisode(item);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					item = intent.getIntExtra("TRACK_INDEX", -1);
					if (item != -1) {
						showEpisode(item);
					}
				}
			}
		}

		playerType = PodcastPreferences
				.getDefaultPlayMode(this);

		// The START intent carries player type 2. With BIND_AUTO_CREATE, binding creates the
		// service if it is not running.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

			Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. BIND_IMPORTANT raises its priority while the activity is bound.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;

			Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");

			cacheService.loadAndMerge("Podcast30472_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// the field back to null, which keeps register and unregister calls paired.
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
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
			statusIntentFilter
					.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
			statusIntentFilter
					.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
			statusIntentFilter
					.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver,
						statusIntentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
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
				localBroadcastManager.registerReceiver(cacheReceiver,
						filter);
			}
		}

		// Refreshes the bar with whatever service is already bound. It does nothing until
		// audioService is set.
		updateSeekBar();
	}

	/**
	 * Looks up the total-time view on first use and ignores calls while the layout has none.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Looks up the seek bar again on every call. While the service is prepared on the shown
	 * episode, duration and position come from the service and polling starts. Otherwise the
	 * position saved in the cache is shown. Nothing happens while no audio service is bound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean isCurrentEpisode = false;
				if( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) )
				{
					if( audioService.trackIndex == trackIndex )
					{
						isCurrentEpisode = true;
					}
				}
				// isPrepared and being on the shown episode are both required; otherwise the bar
				// would take another track's duration.
				if (audioService.isPrepared()
						&& isCurrentEpisode) {
					seekBar.setMax(audioService.getDuration());
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTime(TimeFormatter.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second loop in positionUpdater.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					AudioItem episode = null;
					if (playlist != null) {
						episode = playlist.getItem(trackIndex);
					}

					// With no cache service or no item, only the bar is zeroed and the time text
					// is left as it was.
					if (cacheService != null && episode != null) {
						final int position = cacheService
								.getEntryInt(episode.uri);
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

				// A new listener replaces the previous one on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(
							SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags are handled, so programmatic setProgress calls from the
						// poll and the receivers do not seek or save.
						if (fromUser) {
							if (audioService != null) {
								boolean isCurrentEpisode = false;
								if( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) )
								{
									if( audioService.trackIndex == trackIndex )
									{
										isCurrentEpisode = true;
									}
								}
								// The service seeks only for the shown episode, but the dragged
								// position is always saved for the shown file, so a later
								// playEpisode starts from there.
								if (isCurrentEpisode) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.formatTime(progress));
								if (cacheService != null) {
									cacheService
											.setEntryInt(
													getCurrentFile(),
													progress);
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

				// The pause button is shown only while the service plays the shown episode.
				setPlayPauseVisible(audioService != null
						&& audioService.isPlaying() && isCurrentEpisode);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points a click on the buttons container at the
	 * matching listener.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView
					.setOnClickListener(isPlaying ? pauseClickListener
							: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE
					: View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE
					: View.GONE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Returns the same title string that onCreate put in the toolbar.
		return getString(R.string.Podcast30472_activity_title);
	}

	/**
	 * Does nothing when getItem returns null for the index, so trackIndex keeps its previous
	 * value. Otherwise it fills the header and text fields, then refreshes status, duration, saved
	 * position, menus and controls in that order.
	 */
	private void showEpisode(int trackIndex2) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex2);
			if (item != null) {
				this.trackIndex = trackIndex2;
				String title = item.title;
				String description = item.description;

				String dateString;
				if( item.date != null && item.date.length() > 0 )
				{
					Date date = DateParser.parse( item.date );
					Date nowDate = new Date();

					if (date != null) {
						// Relative time to now at minute resolution, with months and relative
						// words abbreviated. A date that cannot be parsed is shown as the raw
						// string.
						dateString = DateUtils.getRelativeTimeSpanString(
								date.getTime(), nowDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH
										| DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateString = item.date;
					}
				}
				else
				{
					dateString = "";
				}
				boolean showDate = dateString != null
						&& dateString.length() > 0;

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shown 1-based. For example, index 0 in a playlist of 5 gives the x_of_y
					// string for 1 and 5.
					String text = getString(R.string.x_of_y, this.trackIndex + 1,
							playlist.size());
					if (trackText != null) {
						trackText.setText(text);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (showDate) {
					if (dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description falls back to the no_description text. An empty string is
					// shown as it is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionText.setText(description);
				}

				String artist = item.artist != null ? item.artist : "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// The heading, separator and text of the artist row are shown or hidden together.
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

				refreshStatus(item.uri);
				// The download bar stays visible only if this file is downloading. Its progress
				// then comes from FileDownloaderReceiver.
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// item.duration is formatted as seconds and multiplied by 1000, so the bar works
				// in milliseconds. For example, 90 gives a max of 90000.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Runs after setMax, because SeekBar clamps the progress to the current max and an
				// older, shorter max would cut off the restored position.
				restoreProgress(item.uri);

				updateGoToItem();
				updateMenuItems();
				updateControls();

				getActivityTitleForAnalytics();
				
				String analyticsLabel = "Podcast (" + AppInfo.getAppName( this, themeId ) + ")";
			}
		}
	}

	/**
	 * Visible when the service is on this playlist and the shown track is not the playlist's
	 * current index. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGoToItem() {
		if (goToCurrentItem != null) {
			boolean visible = goToCurrentItem.isVisible();
			boolean goVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() ? !isCurrentTrack() : false;
			if (visible != goVisible) {
				goToCurrentItem.setVisible(goVisible);
				supportInvalidateOptionsMenu();
			}
		}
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
	 * Resets the bar and the time text to zero without touching the saved position in the cache.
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
	 * True when the service holds this playlist, whatever track or playback state it has.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}

	/**
	 * Also requires the service's track index to equal the shown one. Playback state is not
	 * checked, so a stopped service on this track still counts.
	 */
	private boolean isCurrentPlaying() {
		boolean isCurrent = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ? audioService.trackIndex == trackIndex : false;
		return isCurrent;
	}

	/**
	 * Compares against the playlist's current index, which follows the service only after
	 * onServiceConnected adopts the service's playlist.
	 */
	private boolean isCurrentTrack() {
		return playlist != null ? playlist.getCurrentIndex() == trackIndex : false;
	}

	/**
	 * False while the cache service is unbound. Both states count as an active download.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getEntryState(fileName);
			if (state == CacheItem.CacheState.QUEUED
					|| state == CacheItem.CacheState.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts only DOWNLOADING, so a queued file gives false.
	 */
	private boolean isDownloading(String fileName) {
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getEntryState(fileName);
			if (state == CacheItem.CacheState.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The URI of the shown item, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFile() {
		String file = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				file = item.uri;
			}
		}
		return file;
	}

	/**
	 * Allowed unless the file is queued, downloading, downloaded or playing. Always false while
	 * the cache service is unbound.
	 */
	private boolean canDownload(String fileName) {
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getEntryState(fileName);
			if (state != CacheItem.CacheState.QUEUED
					&& state != CacheItem.CacheState.DOWNLOADING
					&& state != CacheItem.CacheState.DOWNLOADED
					&& state != CacheItem.CacheState.PLAYING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * NONE stands in for "unknown" while unbound, which resolveState also treats as no cache
	 * state.
	 */
	private CacheItem.CacheState getCacheState(String fileName) {
		if (cacheService != null) {
			return cacheService.getEntryState(fileName);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Leaves the status text untouched while the cache service is unbound.
	 */
	private void refreshStatus(String fileName) {
		if (cacheService != null) {
			setStatus(cacheService.getEntryState(fileName));
		}
	}

	/**
	 * Sets free text such as progress, buffering or errors, unlike setStatus, which shows a state
	 * label.
	 */
	private void setStatusText(String text) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	/**
	 * Shows the saved position for the file, or 0:00 when there is none. Does nothing while the
	 * cache service is unbound.
	 */
	private void restoreProgress(String fileName) {
		if (cacheService != null) {
			int progress = cacheService.getEntryInt(fileName);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	private void playEpisode(PlayerType playerType) {
		// The index must be valid for the playlist. The playlist is handed to the service first,
		// so the TRACK_INDEX in the PLAY intent refers to this playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayFromCache(true);
			}

			AudioItem episode = playlist.getItem(trackIndex);
			if (episode != null) {
				int seekPosition = 0;
				String fileName = "";
				// Assets and live streams are played directly without checking the cache.
				// Downloadable items that are not expandable go through the cache checks below.
				// Any other item does nothing.
				if (episode.isAsset() || episode.type.isLiveStream()) {
					Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE",
							2);
					// The seek bar position becomes the start position, and it is saved in the
					// cache as well so the stored position matches what is played.
					seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO",
							seekPosition);
					if (cacheService != null) {
						cacheService.setEntryInt(episode.uri,
								seekPosition);
					}
					// The label is set before the service reports back, so feedback appears right
					// away; later broadcasts correct it.
					setStatus(CacheItem.CacheState.PLAYING);

					startAudioService(intent);
				} else if (!episode.type.isExpandable() && episode.isDownloadable()) {
					if (cacheService != null) {
						boolean fileAvailable = cacheService.isCached(episode.uri);
						if (fileAvailable) {
							Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE",
									2);
							seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO",
									seekPosition);
							cacheService.setEntryInt(episode.uri,
									seekPosition);

							// A cached file is labelled PLAYING unless the service is already
							// streaming this very file.
							CacheItem.CacheState streaming = CacheItem.CacheState.PLAYING;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								streaming = CacheItem.CacheState.STREAMING;
							}
							setStatus(streaming);

							startAudioService(intent);
						} else if (playerType == PlayerType.STREAM) {
							Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE",
									2);
							seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO",
									seekPosition);
							cacheService.setEntryInt(episode.uri,
									seekPosition);

							CacheItem.CacheState streaming = CacheItem.CacheState.STREAMING;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocal()) {
								streaming = CacheItem.CacheState.PLAYING;
							}
							setStatus(streaming);

							startAudioService(intent);
						} else if (canDownload(episode.uri)) {
							fileName = episode.uri;
							if (fileName != null && fileName.length() > 0) {
								boolean available = StorageUtils.isExternalStorageAvailable();
								if (available) {
									cacheService.setEntryInt(episode.uri,
											getSeekPosition());
									boolean downloading = cacheService
											.downloadFile(fileName, true);
									if (!downloading) {
										Toast toast = Toast
												.makeText(
														this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG);
										toast.show();
									}
								} else {
									Toast toast = Toast
											.makeText(
													this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
					} else {
						// Downloadable items cannot be played without the cache service, so the
						// user gets an error instead.
						Toast toast = Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		int progress = 0;
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}

	/**
	 * Null or empty names never match, which keeps broadcasts without a file from updating this
	 * screen.
	 */
	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 ? fileName.equals(getCurrentFile()) : false;
	}

	/**
	 * Returns silently when the service is not on this playlist. The PAUSED state is stored in the
	 * cache before the PAUSE intent is sent, so the status the receivers read already shows the
	 * pause.
	 */
	private void pausePlayback() {
		boolean isCurrentEpisode = false;
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) {
			if (audioService.trackIndex == trackIndex) {
				isCurrentEpisode = true;
			}
		} else {
			return;
		}
		if (isCurrentEpisode) {
			if (cacheService != null) {
				cacheService.setEntryState(getCurrentFile(),
						CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Needs currentTimeView to be looked up already, and makes it visible at the start so a blink
	 * does not begin from a hidden view.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its label.
	 */
	private void setStatus(CacheItem.CacheState state) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (state == CacheState.STOPPED
					|| state == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The service is started before it is bound, so playback keeps running after this activity
	 * unbinds. When already bound, only the bar is refreshed.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent activity class names from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Stops the blinker so its runnable no longer touches views of the destroyed activity.
		stopStatusBlink();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replacing the stored intent makes later getIntent calls in onStart see the new track
			// index.
			setIntent(intent);

			Playlist loaded = Podcast30472_PlaylistManager
					.getLoadedPlaylist();
			// The current playlist is kept when the manager has none loaded.
			if (loaded != null) {
				playlist = loaded;
			}

			int item = intent.getIntExtra("TRACK_INDEX", -1);
			if (item != -1) {
				showEpisode(item);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before cacheService is set to null below, so the bound instance is passed along.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinds when a bind was only requested as well, then clears both flags so onStart binds
		// again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The views are set to null so they are looked up again after the next start.
		statusView = null;
		seekBar = null;
	}
	
	@Override
	protected void onToolbarSwatchReady(final int mainColor, int textColor)
	{
		// -1 means no swatch color. The backgrounds then stay unchanged, but the text color is
		// still applied.
		if( mainColor != -1 )
		{
			toolbarSwatchColor = mainColor;
			LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );
			if( musicControls != null )
			{
				musicControls.setBackgroundColor( toolbarSwatchColor );
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById( R.id.episode_header );
			if( episodeHeader != null )
			{
				episodeHeader.setBackgroundColor( toolbarSwatchColor );
			}
		}

		applyColors(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	// Stores the given color, or the toolbar theme's color for -1, and returns the stored color
	private int getActiveTextColor( int sourceColor )
	{
		// -1 asks for the foreground color that fits the toolbar theme's background. If the
		// toolbar_theme attribute does not resolve, the previous textColor is kept.
		if(sourceColor == -1)
		{
			int darkTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if( darkTheme != 0 )
			{
				textColor = ThemeUtils.getForegroundColor( ThemeUtils.getThemeBackgroundColor( this, darkTheme ) );
			}
		}
		else
		{
			textColor = sourceColor;
		}
		
		return textColor;
	}

	/**
	 * Tints the play and pause icons with SRC_IN and colors the time, status, track and date
	 * texts. Views missing from the layout are skipped.
	 */
	private void applyColors(int color) {
		color = getActiveTextColor( color );
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(color);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(color);
		}
		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(color);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(color);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(color);
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Each branch reacts only to broadcasts for the shown file. Progress updates the status text
	 * and the download bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String playingFile = getCurrentFile();
					if (fromUri.equals(playingFile)) {
						long debug1Data = intent.getLongExtra(
								"com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0);
						long debug2Data = intent.getLongExtra(
								"com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows "x of y" and the bar is updated
						// after both byte counts pass through toProgressValue. The bar hides once
						// progress reaches the max. With an unknown total, only the received count
						// is shown.
						if (debug2Data > 0) {
							String message = TimeFormatter.formatProgress( context, debug1Data, debug2Data,
									context.getString(R.string.downloading_x_of_y_bytesize) );
							setStatusText( message );

							int progress = TimeFormatter
									.toProgressValue(debug1Data);
							int max = TimeFormatter
									.toProgressValue(debug2Data);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress
										.setVisibility(progress < max ? View.VISIBLE
												: View.GONE);
							}
						} else {
							String message = TimeFormatter.formatProgress( context, debug1Data,
									context.getString(R.string.downloading_x_bytesize) );
							setStatusText(message);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String playingFile = getCurrentFile();
					if (fromUri.equals(playingFile)) {
						setStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String playingFile = getCurrentFile();
					if (fromUri.equals(playingFile)) {
						String message = intent.getStringExtra(
								"com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
						// An error message from the downloader is shown inside the error_message
						// string. Without one, the generic ERROR label is used.
						if (message != null && message.length() > 0) {
							setStatusText(context.getString(
									R.string.error_message, message));
						} else {
							setStatus(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	// Receives playback updates from the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
				// The player type defaults to 0 when the extra is missing, so such broadcasts are
				// treated as coming from another player.
				int source = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra( "com.mivorio.dev341420.app415676.extra.CURRENT_ITEM" );
				// Only updates for this player type and the shown episode are applied
				if (source != 2
						|| playlist == null
						|| item == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !item.isSameAs(playlist.getCurrentItem())) {
					// The shown episode is not the one the service reports, so it is shown as
					// idle.
					resetProgress();
					setPlayPauseVisible(false);
					startStatusBlink();
					return;
				}
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(state);
				final boolean playing = playbackState == AudioService.PlaybackState.Playing;
				setPlayPauseVisible(playing);
				// These branches apply the same state-to-view mapping as updateControls.
				if (playbackState == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					startStatusBlink();
					setStatus(resolveState(getCurrentFile(), CacheState.PLAYING));
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					stopStatusBlink();
					setStatus(CacheState.PAUSED);
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetProgress();
					startStatusBlink();
					setStatus(resolveState(getCurrentFile(), CacheState.STOPPED));
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					startStatusBlink();
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							if (currentItem.isDownloadable()
									&& (cacheService == null || !cacheService
											.isCached(currentItem.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				// Only Playing can change which track is current, so the go-to item is checked
				// just then.
				if (playing)
					updateGoToItem();
			} else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Positions for other files are ignored. A matching position moves the bar and is
				// saved in the cache, so the episode resumes there later.
				String file = intent.getStringExtra( "com.mivorio.dev341420.app415676.extra.FILE" );
				if( isCurrentFile( file ) )
				{
					int position = intent.getIntExtra( "com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					
					if (cacheService != null) {
						cacheService.setEntryInt( file, position);
					}
				}
				return;
			} else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track when it plays this playlist and moved away
				// from the shown index.
				int index = intent.getIntExtra( "com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlayingPlaylist()) {
					showEpisode(index);
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (audioService != null) {
					setStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	// Receives status updates from the AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the two cache files this activity selects and merges trigger a menu refresh.
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
				String loaded = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				if (loaded != null) {
					if (loaded.equals("audio_cache.dat")
							|| loaded.equals("Podcast30472_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String playingFile = getCurrentFile();
					if (fromUri.equals(playingFile)) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED"
					.equals(action) || "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String playingFile = getCurrentFile();
					if (fromUri.equals(playingFile)) {
						hideDownloadProgress();
						updateMenuItems();
						setStatus(CacheItem.CacheState.DOWNLOADED);
						if (cacheService != null && playlist != null) {
							// -1 marks that no audio service is bound or it is on another
							// episode. In that case only the DOWNLOADED state is stored, not a
							// position.
							int currentPosition = -1;
							// isCurrentPlaying already requires a non-null service. The extra null
							// check keeps the call guarded on its own.
							if (audioService != null && isCurrentPlaying()) {
								currentPosition = audioService.getCurrentPosition();
							}
							if (currentPosition != -1) {
								cacheService.setEntryIntState(fromUri,
										currentPosition, CacheItem.CacheState
												.DOWNLOADED);
							} else {
								cacheService.setEntryState(fromUri, CacheItem.CacheState
										.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String playingFile = getCurrentFile();
					if (fromUri.equals(playingFile)) {
						setStatusText(context
								.getString(R.string.status_deleted));
						// The deleted text stays for 4500 ms. A playing or paused service then
						// decides the status, and otherwise the cache state for the file does.
						if (handler != null) {
							// Restore the regular status after the "deleted" text was shown
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatus(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatus(CacheState.PAUSED);
										} else if (cacheService != null) {
											setStatus(cacheService
													.getEntryState(getCurrentFile()));
										}
									} else if (cacheService != null) {
										setStatus(cacheService
												.getEntryState(getCurrentFile()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast toast = Toast
								.makeText(
										Podcast30472_Episode.this,
										context.getString(R.string.downloaded_file_deleted),
										Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String playingFile = getCurrentFile();
					if (fromUri.equals(playingFile)) {
						setStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String playingFile = getCurrentFile();
					if (fromUri.equals(playingFile)) {
						String message = intent.getStringExtra(
								"com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusText(context.getString(
									R.string.error_message, message));
						} else {
							setStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// This broadcast carries the file in the FILE extra rather than FROM_URI. The
				// status must be a CacheState constant name for valueOf.
				String file = intent.getStringExtra( "com.mivorio.dev341420.app415676.extra.FILE" );
				if (file != null && file.length() > 0) {
					String playingFile = getCurrentFile();
					if (file.equals(playingFile)) {
						final String status = intent
								.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
						if (status != null) {
							final CacheState state = CacheItem.CacheState.valueOf( status );
							setStatus(state);
							updateMenuItems();
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Does nothing while unbound. When the service is on another episode, play is shown and the
	 * time blinks.
	 */
	private void updateControls() {
		if (audioService != null) {
			// Another episode is active, so the controls show the idle look.
			if (!isCurrentPlaying()) {
				setPlayPauseVisible(false);
				startStatusBlink();
				return;
			}
			setPlayPauseVisible(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startStatusBlink();
				setStatus(resolveState( getCurrentFile(), CacheState.PLAYING ) );
			} else if (state == AudioService.PlaybackState.Paused) {
				stopStatusBlink();
				setStatus( CacheState.PAUSED );
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startStatusBlink();
				setStatus(resolveState( getCurrentFile(), CacheState.STOPPED ) );
			} else if (state == AudioService.PlaybackState.Preparing) {
				startStatusBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist
							.getItem(trackIndex);
					if (currentItem != null) {
						if (currentItem.isDownloadable()
								&& (cacheService == null || !cacheService
										.isCached(currentItem.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Each item changes only when its visibility differs, and the menu is invalidated once if any
	 * item changed. This matters because progress broadcasts call this method repeatedly.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (cacheService != null && playlist != null) {
			String localFileName = getCurrentFile();
			AudioItem localFileItem = playlist
					.getItem(trackIndex);
			boolean isLocalFile = localFileItem != null
					&& localFileItem.isDownloadable()
					&& !cacheService.isCached(localFileName);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean downloadVisible = isLocalFile
						&& canDownload(getCurrentFile());
				if (visible != downloadVisible) {
					downloadItem.setVisible(downloadVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Only the DOWNLOADING state counts here; onPrepareOptionsMenu also counts QUEUED.
				boolean cancelVisible = isLocalFile
						&& isDownloading(getCurrentFile());
				if (visible != cancelVisible) {
					cancelDownloadItem.setVisible(cancelVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean deleteVisible = localFileItem != null && localFileItem.isDownloadable()
						&& cacheService
								.isCached(getCurrentFile());
				if (visible != deleteVisible) {
					deleteItem.setVisible(deleteVisible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				boolean deleteVisible = false;
				deleteItem.setVisible(deleteVisible);
				changed = true;
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	// Prefers the cache's state for the file over the requested one
	private CacheState resolveState(String fileName, CacheState requestedState) {
		// For example, a file the cache marks DOWNLOADED shows DOWNLOADED even when PLAYING was
		// requested. NONE, or no bound service, gives the requested state.
		CacheItem.CacheState debug1;
		if (cacheService != null) {
			debug1 = cacheService
					.getEntryState(fileName);
		} else {
			debug1 = CacheItem.CacheState.NONE;
		}

		CacheState state;
		if (debug1 != CacheState.NONE) {
			state = debug1;
		} else {
			state = requestedState;
		}
		
		return state;
	}
}
