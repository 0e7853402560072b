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
 * Detail screen for one episode of a playlist. It binds AudioService and AudioCacheService in
 * onStart and unbinds them in onStop. Its three local receivers are registered and unregistered on
 * the same schedule, so service fields and receivers are only set between onStart and onStop.
 */
public class Podcast30464_Episode extends MivorioActivity
{
	/**
	 * Static, so it applies to every instance. It gates the download entries in the context menu
	 * and in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true; // Allow download of individual files?

	private LocalBroadcastManager localBroadcastManager;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private int swatchColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private AudioService audioService;
	private boolean audioServiceBound;
	private boolean audioServiceBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private BlinkTimer blinker;
	private boolean blinkVisible;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * -1 means no episode is shown yet. Only showEpisode changes it, and only for an index the
	 * playlist resolves to an item. It is saved under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private boolean shareVisible = true;
	private Playlist playlist;
	/**
	 * Placeholder until onStart replaces it with the default play mode from PodcastPreferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Created with the activity, so delayed status resets run on the thread that created it.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate resolves it through AppInfo. It is resolved only once per instance.
	 */
	int listType = -1;
	/**
	 * Kept as is when applyToolbarColor gets -1 and no toolbar theme attribute is set.
	 */
	private int themeColor = -536870913;
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/*
	 * Return the seekBar field.
	 * This will make sure that seekBar is initialized
	 */
	private SeekBar getSeekBar()
	{
		// Looked up lazily because onStop clears the field and the view must be found again after
		// a restart.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/*
	 * Resolve cache state for given file
	 */
	private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState defaultValue) {
		// NONE counts as "no cache information", and so does an unbound cache service. Example:
		// DOWNLOADED is returned unchanged, while NONE with default PLAYING gives PLAYING.
		CacheItem.CacheState cacheState = (audioCacheService != null) ? this.audioCacheService.getEntryState(fromUri) : CacheItem.CacheState.NONE;
		return (cacheState != CacheItem.CacheState.NONE) ? cacheState : defaultValue;
	}

	/**
	 * Apply toolbar item color
	 */
	private void applyToolbarColor(int iconColor)
	{
		// -1 means "take the color from the toolbar theme". If no theme is set, themeColor stays
		// unchanged and the local iconColor is not used.
		if (iconColor == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				// Get color from theme
				iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, theme));
				themeColor = iconColor;
			}
		}
		else
		{
			themeColor = iconColor;
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) currentView.setTextColor(themeColor);

		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) statusView.setTextColor(themeColor);

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) totalView.setTextColor(themeColor);

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackView != null) trackView.setTextColor(themeColor);

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null) dateView.setTextColor(themeColor);
	}

	/**
	 * Starts the service before binding it, so the service keeps running after this activity
	 * unbinds in onStop.
	 */
	private void startAudioService(Intent playbackIntent)
	{
		// Start the AudioService
		startService(playbackIntent);

		// Bind to AudioService (will call bindSeekBar)
		if (!this.audioServiceBound)
		{
			this.audioServiceBindRequested = true;
			bindService(playbackIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			this.bindSeekBar();
		}
	}

	/**
	 * Context menus can offer the same id from several branches. The id lookup keeps each entry
	 * single.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
	{
		// Make sure the item is only added once
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, stringId);
		}
	}

	/*
	 * Implementation of abstract method
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30464_activity_title);
	}

	/*
	 * Implementation of abstract method
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/*
	 * Implementation of abstract method
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/*
	 * Implementation of abstract method
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/*
	 * Implementation of abstract method
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/*
	 * Implementation of abstract method
	 */
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	/*
	 * Implementation of abstract method
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/*
	 * Handle back button
	 */
	@Override
	public void onBackPressed()
	{
		// Finish the activity
		finish();

		// Exit via superclass
		super.onBackPressed();
	}

	/**
	 * Called when user selects item from the context menu for a button
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent myIntent;
		boolean startedActivity = false;
		// The ids 11 to 19 are the ones added in onCreateContextMenu. Any other id goes to the
		// superclass.
		switch (item.getItemId())
		{
			case 11: // Download and play
			{
				// Without a playlist or a resolvable track, the item is still reported as handled
				// but nothing happens.
				if (playlist == null) return true;
				final AudioItem track = playlist.getItem(trackIndex);
				if (track == null) return true;
				PendingIntent pendingIntent = Podcast30464.createPlayIntent(this, playlist, trackIndex, track.title, IdGenerator.next());

				// If the cache service is bound, it is called directly. Otherwise an intent is
				// sent through startService, which also starts the service. The extra keys must
				// match the keys the service reads.
				if (this.audioCacheService != null)
				{
					// Download, then auto-play file
					this.audioCacheService.startDownload(this.getCurrentFile(), false, true, pendingIntent);
				}
				else
				{
					// Tell the audio cache service to download, then auto-play file
					myIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					myIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", this.getCurrentFile());
					myIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
					myIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(myIntent);
				}
				startedActivity = true;
				break;
			}
			case 12: // Download
			{
				if (this.audioCacheService != null)
				{
					// Use AudioCacheService to perform the download
					// Don't autoplay the file after downloading
					this.audioCacheService.downloadFile(this.getCurrentFile(), false);
				}
				else
				{
					// Set up AudioCacheService intent
					myIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					myIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", this.getCurrentFile());
					myIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);

					// Tell the audio cache service to download file
					startService(myIntent);
				}
				break;
			}
			case 13: // Cancel download
			{
				if (this.audioCacheService != null) this.audioCacheService.cancelDownload(this.getCurrentFile());
				break;
			}
			case 14: // Stream
			{
				playEpisode(PlayerType.STREAM);
				startedActivity = true;
				break;
			}
			case 15: // Play episode
			{
				playEpisode(playbackMode);
				startedActivity = true;
				break;
			}
			case 16: // Pause
			{
				// Pause is a no-op unless the displayed track is the one loaded in the audio
				// service.
				if (isPlayingThisTrack()) pauseCurrent();
				break;
			}
			case 17: // Stop
			{
				// Stops playback when the displayed playlist is the one in the service, even if a
				// different track of it is playing.
				if (this.isPlaylistActive())
				{
					// Tell AudioService to stop playback
					myIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(myIntent);
				}
				break;
			}
			case 18: // Rewind
			{
				// isPlaylistActive guarantees audioService is non-null for the seek below.
				if (this.isPlaylistActive())
				{
					// Go to beginning of file
					this.audioService.seekTo(0);

					// Store position in the audio cache
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) this.audioCacheService.setEntryInt(audioItem.uri, 0);
					}

					if (this.getSeekBar() != null)
					{
						// Update seekbar progress and text
						// label if the playlist is the one being played
						if (this.isPlayingThisTrack())
						{
							this.seekBar.setProgress(0);
							this.setCurrentTime("0:00");
						}
					}
				}
				break;
			}
			case 19: // Remove from cache
			{
				if (this.audioCacheService != null)
				{
					// Remove file from the audio cache
					this.audioCacheService.deleteCachedFile(this.getCurrentFile());
				}
				else
				{
					// Set up AudioCacheService intent
					myIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					myIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", this.getCurrentFile());

					// Tell the audio cache service to delete the file
					startService(myIntent);
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item); // use default method instead of running code below
			}
		}

		// Update title for analytics
		if (startedActivity) getActivityTitleForAnalytics();

		return true; // item has been handled
	}

	/*
	 * Implementation of Activity method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		this.setToolbarTitle(R.string.Podcast30464_activity_title);

		// Inflate the music control view
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The layout may lack the stub. NO_ID lets the inflated view keep the id from its own
		// layout.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		// Finish initialization of play button
		if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this.playClickListener);
			this.registerForContextMenu(this.playButton);
		}

		// Finish initialization of pause button
		if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		// Register buttons panel for context menu
		if (this.buttonsView == null) this.buttonsView = findViewById(R.id.buttons);
		if (this.buttonsView != null) this.registerForContextMenu(this.buttonsView);

		if (listType == -1)
		{
			listType = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30464");
		}

		if (savedInstanceState != null)
		{
			// onSaveInstanceState always writes "Track", so the restored value is -1 or a shown
			// index.
			trackIndex = savedInstanceState.getInt("Track");

			// Show current episode
			if (this.playlist != null && trackIndex != -1)
			{
				this.showEpisode(trackIndex);
			}
		}

		// Select track and display it
		if (this.playlist != null && trackIndex == -1)
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				int track = intent.getIntExtra("TRACK_INDEX", -1);

				// Select playlist
				playlist = Podcast30464_PlaylistManager.getCurrentPlaylist();

				// Show contents
				showEpisode(track);
			}
		}

		// Pass the ContentLayout view to AdManager so it can be removed
		// if ads should not be shown
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set audio volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set default toolbar icon color
		applyToolbarColor(-1);
	}

	/**
	 * Called when a view enters the context menu; adds the items
	 * for the play and pause buttons.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the header is set unless both the cache service and a playlist are available.
		if (menu == null) return;

		// Set menu title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (this.audioCacheService != null && this.playlist != null)
		{
			// Check for availability of download/stream options
			final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			// Remote and not yet cached selects the download/stream branch. Otherwise only the
			// play, pause and stop entries are considered.
			boolean canDownload = (audioItem != null && audioItem.isRemote() &&
					!audioCacheService.isCached(this.getCurrentFile()));
			if (canDownload)
			{
				// Should an option to download the track be added?
				if (Podcast30464_Episode.downloadEnabled && this.canDownload(this.getCurrentFile()))
				{
					Podcast30464_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					Podcast30464_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				// Should an option to cancel a pending download be added?
				if (isQueuedOrDownloading(this.getCurrentFile()))
				{
					Podcast30464_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Should an option to stream the online resource be added?
				String fromUri = this.getCurrentFile();
				CacheItem.CacheState state;
				// Streaming is offered only while the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean streamable = (audioCacheService != null &&
						(state = audioCacheService.getEntryState(fromUri)) != CacheItem.CacheState.STREAMING &&
						state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED &&
						state != CacheItem.CacheState.PLAYING &&
						state != CacheItem.CacheState.PAUSED);
				if (streamable)
				{
					Podcast30464_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// Can the file be paused?
				if (this.isPlayingThisTrack() && this.audioService.isPlaying())
				{
					Podcast30464_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Can the file be stopped?
				if (this.isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused()))
				{
					Podcast30464_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (this.audioService == null)
			{
				// Can the file be played?
				if (!isPlayingThisTrack() || !this.audioService.isPlaying())
				{
					Podcast30464_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				// Can the file be played?
				if (!isPlayingThisTrack() || !this.audioService.isPlaying())
				{
					Podcast30464_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Can the file be paused?
				if (this.isPlayingThisTrack() && this.audioService.isPlaying())
				{
					Podcast30464_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Can the file be stopped?
				if (this.isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused()))
				{
					Podcast30464_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Can the file be rewound?
			if (this.seekBar != null && this.seekBar.getProgress() > 0)
			{
				Podcast30464_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Can the file be removed?
			if (this.audioCacheService.isCached(this.getCurrentFile()))
			{
				Podcast30464_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/*
	 * Implementation of abstract method
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so updateMenuItems and updateGotoTrackItem can toggle visibility later. They stay
		// null until the options menu is created.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		deleteItem = menu.findItem(R.id.delete);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);

		// Hide/show share item
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Always show the share item in the toolbar
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove share item
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Called after a delay to give other code a chance to become ready
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Pass the AdLayout view to AdManager so it can be removed
		// if ads should not be shown
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/*
	 * Implementation of Activity method
	 */
	@Override
	public void onDestroy()
	{
		if (blinker != null) blinker.stop();
		super.onDestroy();
	}

	/*
	 * Implementation of Activity method
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		// A new intent can replace the playlist only when the manager has one. A missing
		// TRACK_INDEX (-1) keeps the current episode.
		if (intent != null)
		{
			// Save new intent in activity
			this.setIntent(intent);

			// Get playlist from PlaylistManager
			Playlist newPlaylist = Podcast30464_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				this.playlist = newPlaylist;
			}

			// Get track from intent
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				this.showEpisode(trackIndex);
			}
		}
	}

	/**
	 * Called when user selects item from one of the option menus
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent myIntent;
		switch (item.getItemId())
		{
			case R.id.cancel_download:
			{
				if (this.audioCacheService != null)
				{
					// Cancel download immediately
					this.audioCacheService.cancelDownload(this.getCurrentFile());
				}
				return true;
			}
			case R.id.delete:
			{
				if (this.audioCacheService != null)
				{
					// Delete file immediately
					this.audioCacheService.deleteCachedFile(this.getCurrentFile());
				}
				else
				{
					// Tell service to delete the file
					myIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					myIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", this.getCurrentFile());
					startService(myIntent);
				}
				return true;
			}
			case R.id.download:
			{
				if (this.audioCacheService != null)
				{
					// Use AudioCacheService to perform the download
					// Don't autoplay the file after downloading
					this.audioCacheService.downloadFile(this.getCurrentFile(), false);
				}
				else
				{
					// Set up AudioCacheService intent
					myIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					myIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", this.getCurrentFile());
					myIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);

					// Tell the audio cache service to download file
					startService(myIntent);
				}
				return true;
			}
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// -1 means the playlist has no current track.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						showEpisode(currentTrack);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.preferences:
			{
				// Show preferences
				myIntent = new Intent(this, PodcastPreferences.class);
				startActivity(myIntent);
				return true;
			}
			case R.id.rewind:
			{
				if (this.isPlaylistActive())
				{
					// Go to beginning of file
					this.audioService.seekTo(0);

					// Store position in the audio cache
					if (this.audioCacheService != null && this.playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							this.audioCacheService.setEntryInt(audioItem.uri, 0);
					}

					if (this.getSeekBar() != null)
					{
						// Update seekbar progress and text
						// label if the playlist is the one being played
						if (this.isPlayingThisTrack())
						{
							this.seekBar.setProgress(0);
							this.setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case R.id.share:
			{
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The activity title is used only when there is no playlist.
				String text = getTitle().toString();
				if (this.playlist != null)
				{
					// With a playlist but no item at trackIndex, the shared text ends up empty
					// rather than the activity title.
					String shareText = "";
					final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						// Builds "title (artist, album, ...)" followed by a space and the item
						// URI. Example: title "Ep 1", artist "A", album "B" and no date give "Ep 1
						// (A, B)" plus the URI.
						if (hasArtist || hasAlbum || hasDate)
						{
							// Track info is available, add it to the title
							title = title + " (";
							if (hasArtist)
							{
								// Add the artist
								title += artist;

								// Add the album
								if (hasAlbum) title += ", " + album;

								// Add the date
								if (hasDate)
								{
									Date shareDate = DateParser.parse(date);
									if (shareDate != null) title += ", " + DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else
							{
								// Add the album, if set
								if (hasAlbum)
								{
									// Add the album
									title += album;

									// Add the date
									if (hasDate)
									{
										Date shareDate = DateParser.parse(date);
										if (shareDate != null) title += ", " + DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}

							// Add the date, if set and neither artist nor album came before it
							if (hasDate && !hasArtist && !hasAlbum)
							{
								Date shareDate = DateParser.parse(date);
								if (shareDate != null) title += DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}

							// Close the title string
							title += ")";
						}

						// Construct a text string containing title and URL
						shareText = title + " " + audioItem.uri;
					}
					text = shareText;
				}
				String status = getString(R.string.listening_to, text);
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
				startActivity(shareIntent);
				return true;
			}
			case R.id.stop:
			{
				if (this.isPlaylistActive())
				{
					// Tell AudioService to stop playback
					myIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(myIntent);
				}
				return true;
			}
			default:
			{
				break;
			}
		}

		// Let the superclass take care of the menu option
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Implementation of Activity method
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/*
	 * Implementation of abstract method
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Hide/show "Go to current track"
		if (this.goToTrackItem != null)
		{
			// Make "Go to current track" visible
			// if the playlist is loaded and the
			// current track differs from the
			// displayed track

			if (this.playlist != null && this.audioService != null)
			{
				// Shown only when the displayed playlist is the service's, it has a current track,
				// and that track is not the displayed one.
				boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int playlistTrackIndex = this.playlist.getCurrentIndex();
				this.goToTrackItem.setVisible(isCurrentPlaylist && (playlistTrackIndex != -1) && (playlistTrackIndex != this.trackIndex));
			}
			else
			{
				this.goToTrackItem.setVisible(false);
			}
		}

		// Hide/show download/delete items as appropriate
		if (downloadEnabled && this.audioCacheService != null && this.playlist != null)
		{
			// Check for availability of download/stream options
			String fromUri = getCurrentFile();
			final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			boolean canDownload = (audioItem != null && audioItem.isRemote() &&
					!audioCacheService.isCached(fromUri));
			if (downloadItem != null)
				downloadItem.setVisible(canDownload && this.canDownload(fromUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && this.isQueuedOrDownloading(fromUri));
			if (this.deleteItem != null)
				deleteItem.setVisible(audioCacheService.isCached(this.getCurrentFile()));
		}
		else
		{
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Implementation of Activity method
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * Implementation of Activity method
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/*
	 * Save instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the
		// process is killed and restarted.

		// Always call the superclass so it can save current view state
		super.onSaveInstanceState(outState);

		// Save current track
		outState.putInt("Track", trackIndex);
	}

	/*
	 * Implementation of MivorioActivity method, overrides behaviour for Activity method
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Make sure the currently loaded data is up-to-date
		if (playlist == null)
		{
			playlist = Podcast30464_PlaylistManager.getCurrentPlaylist();
		}

		// Show track info
		int track;
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				track = trackIndex;
				this.showEpisode(track);
			}
			else
			{
				final Intent startIntent = getIntent();
				if (startIntent != null)
				{
					track = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
					{
						this.showEpisode(track);
					}
				}
			}
		}

		// Use default player for actions from the context menu
		this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind the audio service
		if (!this.audioServiceBound && !this.audioServiceBindRequested)
		{
			this.audioServiceBindRequested = true;
			final Intent playbackIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the same value the STATE_CHANGED handler and onServiceConnected
			// check against.
			playbackIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			bindService(playbackIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start CacheService and bind CacheServiceConnection to
		// AudioCacheService (connection will load and merge the
		// cache file for the current activity).
		if (!this.cacheBound && !this.cacheBindRequested)
		{
			this.cacheBindRequested = true;
			final Intent cacheServiceIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, this.cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound)
		{
			if (this.audioCacheService != null)
			{
				// Set cache file
				this.audioCacheService.selectFile("audio_cache.dat");

				// Reload and merge cache file in case new tracks have been added
				this.audioCacheService.loadAndMerge("Podcast30464_cache.dat");
			}
		}

		// Register receiver for action broadcasts from audio service
		if (this.audioServiceReceiver == null)
		{
			IntentFilter engineFilter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
			engineFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			engineFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
			engineFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
			engineFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
			engineFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) localBroadcastManager.registerReceiver(this.audioServiceReceiver, engineFilter);
		}

		// Register receiver for action broadcasts from FileDownloader service
		if (this.fileDownloaderReceiver == null)
		{
			IntentFilter engineFilter = new IntentFilter("com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
			engineFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
			engineFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
			engineFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
			engineFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, engineFilter);
		}

		// Register receiver for action broadcasts from audio cache service
		if (audioCacheReceiver == null)
		{
			IntentFilter cacheReceiverFilter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			cacheReceiverFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			cacheReceiverFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			cacheReceiverFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING");
			cacheReceiverFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheReceiverFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
			cacheReceiverFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
			cacheReceiverFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
			cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) localBroadcastManager.registerReceiver(audioCacheReceiver, cacheReceiverFilter);
		}

		// Bind seek bar
		this.bindSeekBar();
	}

	/*
	 * Implementation of MivorioActivity method, overrides behaviour for Activity method
	 */
	@Override
	public void onStop()
	{
		// Call the superclass method first
		super.onStop();

		// Save the cache
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbind the audio service
		if (this.audioServiceBound || this.audioServiceBindRequested)
		{
			// onServiceDisconnected is not called for a deliberate unbind, so the fields are
			// cleared here.
			this.unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceBindRequested = false;
			this.audioService = null;
		}

		// Unbind the cache service
		if (this.cacheBound || this.cacheBindRequested)
		{
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}

		// Un-register the audio service receiver
		if (this.audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// Un-register the file downloader receiver
		if (this.fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		// Un-register audio cache receiver
		if (this.audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		// Clear view references
		this.statusText = null;
		this.seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconsColor)
	{
		// -1 means no swatch color, so the background colors stay as they are.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) controlsView.setBackgroundColor(this.swatchColor);
			LinearLayout episodeView = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeView != null) episodeView.setBackgroundColor(this.swatchColor);
		}

		// Set icon colors
		this.applyToolbarColor(iconsColor);
	}

	/*
	 * Implementation of abstract method
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Update the UI for broadcasts from the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		/**
		 * Handle action broadcasts from the AudioCacheService.
		 * NOTE: May be called when the activity is suspended
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action))
			{
				// Cache file loaded, update
				// the menu if it is one of the files used here
				String fileName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				// Only reacts to the two cache files this screen selects and merges.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30464_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Change in cached track status, update
				// the menu if the requested file is currently loaded
				final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				// Empty URIs never match. getCurrentFile returns "" when nothing is shown, so a
				// broadcast with an empty URI cannot touch this screen.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast30464_Episode.this.getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// File has been downloaded (or was already in cache), update
				// download progress if the requested file is currently loaded
				final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast30464_Episode.this.getCurrentFile()))
				{
					// Hide download progress bar
					Podcast30464_Episode.this.hideDownloadProgress();

					// Update menu
					updateMenuItems();

					// Set status and cache state
					Podcast30464_Episode.this.setStatusState(CacheItem.CacheState.DOWNLOADED);
					// Also stores the playback position when the audio service is on this track.
					Podcast30464_Episode.this.updateCacheEntry(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action))
			{
				// Displayed file has been deleted, update
				// UI if the requested file is loaded
				final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast30464_Episode.this.getCurrentFile()))
				{
					// Display a status message
					Podcast30464_Episode.this.setStatusText(context.getString(R.string.status_deleted));

					// Revert to regular status messages after a while
					if (Podcast30464_Episode.this.handler != null)
					{
						// Wait 4.5 seconds
						Podcast30464_Episode.this.handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										// Audio is playing
										Podcast30464_Episode.this.setStatusState(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										// Audio is paused
										Podcast30464_Episode.this.setStatusState(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										// Audio is stopped
										Podcast30464_Episode.this.setStatusState(audioCacheService.getEntryState(Podcast30464_Episode.this.getCurrentFile()));
									}
								}
								else if (audioCacheService != null)
								{
									// Audio is stopped
									Podcast30464_Episode.this.setStatusState(audioCacheService.getEntryState(Podcast30464_Episode.this.getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}

					// Display a message
					Toast.makeText(Podcast30464_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Download cancelled, update UI if the
				// requested file is currently loaded
				final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast30464_Episode.this.getCurrentFile()))
				{
					// Update status, and reset menu items
					Podcast30464_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action))
			{
				// Download failed, update UI if the
				// requested file is currently loaded
				final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast30464_Episode.this.getCurrentFile()))
				{
					// Update status, and reset menu items
					final String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// Display the error message
						Podcast30464_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						Podcast30464_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Status has changed, update status
				// if the requested file is currently loaded
				String file = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(Podcast30464_Episode.this.getCurrentFile()))
				{
					// Update status
					String statusName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
					if (statusName != null)
					{
						// valueOf throws if the extra is not exactly the name of a CacheState
						// constant.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
						Podcast30464_Episode.this.setStatusState(state);

						// Update menu
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Update the UI for broadcasts from the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}

		/**
		 * Handle action broadcasts from the AudioService.
		 * NOTE: May be called when the activity is suspended
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
				// Defaults to 0 when absent, so such broadcasts always take the reset branch.
				final int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
				final AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");
				// The seek bar and buttons follow the broadcast only if it is for player type 2,
				// the service's current item is the displayed track, and the item matches. Any
				// other state change resets this screen's controls.
				if (playerType == 2 &&
						playlist != null &&
						audioItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// Update seekbar and play/pause buttons
					// if the broadcast represents the track
					// that is being displayed
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));

					// Update "Go to current track"
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					// Reset seekbar and play/pause buttons
					// if the broadcast does not represent the
					// track that is being displayed
					resetSeekBar();
					updatePlayPauseButtons(false);
					Podcast30464_Episode.this.stopBlink();
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action))
			{
				// Get file name
				final String file = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");

				// Make sure the position is updated for the correct track
				if (Podcast30464_Episode.this.isCurrentFile(file))
				{
					// Update seek bar
					final int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					if (Podcast30464_Episode.this.getSeekBar() != null)
					{
						Podcast30464_Episode.this.seekBar.setProgress(position);
						Podcast30464_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
					}

					// Store position in the audio cache
					if (audioCacheService != null) audioCacheService.setEntryInt(file, position);
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not displayed here
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action))
			{
				// Show new track
				final int trackIndex = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);
				// Changes the shown episode only when the index differs and the service plays this
				// playlist, to avoid redrawing the same episode.
				if (trackIndex != Podcast30464_Episode.this.trackIndex && isPlaylistActive())
				{
					Podcast30464_Episode.this.showEpisode(trackIndex);
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// The error status is shown only while the audio service is bound.
					Podcast30464_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Show download progress while
	 * a file is being downloaded
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
			super();
		}

		/**
		 * Handle action broadcasts from the FileDownloaderService.
		 * NOTE: May be called when the activity is suspended
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Download is in progress, update progress bar
				// if the requested file is currently loaded
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast30464_Episode.this.getCurrentFile()))
				{
					// Update progress
					final long progress = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0);
					// A total of 0 or less means the size is unknown. Only a byte count is shown
					// then, and the progress bar is left as it is.
					if (total > 0)
					{
						// Display a status message
						Podcast30464_Episode.this.setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Update the progress bar
						Podcast30464_Episode.this.updateDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
					}
					else
					{
						// Display a status message
						Podcast30464_Episode.this.setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					// Reset menu items
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Download cancelled, update UI if the
				// requested file is currently loaded
				final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast30464_Episode.this.getCurrentFile()))
				{
					// Hide progress bar, update status, and reset menu items
					Podcast30464_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
					Podcast30464_Episode.this.hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Download failed, update UI if the
				// requested file is currently loaded
				final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast30464_Episode.this.getCurrentFile()))
				{
					// Hide progress bar, update status, and reset menu items
					final String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// Display the error message
						Podcast30464_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						Podcast30464_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
					}
					Podcast30464_Episode.this.hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Start playback on play click
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		private PlayClickListener()
		{
		}

		@Override
		public void onClick(View v)
		{
			// Start playback
			playEpisode(playbackMode);

			// Update title for analytics
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pause playback on pause click
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		private PauseClickListener()
		{
		}

		@Override
		public void onClick(View v)
		{
			// Pause playback
			Podcast30464_Episode.this.pauseCurrent();
		}
	}

	/*
	 *  Audio service connection
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		/*
		 * Implementation of method that receives service object
		 *
		 * @param className AudioService class name
		 * @param audioServiceBinder Binder of the AudioService
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder audioServiceBinder)
		{
			// Keep a reference to the AudioService
			audioService = (AudioService)((ServiceBinder)audioServiceBinder).serviceRef.get();
			if (audioService == null) return;

			// Store in audioServiceBound for later use
			audioServiceBound = true;

			// Update interface
			bindSeekBar();

			if (playlist != null)
			{
				Playlist playingList = audioService.getPlaylist();
				if (playingList != null && playingList.size() != 0)
				{
					// The same playlist is replaced by the service's instance, so current index
					// and state are shared with playback.
					if (playlist.isSamePlaylist(playingList))
					{
						// Make sure the displayed playlist is up-to-date
						playlist = playingList;
					}
					else if (playingList.playbackState != AudioService.PlaybackState.Preparing &&
							playingList.playbackState != AudioService.PlaybackState.Playing &&
							playingList.playbackState != AudioService.PlaybackState.Paused)
					{
						// Insert the displayed playlist into the AudioService
						// but don't start playing it
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					// Nothing is playing now: insert the displayed playlist
					// into the AudioService but don't start playing it
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Update menu items
				supportInvalidateOptionsMenu();

				// Start blinking if this is the paused track
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.getState() == AudioService.PlaybackState.Paused)
				{
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
						Podcast30464_Episode.this.startBlink();
				}
			}
			else
			{
				// Display the playing playlist if nothing has
				// been selected yet
				Playlist playingList = audioService.getPlaylist();
				// With nothing shown yet, the service's playlist is adopted only for player type
				// 2. It must also belong to this activity, by class name or by key.
				if (playingList != null && playingList.size() > 0 && audioService.playerType == 2)
				{
					// Make sure the playlist belongs to this activity
					final String currentActivity = Podcast30464_Episode.this.getClass().getName();
					if (currentActivity.equals(playingList.activityClassName) ||
							currentActivity.contains(playingList.folder))
					{
						playlist = playingList;

						// Display playlist
						showEpisode(playlist.getCurrentIndex());
					}
				}
			}
		}

		/*
		 * Implementation of ServiceConnection method called
		 * when service disconnects
		 */
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// With BIND_AUTO_CREATE the binding stays registered, and onServiceConnected runs
			// again if the service comes back.
			audioServiceBound = false;

			// Dereference the audio service
			audioService = null;
		}
	};

	/*
	 *  Audio Cache Service connection
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		/*
		 * Implementation of method that receives service object
		 *
		 * @param className AudioCacheService class name
		 * @param cacheServiceBinder Binder of the AudioCacheService
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder cacheServiceBinder)
		{
			// Extract a reference to the AudioCacheService
			audioCacheService = (AudioCacheService)((ServiceBinder)cacheServiceBinder).serviceRef.get();

			// Store in cacheBound for later use
			cacheBound = true;

			// Update cache status, etc
			if (audioCacheService != null)
			{
				// Set cache file
				audioCacheService.selectFile("audio_cache.dat");

				// Reload and merge cache file in case new tracks have been added
				audioCacheService.loadAndMerge("Podcast30464_cache.dat");

				// Get caching status and position for displayed track
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Initialize status
						Podcast30464_Episode.this.updateStatusFromCache(audioItem.uri);

						// Restore progress unless the displayed episode is playing
						if (audioService == null ||
								!playlist.isSamePlaylist(audioService.getPlaylist()) ||
								audioService.trackIndex != trackIndex)
						{
							Podcast30464_Episode.this.restoreProgress(audioItem.uri);
						}
					}

					// Update the menu
					updateMenuItems();
				}
			}
		}

		/*
		 * Implementation of ServiceConnection method called
		 * when service disconnects
		 */
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/*
	 * Restore playback position for a file from the cache
	 */
	private void restoreProgress(String fromUri)
	{
		int position;
		if (audioCacheService != null)
		{
			position = audioCacheService.getEntryInt(fromUri);
			// A position of 0 or less resets the seek bar.
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
			else if (getSeekBar() != null)
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	/**
	 * Store the current position (if known) and the given state for a file in the cache
	 */
	private void updateCacheEntry(String fromUri, CacheItem.CacheState state)
	{
		if (fromUri != null && audioCacheService != null && playlist != null)
		{
			// -1 means the position is unknown or the service is on another track. Then only the
			// state is written, and the stored position is kept.
			int position = isPlayingThisTrack() ? audioService.getCurrentPosition() : -1;
			if (position != -1)
			{
				audioCacheService.setEntryIntState(fromUri, position, state);
				return;
			}
			audioCacheService.setEntryState(fromUri, state);
		}
	}

	/**
	 * Update status fields
	 */
	private void setStatusState(CacheItem.CacheState state)
	{
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY show no text at all.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
			{
				// Blank status text
				statusText.setText("");
			}
			else
			{
				// Show status description
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Hide download progress bar
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Update progress bar
	 */
	private void updateDownloadProgress(int progress, int total)
	{
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			// The bar hides once progress reaches total. Example: 500 of 1000 stays visible, 1000
			// of 1000 is hidden.
			downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handle changes in PlaybackState
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState state)
	{
		// Update play/pause buttons
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

		// Handle change
		if (state == AudioService.PlaybackState.Playing)
		{
			this.bindSeekBar();
			this.stopBlink();
			// A known cache state wins over PLAYING. For example, DOWNLOADING is still shown while
			// playing.
			setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			this.startBlink();
			setStatusState(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			this.resetSeekBar();
			this.stopBlink();
			setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			this.stopBlink();

			// Show buffering message if the audio service
			// is currently buffering the track
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
				{
					// Provide feedback on the buffering progress
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 *  Handle play from context menu
	 */
	private void playEpisode(PlayerType playerType)
	{
		// The service gets the displayed playlist with autoplay before the PLAY intent, so the
		// index in the intent refers to this playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Insert the displayed playlist into the
			// AudioService and start playback
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayFromCache(true);
			}

			// Play the track
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				// Local and content URIs play directly. The seek bar position is sent as the start
				// point and is also stored in the cache.
				if (audioItem.isAsset() || audioItem.type.isLiveStream())
				{
					// Set up audio service intent
					Intent playbackIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playbackIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
					playbackIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

					int seekTo = getSeekPosition();
					playbackIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);

					// Request start from current progress
					if (audioCacheService != null) audioCacheService.setEntryInt(audioItem.uri, seekTo);

					// Update status
					setStatusState(CacheItem.CacheState.PLAYING);

					// Start playback
					// Note: Start, and if necessary bind to,
					// the service
					startAudioService(playbackIntent);
				}
				else if (!audioItem.type.isLiveStream() && audioItem.isRemote())
				{
					if (audioCacheService != null)
					{
						// A cached remote file plays immediately. The return skips the
						// stream/download choice.
						if (audioCacheService.isCached(audioItem.uri))
						{
							// Set up audio service intent
							Intent playbackIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playbackIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
							playbackIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

							// Get position from seekbar
							int seekTo = getSeekPosition();
							playbackIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);

							// Request start from current progress
							audioCacheService.setEntryInt(audioItem.uri, seekTo);

							// Update status
							setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING);

							// Start playback
							startAudioService(playbackIntent);
							return;
						}

						// Get direct/download mode from argument
						boolean directMode = (playerType == PlayerType.STREAM);

						// Stream mode plays straight from the URI. Otherwise the file is
						// downloaded first, if its cache state allows it.
						if (directMode)
						{
							// Set up audio service intent
							Intent playbackIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playbackIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
							playbackIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

							// Get position from seekbar
							int seekTo = getSeekPosition();
							playbackIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);

							// Request start from current progress
							audioCacheService.setEntryInt(audioItem.uri, seekTo);

							// Update status to indicate streaming
							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocal()
									? CacheItem.CacheState.PLAYING
									: CacheItem.CacheState.STREAMING);

							// Start playback
							startAudioService(playbackIntent);
						}
						else if (canDownload(audioItem.uri))
						{
							String fromUri = audioItem.uri;
							if (fromUri != null && fromUri.length() > 0)
							{
								// Downloading requires external storage. Otherwise only a toast is
								// shown.
								if (StorageUtils.isExternalStorageAvailable())
								{
									// Store starting position
									audioCacheService.setEntryInt(audioItem.uri, getSeekPosition());

									// Tell the audio cache service to download file
									if (!audioCacheService.downloadFile(fromUri, true))
									{
										int messageType = Toast.LENGTH_LONG;
										Context context = this;
										String failMessage = context.getString(R.string.error_unable_to_start_download);
										Toast toast = Toast.makeText(context, failMessage, messageType);
										if (toast != null) toast.show();
									}
								}
								else
								{
									int messageType = Toast.LENGTH_LONG;
									Context context = this;
									String failMessage = context.getString(R.string.error_external_storage_not_available);
									Toast toast = Toast.makeText(context, failMessage, messageType);
									if (toast != null) toast.show();
								}
							}
						}
					}
					else
					{
						int messageType = Toast.LENGTH_LONG;
						Context context = Podcast30464_Episode.this;
						String failMessage = context.getString(R.string.error_unable_to_access_cache);
						Toast toast = Toast.makeText(context, failMessage, messageType);
						if (toast != null) toast.show();
					}
				}
			}
		}
	}

	/*
	 * Show either the play or the pause button
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Get button references
		if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);

		// Set click listener of buttons panel
		if (this.buttonsView == null) this.buttonsView = findViewById(R.id.buttons);
		// A tap on the buttons panel does the opposite of the current state: pause while playing,
		// play otherwise.
		if (this.buttonsView != null) this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);

		// Update play/pause buttons
		if (playButton != null) playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility((!isPlaying) ? View.GONE : View.VISIBLE);
	}

	/**
	 *  Returns a boolean to indicate whether a file can be downloaded
	 */
	private boolean canDownload(final String fromUri)
	{
		// No cache service means no download. NONE, PAUSED, STREAMING and the other states not
		// listed below allow one.
		if (audioCacheService == null) return false;

		// Get the file status
		CacheItem.CacheState fileStatus = audioCacheService.getEntryState(fromUri);

		// Is the file already being downloaded, waiting to be downloaded, downloaded or playing?
		return !(fileStatus == CacheItem.CacheState.QUEUED ||
				fileStatus == CacheItem.CacheState.DOWNLOADING ||
				fileStatus == CacheItem.CacheState.DOWNLOADED ||
				fileStatus == CacheItem.CacheState.PLAYING);
	}

	/**
	 * Show the episode at the given index
	 */
	private void showEpisode(int newTrackIndex)
	{
		// Make sure a playlist is available
		if (playlist != null)
		{
			// Get AudioItem for the track to be shown
			AudioItem audioItem = playlist.getItem(newTrackIndex);
			// An index the playlist does not resolve leaves trackIndex and the whole display
			// unchanged.
			if (audioItem != null)
			{
				// Store the track index
				this.trackIndex = newTrackIndex;

				// Get properties to be displayed
				String title = audioItem.title;
				String description = audioItem.description;
				String date = "";
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					Date releaseDate = DateParser.parse(audioItem.date);
					Date now = new Date();
					// Shown relative to now and abbreviated. An unparseable date is shown as the
					// raw string.
					if (releaseDate != null)
						date = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = audioItem.date;
				}

				// Update text views
				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null) titleView.setText(title);

				// Display track
				TextView trackView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					int playlistLength = playlist.size();
					// The count is 1-based: index 0 of a 12-item playlist reads as "1 of 12".
					String trackCount = getString(R.string.x_of_y, this.trackIndex + 1, playlistLength);
					if (trackView != null)
					{
						trackView.setText(trackCount);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackView != null)
					{
						trackView.setVisibility(View.GONE);
					}
				}

				// Display date
				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateView != null)
					{
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null) descriptionView.setText((description != null) ? description : getString(R.string.no_description));

				TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				String artist = (audioItem.artist != null) ? audioItem.artist : "";
				if (artist.length() > 0)
				{
					// Show artist view
					if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide artist view
					if (artistLabel != null) artistLabel.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				// Get caching status from AudioCacheService
				this.updateStatusFromCache(audioItem.uri);

				// Hide download progress unless podcast is downloading
				CacheItem.CacheState cacheState = this.getCacheState(audioItem.uri);
				// Hides a bar left over from another episode unless this one is downloading.
				if (cacheState != CacheItem.CacheState.DOWNLOADING)
				{
					this.hideDownloadProgress();
				}

				// Update track length
				if (audioItem.duration > 0)
				{
					this.setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

					// Initialize seek bar
					if (this.getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
				}

				// Restore progress from the cache
				this.restoreProgress(audioItem.uri);

				// Update menu items and playback state
				this.updateGotoTrackItem();
				// updateFromService runs last, so its playback status overrides the cache status
				// set above.
				this.updateMenuItems();
				this.updateFromService();

				getActivityTitleForAnalytics();

				// Activity description (not used further)
				String activityDescription = "Podcast (" + AppInfo.getAppName(this, this.listType) + ")";
			}
		}
	}

	/*
	 * Determine if the displayed playlist is the one in the audio service
	 */
	private boolean isPlaylistActive()
	{
		// Checks only the playlist. isPlayingThisTrack also requires the same track.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 *  Returns a boolean to indicate whether a file is being downloaded
	 */
	private boolean isDownloading(final String fromUri)
	{
		if (audioCacheService == null) return false;

		// Is the file being downloaded?
		return (audioCacheService.getEntryState(fromUri) == CacheItem.CacheState.DOWNLOADING);
	}

	/*
	 * Determine if the displayed track is the playlist's current track
	 */
	private boolean isCurrentTrackIndex()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 *  Returns a boolean to indicate whether a file is being downloaded or awaiting download
	 */
	private boolean isQueuedOrDownloading(final String fromUri)
	{
		if (audioCacheService == null) return false;

		// Is the file already being downloaded, or waiting to be downloaded?
		CacheItem.CacheState cacheItem = audioCacheService.getEntryState(fromUri);
		return (cacheItem == CacheItem.CacheState.QUEUED ||
				cacheItem == CacheItem.CacheState.DOWNLOADING);
	}

	/*
	 * Determine if the displayed track is the track of the audio service
	 */
	private boolean isPlayingThisTrack()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/*
	 * Determine if the given file is the displayed file
	 */
	private boolean isCurrentFile(final String fromUri)
	{
		return (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.getCurrentFile()));
	}

	/*
	 * Get the cache state of the given file
	 */
	private CacheItem.CacheState getCacheState(final String fromUri)
	{
		return audioCacheService != null ? audioCacheService.getEntryState(fromUri) : CacheItem.CacheState.NONE;
	}

	/**
	 * Pause the current episode
	 */
	private void pauseCurrent()
	{
		// Make sure this track is the one in the audio service
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex)
		{
			// Mark the file as paused in the audio cache
			if (audioCacheService != null) audioCacheService.setEntryState(this.getCurrentFile(), CacheItem.CacheState.PAUSED);

			// Tell AudioService to pause playback
			Intent myIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(myIntent);
		}
	}

	/*
	 * Get current seek position
	 */
	private int getSeekPosition()
	{
		// Returns 0 when there is no seek bar, so playback starts from the beginning.
		return getSeekBar() != null ? getSeekBar().getProgress() : 0;
	}

	/**
	 * Set up the seek bar from the audio service or the cached position
	 */
	private void bindSeekBar()
	{
		// Make sure the seekbar is initialized
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null)
		{
			// Initialize the seek bar
			int position;
			boolean playing = (this.playlist != null &&
					this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
					this.audioService.trackIndex == this.trackIndex);
			// Live values come from the service only when it is prepared and holds the displayed
			// track. Otherwise the cached position for the displayed track is used.
			if (this.audioService.isPrepared() && playing)
			{
				// Set max value (in milliseconds)
				this.seekBar.setMax(this.audioService.getDuration());

				// Set initial progress
				int currentTime = audioService.getCurrentPosition();
				if (currentTime > 0)
				{
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.formatTime(currentTime));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set total time label
				int totalTime = audioService.getDuration();
				if (totalTime > 0)
					setTotalTime(TimeFormatter.formatTime(totalTime));
				else
					setTotalTime("0:00");

				// Start timer to update position
				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			}
			else
			{
				// Try to get the cached position for the displayed track
				AudioItem audioItem = null;
				if (playlist != null) audioItem = playlist.getItem(trackIndex);
				if (audioCacheService != null && audioItem != null)
				{
					position = audioCacheService.getEntryInt(audioItem.uri);

					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Just initialize the seek bar to 0
					seekBar.setProgress(0);
				}
			}

			// Handle seeking by the user
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act here. Programmatic setProgress calls do not feed back
					// into seekTo.
					if (fromUser && audioService != null)
					{
						boolean playing = (playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex);
						// If another track is playing, the drag only moves the label and the
						// stored position, which becomes the start point of the next play.
						if (playing) audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));

						// Store position in the audio cache
						if (audioCacheService != null) audioCacheService.setEntryInt(getCurrentFile(), progress);
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Set play/pause button states
			updatePlayPauseButtons(audioService.isPlaying() && playing);
		}
	}

	/*
	 * Update progress seek bar and label
	 */
	private Runnable positionUpdater = new Runnable()
	{
		public void run()
		{
			// Update seek bar
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean playing = (playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex);
				if (playing)
				{
					int position = audioService.getCurrentPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Reschedule if the audio service is playing
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	/*
	 * Update time label at current position
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/*
	 * Update time label for total length
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/*
	 * Update status message to reflect the status provided by the audio cache
	 */
	private void updateStatusFromCache(final String fromUri)
	{
		if (audioCacheService != null)
		{
			// Get cache state
			CacheItem.CacheState cacheState = audioCacheService.getEntryState(fromUri);

			// Show cached status
			this.setStatusState(cacheState);
		}
	}

	/*
	 * Update menu items based on cache state
	 */
	private void updateMenuItems()
	{
		// The menu is invalidated only when some item actually changed visibility.
		boolean invalidate = false;

		// Hide/show download/delete items as appropriate
		if (audioCacheService != null && playlist != null)
		{
			// Check for availability of download options
			String fromUri = getCurrentFile();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownload = (audioItem != null && audioItem.isRemote() &&
					!audioCacheService.isCached(fromUri));
			if (downloadItem != null)
			{
				boolean show = canDownload && this.canDownload(fromUri);
				if (downloadItem.isVisible() != show)
				{
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean show = canDownload && this.isDownloading(fromUri);
				if (cancelDownloadItem.isVisible() != show)
				{
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if (deleteItem != null)
			{
				boolean show = audioCacheService.isCached(getCurrentFile());
				if (deleteItem.isVisible() != show)
				{
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		}
		else
		{
			// Hide all download items
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		// Only invalidate the menu when an item changed
		if (invalidate) this.supportInvalidateOptionsMenu();
	}

	/*
	 * Update goto track menu item
	 */
	private void updateGotoTrackItem()
	{
		if (this.goToTrackItem != null)
		{
			boolean visible = this.goToTrackItem.isVisible();

			// Make "Go to current track" visible
			// if the playlist is active and the
			// current track differs from the
			// displayed track

			boolean show = (this.audioService != null &&
					this.trackIndex != -1 &&
					isPlaylistActive() && !isCurrentTrackIndex());

			if (visible != show)
			{
				this.goToTrackItem.setVisible(show);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	/*
	 * Update seekbar and buttons from state
	 */
	private void updateFromService()
	{
		// Make sure audioService is still set
		if (audioService != null)
		{
			boolean current = isPlayingThisTrack();
			updatePlayPauseButtons(current && audioService.isPlaying());

			// Update based on playback status of this track
			AudioService.PlaybackState state = current ? audioService.getState() : null;
			if (state == AudioService.PlaybackState.Playing)
			{
				bindSeekBar();
				stopBlink();
				setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startBlink();
				setStatusState(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlink();
				setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopBlink();

				// Show buffering message if the audio service
				// is currently buffering the track
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
					{
						// Provide feedback on the buffering progress
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/*
	 * Resets seek position
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Get URI of file being displayed
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				return audioItem.uri;
			}
		}
		// "" when nothing is shown. Callers require a non-empty URI, so "" never matches a
		// broadcast.
		return "";
	}

	/**
	 * Set status message
	 */
	private void setStatusText(String statusMessage)
	{
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(statusMessage);
		}
	}

	private void startBlink()
	{
		if (blinker != null) blinker.start();
	}

	private void stopBlink()
	{
		// Does nothing if the time label was never looked up. Otherwise it restores visibility,
		// since a blink can leave the label INVISIBLE.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the visibility of the current time label
	private final Runnable blinkFunction = new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				// blinkVisible starts false, so the first tick hides the label.
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};
	{
		this.blinker = new BlinkTimer(blinkFunction);
	}
}
