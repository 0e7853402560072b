/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, time labels,
 * status text and download, cancel and delete actions. In onStart the activity binds to
 * AudioService and AudioCacheService and registers three local broadcast receivers. Each receiver
 * reacts only to events whose URI matches getCurrentUri(), and then refreshes the status text, the
 * progress bar or the menu items. Playback requests go through playWithMode, which chooses between
 * playing at once, playing a cached copy, streaming or downloading. The fields playlist and
 * trackIndex pick the episode, and the cache service remembers each episode's seek position so
 * playback can resume there. onStop saves the cache, unbinds both services and unregisters the
 * receivers.
 */
package com.mivorio.dev341420.app415676;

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

import com.mivorio.dev341420.app415676.AudioService.PlaybackState;
import com.mivorio.dev341420.app415676.CacheItem.CacheState;

import java.util.Date;

public class Podcast30468_Episode extends MivorioActivity
{
	/**
	 * Handles broadcasts from the cache service. Every branch except LOADED acts only when the
	 * broadcast's URI is non-empty and equals getCurrentUri(), so events for other episodes are
	 * ignored. getCurrentUri() returns "" when no item is loaded, so nothing can match before a
	 * track is loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action))
			{
				// The index file has been loaded or created
				String filename = intent.getStringExtra(
						"com.mivorio.dev341420.app415676.extra.FILENAME");
				// Only the two index files that the cache connection selects and merges trigger a
				// menu refresh. A LOADED broadcast for any other file name is ignored.
				if (filename != null
						&& (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast30468_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentUri()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fileUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentUri()))
				{
					// The progress bar is hidden first. The menus are then recomputed, so that
					// once the file counts as cached the download item is hidden and delete is
					// shown. Only after that is the DOWNLOADED label written.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);
					// Store the downloaded state, with the playback position if known
					if (audioCacheService != null && playlist != null)
					{
						// A position of -1 means the audio service is not on this track. In that case
						// only the state is stored, so any saved position is kept.
						int position = isPlayingThisTrack() ? audioService.getCurrentPosition() : -1;
						if (position != -1)
						{
							// Stores the live position and the DOWNLOADED state in one call, so a
							// later play of the cached copy starts where the stream had reached.
							audioCacheService.setEntryIntState(fileUri,
									position, CacheState.DOWNLOADED);
						}
						else
						{
							audioCacheService.setEntryState(fileUri,
									CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentUri()))
				{
					// The deleted text stays up for 4500 ms, after which the runnable replaces it
					// with the current state. The toast below is shown at once.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// The state is chosen by precedence: playing beats paused, and
								// paused beats the cache entry's state. If the audio service is
								// unbound, the cache state is used directly. If both services are
								// null by the time the runnable runs, for example after onStop, no
								// status is shown and only the menus are refreshed.
								CacheState state = null;
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										state = CacheState.PLAYING;
										showCacheStatus(state);
									}
									else
									{
										if (audioService.isPaused())
										{
											state = CacheState.PAUSED;
											showCacheStatus(state);
										}
										else if (audioCacheService != null)
										{
											state = audioCacheService.getEntryState(
													getCurrentUri());
											showCacheStatus(state);
										}
									}
								}
								else if (audioCacheService != null)
								{
									state = audioCacheService.getEntryState(
											getCurrentUri());
									showCacheStatus(state);
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast30468_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentUri()))
				{
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentUri()))
				{
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					// A non-empty error message from the service is shown in the formatted error
					// string. Otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUri = intent
						.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentUri()))
				{
					String status = intent
							.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
					if (status != null)
					{
						// The STATUS extra must be exactly the name of a CacheState constant,
						// because Enum.valueOf throws IllegalArgumentException for any other text.
						CacheState state = CacheState.valueOf(status);
						showCacheStatus(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles the audio service's broadcasts about playback state, position, track changes and
	 * errors, and keeps the controls in step with them.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra(
						"com.mivorio.dev341420.app415676.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE",
						0);
				AudioItem item = intent.getParcelableExtra(
						"com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");
				// The state applies to this screen only when the player type is 2, a playlist
				// exists, the broadcast carries an item, the playlist's current index is this
				// track and that item matches the current one. In every other case the controls go
				// back to idle: seek bar at 0, play button shown and the time blinking.
				if (playerType != 2
						|| playlist == null || item == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !item.isSameAs(playlist.getCurrentItem()))
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startStatusBlink();
				}
				else
				{
					// The STATE extra must name a PlaybackState constant, since valueOf throws for
					// a null or unknown string.
					PlaybackState state = PlaybackState.valueOf(playbackState);
					// Update the image as appropriate
					updatePlayPauseButtons(state == PlaybackState.Playing);

					CacheState cacheState = null;
					if (state == PlaybackState.Playing)
					{
						updateSeekBar();
						startStatusBlink();
						// resolveCacheState lets the cache entry's own state win unless it is
						// NONE. For example, a DOWNLOADED entry shows its DOWNLOADED label while
						// it plays, and an unknown entry shows PLAYING.
						cacheState = resolveCacheState(getCurrentUri(),
								CacheState.PLAYING);
						showCacheStatus(cacheState);
					}
					else if (state == PlaybackState.Paused)
					{
						stopStatusBlink();
						cacheState = CacheState.PAUSED;
						showCacheStatus(cacheState);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						startStatusBlink();
						cacheState = resolveCacheState(getCurrentUri(),
								CacheState.STOPPED);
						showCacheStatus(cacheState);
					}
					else if (state == PlaybackState.Preparing)
					{
						// Preparing returns early, so the go-to-track item below is not refreshed
						// for this state.
						startStatusBlink();
						if (playlist == null)
						{
							return;
						}
						AudioItem audioItem = playlist.getItem(trackIndex);
						// A cached file plays without buffering, so only show
						// the buffering text when the file isn't cached.
						if (audioItem != null && audioItem.isDownloadable())
						{
							if (audioCacheService == null ||
									!audioCacheService.isCached(audioItem.uri))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
						return;
					}

					// Only the Playing state refreshes the go-to-track item. Paused and Stopped
					// reach this check but fail it.
					if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing)
					{
						updateGoToTrackItem();
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (isCurrentFile(fileUri))
				{
					// The position uses the seek bar's unit. loadTrack sets the bar's maximum to
					// the episode's duration in seconds times 1000.
					int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					// The position is saved to the cache even when the seek bar view is not
					// available, so a later play still resumes there.
					if (audioCacheService != null)
					{
						// Remember the position so playback can resume there.
						audioCacheService.setEntryInt(fileUri, position);
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			    // Nothing to update here
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local trackIndex hides the field, which is why the comparison names the
				// outer field explicitly. The track is switched only when the service holds this
				// same playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast30468_Episode.this.trackIndex && isServicePlayingPlaylist())
				{
					// Load the current track
					loadTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action))
			{
				// The error label is shown only while the audio service is bound. The broadcast is
				// not matched against the current file.
				if (audioService != null)
				{
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the downloader's progress, cancel and error broadcasts for the current episode, and
	 * updates the status text, progress bar and menus.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentUri()))
				{
					long bytesReceived = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0);
					// When the total size is known, received and total bytes are both converted by
					// TimeFormatter.toProgressValue, so they compare on one scale. For example,
					// 2,500,000 of 10,000,000 bytes leaves the bar visible; when the received
					// count reaches the total, value equals max and the bar is hidden.
					if (totalBytes > 0)
					{
						setStatusText(TimeFormatter.formatProgress(context, bytesReceived,
								totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Only update the progress bar when we know the total
						int value = TimeFormatter.toProgressValue(bytesReceived);
						int max = TimeFormatter.toProgressValue(totalBytes);
						// The progress bar is looked up lazily and cached in the field.
						// hideDownloadProgress does the same lookup.
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(
									R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(value);
							downloadProgress.setVisibility(value < max ?
									View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Total size unknown, so only the received bytes are shown.
						setStatusText(TimeFormatter.formatProgress(context, bytesReceived,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentUri()))
				{
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentUri()))
				{
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Uses the play mode that onStart reads from the podcast preferences. The context
			// menu's Stream item always passes STREAM instead.
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Shared by all instances of this activity and used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper =
			new MivorioActivity.ActivityHelper();

	/**
	 * Receives the cache service through the ServiceBinder's reference. The flag audioCacheBound
	 * is set even if that reference has already been cleared, so onStop still unbinds.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			if (audioCacheService != null)
			{
				// Load the index files
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30468_cache.dat");
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateCacheStatus(audioItem.uri);
						// When the audio service is on this exact track, its live position drives
						// the seek bar. The saved position is restored only when the service is
						// elsewhere, so it doesn't overwrite the live one.
						boolean serviceUseCurrentFile = audioService != null &&
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex);
						if (!serviceUseCurrentFile)
						{
							restoreDownloadProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	}

	/**
	 * Reconciles this activity's playlist with the one held by the audio service. If the service's
	 * list is empty, it gets ours with player type 2. If the lists are the same playlist, we take
	 * over the service's instance so both share one current index and state. If the service is
	 * preparing, playing or paused on another list, that list is left alone. Otherwise the idle
	 * service receives our playlist.
	 */
	private class AudioServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null)
			{
				return;
			}
			serviceBound = true;
			updateSeekBar();
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{   // Use the service's instance of the same playlist.
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.playbackState == PlaybackState.Preparing ||
						servicePlaylist.playbackState == PlaybackState.Playing ||
						servicePlaylist.playbackState == PlaybackState.Paused)
				{	// If the service is busy preparing or playing, keep
					// the service playlist.
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Forces onPrepareOptionsMenu to run again, because the go-to-track item depends
				// on the service that is now bound.
				supportInvalidateOptionsMenu();

				// If the service is paused on this very item, the blinking of the current time is
				// stopped.
				if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.getState() == PlaybackState.Paused)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
					{
						stopStatusBlink();
					}
				}
			}
			else
			{   // No playlist yet: take over the service's playlist if it
				// belongs to this activity.
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service's playlist is taken over only when it is non-empty and was set with
				// player type 2. In that case loadTrack shows its current index.
				if (servicePlaylist != null &&
						servicePlaylist.size() > 0 &&
						audioService.playerType == 2)
				{
					// The service playlist is adopted only if it was started from this activity
					// class, by exact name or by a name containing its folder.
					String activityClassName = Podcast30468_Episode.this.getClass().getName();
					// Matches when this class name equals the playlist's stored class name, or
					// contains the playlist's folder string.
					if (activityClassName.equals(servicePlaylist.activityClassName) ||
							activityClassName.contains(servicePlaylist.folder))
					{
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
			audioService = null;
		}
	}

	/**
	 * -1 until onCreate looks up this activity's index through AppInfo. loadTrack passes it to
	 * AppInfo.getAppName.
	 */
	int podcastId = -1;
	private AudioCacheService audioCacheService = null;
	/**
	 * -1 means no track is shown. loadTrack sets it only after the playlist has an item at the new
	 * index, and onCreate restores it from saved state.
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;

	/**
	 * Can be replaced by the audio service's instance of the same playlist, so both sides see one
	 * current index.
	 */
	private Playlist playlist;

	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	// Used to post delayed status updates
	private final Handler handler = new Handler();

	// Tint color for the player controls
	private int tintColor = 0xDFffffff;
	private int toolbarColor;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Used for binding to the audio service
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, so onStart and startAudioService don't bind twice
	 * before onServiceConnected arrives. onStop unbinds if either flag is set.
	 */
	private boolean serviceBindRequested;

	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection();

	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection();

	// 'true' if downloads are enabled
	private static boolean downloadsEnabled = true;

	// Menu items
	private MenuItem goToTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	// Download progress bar
	private ProgressBar downloadProgress;

	// Player controls
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;

	// Broadcast receivers
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Toggled by the blinker to show or hide the current time
	private boolean statusBlinkOn;

	/**
	 * Each run of the blinker toggles the current-time label between visible and invisible. It
	 * does nothing until timeCurrent has been looked up by setCurrentTime.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrent == null)
			{
				return;
			}
			timeCurrent.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
			statusBlinkOn = !statusBlinkOn;
		}
	});

	// Used to update the seek bar progress while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					// If the service is currently playing another file, don't
					// update the current position or the slider position.
					boolean isCurrentItem = (playlist != null && playlist.isSamePlaylist(
							audioService.getPlaylist())) &&
							audioService.trackIndex == trackIndex;
					if (isCurrentItem)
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
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns NONE while the cache service is unbound, so callers treat unknown as "not in the
	 * cache".
	 */
	private CacheState getCacheState(String fileUri)
	{
		CacheState state = CacheState.NONE;
		if (audioCacheService != null)
		{
			state = audioCacheService.getEntryState(fileUri);
		}
		return state;
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * False while unbound. Otherwise false only for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
	 * so states such as NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String fileUri)
	{
		if (audioCacheService == null) return false;
		CacheState state = audioCacheService.getEntryState(fileUri);
		return (state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
				state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
	}

	private boolean isDownloading(String fileUri)
	{
		if (audioCacheService == null) return false;
		CacheState state = audioCacheService.getEntryState(fileUri);
		return (state == CacheState.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (audioCacheService == null) return false;
		CacheState state = audioCacheService.getEntryState(fileUri);
		return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
	}

	/**
	 * True when the service holds the same playlist as this activity. It doesn't check whether
	 * anything is actually playing.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return (audioService != null &&
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Like isServicePlayingPlaylist, but also requires the service's track index to equal this
	 * activity's. The playback state is not checked either.
	 */
	private boolean isPlayingThisTrack()
	{
		return (audioService != null &&
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex);
	}

	/**
	 * Compares against the playlist's own current index, not the service's, so the result relies
	 * on the playlist being the one shared with the service.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * A null or empty URI never matches, even when getCurrentUri() is also "" because no item is
	 * loaded.
	 */
	private boolean isCurrentFile(String fileUri)
	{
		String currentUri = getCurrentUri();
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(currentUri);
	}

	/**
	 * Exactly one of the play and pause buttons is visible. The surrounding button area gets the
	 * listener for the opposite action, so tapping it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsLayout == null)
		{
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null)
		{
			buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener :
					playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Pauses playback if the service is playing this track.
	 */
	private void pausePlayback()
	{
		// Does nothing unless the service is on this playlist and track. The cache entry is marked
		// PAUSED before the PAUSE intent is sent, so status lookups already see the pause.
		if (!isPlayingThisTrack())
		{
			return;
		}
		if (audioCacheService != null)
		{
			audioCacheService.setEntryState(getCurrentUri(), CacheState.PAUSED);
		}
		Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
		startService(intent);
	}

	private void stopStatusBlink()
	{
		if (statusBlinker != null)
		{
			statusBlinker.stop();
		}
	}

	/**
	 * The blink cannot start until setCurrentTime has looked up timeCurrent. The label is made
	 * visible right away, so each blink cycle begins in the shown state.
	 */
	private void startStatusBlink()
	{
		if (statusBlinker == null || timeCurrent == null)
		{
			return;
		}
		statusBlinker.start();
		timeCurrent.setVisibility(View.VISIBLE);
	}

	/**
	 * Picks how to play the current track. Assets and live streams are sent to the service at
	 * once. For remote downloadable items, a cached copy is played, STREAM mode streams, and any
	 * other mode queues a download. Each play path passes the seek bar's position as SEEK_TO and
	 * saves it in the cache. For example, with the bar at 90000, a cached item starts at 90000 and
	 * its entry keeps that value.
	 */
	private void playWithMode(PlayerType type)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		// The service takes this playlist, and plays downloaded copies, before the PLAY intent
		// arrives, so the TRACK_INDEX extra refers to this playlist.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayFromCache(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			return;
		}
		if (item.isAsset() || item.type.isLiveStream())
		{   // Local and streamable items play right away.
			Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", position);
			if (audioCacheService != null)
			{
				audioCacheService.setEntryInt(item.uri, position);
			}
			showCacheStatus(CacheState.PLAYING);
			startAudioService(intent);
			return;
		}
		// Only remote items that can be downloaded are handled below.
		if (!item.isRemote() || !item.isDownloadable())
		{
			return;
		}
		if (audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isCached(item.uri))
		{
			Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", position);
			audioCacheService.setEntryInt(item.uri, position);
			CacheState cacheState = CacheState.PLAYING;
			// The label is normally PLAYING, but it shows STREAMING when the service's current
			// item is this file and is still being streamed.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isStreaming())
			{   // The current item is still being played from its remote source.
				cacheState = CacheState.STREAMING;
			}
			showCacheStatus(cacheState);
			startAudioService(intent);
			return;
		}
		else if (type == PlayerType.STREAM)
		{   // Stream without downloading first.
			Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", position);
			audioCacheService.setEntryInt(item.uri, position);
			CacheState cacheState = CacheState.STREAMING;
			// The mirror case: the label is STREAMING unless the service already plays this file
			// from a local source.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isLocal())
			{   // The current item is already playing from a local source.
				cacheState = CacheState.PLAYING;
			}
			showCacheStatus(cacheState);
			startAudioService(intent);
			return;
		}
		// Download path: it needs an entry that canDownload accepts, a non-empty URL and available
		// external storage. Each failure returns without starting anything, and the last two show
		// a toast.
		if (!canDownload(item.uri))
		{   // Already queued, downloading or downloaded.
			return;
		}
		String url = item.uri;
		if (url == null || url.length() <= 0)
		{
			return;
		}
		if (!StorageUtils.isExternalStorageAvailable())
		{
			Toast.makeText(this, R.string.error_external_storage_not_available,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Save the current seek position before downloading.
		audioCacheService.setEntryInt(item.uri, getSeekPosition());
		// Called with true here, while the download-only menu paths pass false.
		if (!audioCacheService.downloadFile(url, true))
		{
			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the item at the given index. It returns without touching any field if there is no such
	 * item. The views are filled first, and then the cache status, download progress, saved
	 * position, menus and playback state are refreshed in that order. refreshPlaybackState comes
	 * last, so its status and seek values override those from the cache.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null)
			{
				return;
			}
			this.trackIndex = trackIndex;
			String title = audioItem.title;
			String content = audioItem.description;

			// Stays empty when the item has no date, so the date view is hidden. A parsed date
			// becomes an abbreviated relative span with one-minute resolution (60000 ms). An
			// unparseable date is shown as raw text.
			String dateString = "";
			if (audioItem.date != null && audioItem.date.length() > 0)
			{
				Date pubDate = DateParser.parse(audioItem.date);
				Date today = new Date();
				if (pubDate != null)
				{
					dateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
							today.getTime(), 60000,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).
							toString();
				}
				else
				{   // Unparseable date - preserve the raw input
					dateString = audioItem.date;
				}
			}

			TextView titleView = ((TextView) findViewById(R.id.title_text));
			if (titleView != null)
			{
				titleView.setText(title);
			}
			TextView trackText = (TextView) findViewById(R.id.track_text);
			if (this.trackIndex != -1 && playlist != null)
			{
				// Passes a one-based position and the list size, so index 0 in a 12-item playlist
				// yields 1 and 12.
				String indexText = getString(R.string.x_of_y, this.trackIndex + 1,
						playlist.size());
				if (trackText != null)
				{
					trackText.setText(indexText);
					trackText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (trackText != null)
				{
					trackText.setVisibility(View.GONE);
				}
			}
			TextView dateText = (TextView) findViewById(R.id.date_text);
			if (dateString != null && dateString.length() > 0)
			{
				if (dateText != null)
				{
					dateText.setText(dateString);
					dateText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (dateText != null)
				{
					dateText.setVisibility(View.GONE);
				}
			}
			TextView descriptionText = (TextView) findViewById(R.id.description_text);
			if (descriptionText != null)
			{
				if (content == null)
				{
					content = getString(R.string.no_description);
				}
				descriptionText.setText(content);
			}

			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView) findViewById(R.id.artist_text);
			// Without an artist, the artist section stays hidden.
			String artist = audioItem.artist != null ? audioItem.artist : "";
			if (artist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(artist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			// Update the status and progress for the new track.
			updateCacheStatus(audioItem.uri);
			// The bar is kept only while a download of this item is running, so reloading the same
			// track doesn't hide live progress.
			if (getCacheState(audioItem.uri) != CacheState.DOWNLOADING)
			{
				hideDownloadProgress();
			}
			// The duration is in seconds. An item of 1800 seconds gets a seek bar maximum of
			// 1,800,000. A zero duration leaves the previous total and maximum in place.
			if (audioItem.duration > 0)
			{
				setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
				if (getSeekBar() != null)
				{
					seekBar.setMax(audioItem.duration * 1000);
				}
			}
			restoreDownloadProgress(audioItem.uri);

			updateGoToTrackItem();
			updateMenuItems();

			refreshPlaybackState();

			getActivityTitleForAnalytics();
			new StringBuilder("Podcast (").append(AppInfo.getAppName(this, podcastId)).append(")");
		}
	}

	/**
	 * Returns "" rather than null when there is no playlist or item, which is why callers check
	 * the length before comparing URIs.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				String fileUri = audioItem.uri;
				return fileUri;
			}
		}
		return "";
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
		{
			// The view might not be looked up yet.
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	private void updateCacheStatus(String fileUri)
	{
		if (audioCacheService != null)
		{
			CacheState state = audioCacheService.getEntryState(fileUri);
			showCacheStatus(state);
		}
	}

	/**
	 * STOPPED and READY clear the text. Every other state shows the label that CacheState
	 * provides.
	 */
	private void showCacheStatus(CacheState status)
	{
		if (statusText == null)
		{
			// The view might not be looked up yet.
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (status == CacheState.STOPPED || status == CacheState.READY)
			{   // No status text for stopped or ready items.
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(
					R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the saved playback position of the entry. Zero or less puts the seek bar at 0.
	 */
	private void restoreDownloadProgress(String fileUri)
	{
		if (audioCacheService != null)
		{
			int position = audioCacheService.getEntryInt(fileUri);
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
	 * The item is visible when the service is bound, a track is shown, the service holds this
	 * playlist and the playlist's current index is another episode. The menu is invalidated only
	 * when the visibility actually changes.
	 */
	private void updateGoToTrackItem()
	{
		if (goToTrackMenuItem == null)
		{
			return;
		}
		boolean menuWasVisible = goToTrackMenuItem.isVisible();
		boolean menuIsVisible = audioService != null && trackIndex != -1 &&
				isServicePlayingPlaylist() && !isCurrentTrack();
		if (menuWasVisible != menuIsVisible)
		{
			goToTrackMenuItem.setVisible(menuIsVisible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Hides all three cache items while the cache service or playlist is missing. Otherwise each
	 * item's visibility is recomputed, and the menu is invalidated once, only if something
	 * changed. Unlike onPrepareOptionsMenu, the cancel item here is shown only in DOWNLOADING, not
	 * in QUEUED.
	 */
	private void updateMenuItems()
	{
		boolean optionsMenuChanged = false;

		if (audioCacheService == null || playlist == null)
		{
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{
				downloadMenuItem.setVisible(false);
				optionsMenuChanged = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{
				cancelDownloadMenuItem.setVisible(false);
				optionsMenuChanged = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{
				deleteMenuItem.setVisible(false);
				optionsMenuChanged = true;
			}

			if (optionsMenuChanged)
			{
				supportInvalidateOptionsMenu();
			}
			return;
		}

		String fileUri = getCurrentUri();
		AudioItem item = playlist.getItem(trackIndex);
		// Means downloadable and not yet cached. Delete requires cached, so download or cancel and
		// delete are never visible together.
		boolean isDownloadable = item != null && item.isDownloadable() &&
				!audioCacheService.isCached(fileUri);
		if (downloadMenuItem != null)
		{
			boolean menuWasVisible = downloadMenuItem.isVisible();
			boolean menuIsVisible = isDownloadable &&
					canDownload(fileUri);
			if (menuWasVisible != menuIsVisible)
			{
				downloadMenuItem.setVisible(menuIsVisible);
				optionsMenuChanged = true;
			}
		}
		if (cancelDownloadMenuItem != null)
		{
			boolean menuWasVisible = cancelDownloadMenuItem.isVisible();
			boolean menuIsVisible = isDownloadable && isDownloading(fileUri);
			if (menuWasVisible != menuIsVisible)
			{
				cancelDownloadMenuItem.setVisible(menuIsVisible);
				optionsMenuChanged = true;
			}
		}
		if (deleteMenuItem != null)
		{
			boolean menuWasVisible = deleteMenuItem.isVisible();
			boolean menuIsVisible = item != null && item.isDownloadable() && audioCacheService.isCached(
					getCurrentUri());
			if (menuWasVisible != menuIsVisible)
			{
				deleteMenuItem.setVisible(menuIsVisible);
				optionsMenuChanged = true;
			}
		}
		if (optionsMenuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Reads the state straight from the service instead of a broadcast and applies the same
	 * per-state handling as the STATE_CHANGED branch. loadTrack calls it after switching tracks.
	 */
	private void refreshPlaybackState()
	{
		// Refresh the playback state
		if (audioService == null)
		{
			return;
		}
		if (!isPlayingThisTrack())
		{
			updatePlayPauseButtons(false);
			startStatusBlink();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		CacheState cacheState;
		PlaybackState state = audioService.getState();
		if (state == PlaybackState.Playing)
		{
			updateSeekBar();
			startStatusBlink();
			cacheState = resolveCacheState(getCurrentUri(),
					CacheState.PLAYING);
			showCacheStatus(cacheState);
		}
		else if (state == PlaybackState.Paused)
		{
			stopStatusBlink();
			cacheState = CacheState.PAUSED;
			showCacheStatus(cacheState);
		}
		else if (state == PlaybackState.Stopped)
		{
			resetSeekBar();
			startStatusBlink();
			cacheState = resolveCacheState(getCurrentUri(),
					CacheState.STOPPED);
			showCacheStatus(cacheState);
		}
		else if (state == PlaybackState.Preparing)
		{
			startStatusBlink();
			if (playlist == null)
			{
				return;
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			// A cached file plays without buffering, so only show
			// the buffering text when the file isn't cached.
			if (audioItem != null && audioItem.isDownloadable())
			{
				if (audioCacheService == null ||
						!audioCacheService.isCached(audioItem.uri))
				{
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			// The view might not be looked up yet.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up on every call instead of reusing the cached field. If the service is
	 * prepared on this track, the live position and duration are used and polling starts while it
	 * plays. Otherwise the position saved in the cache is shown. The change listener is attached
	 * again each time, and the play and pause buttons are then updated.
	 */
	private void updateSeekBar()
	{
		// Update the player controls
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
		{
			return;
		}
		boolean serviceUseCurrentFile = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
		if (audioService.isPrepared() && serviceUseCurrentFile)
		{
			seekBar.setMax(audioService.getDuration());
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
			int duration = audioService.getDuration();
			if (duration > 0)
			{
				setTotalTime(TimeFormatter.formatTime(duration));
			}
			else
			{
				setTotalTime("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			AudioItem item = null;
			if (playlist != null)
			{
				item = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && item != null)
			{
				int position = audioCacheService.getEntryInt(item.uri);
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
				seekBar.setProgress(0);
			}
		}

		// Set up the listener to track seek location changes
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
			                              boolean fromUser)
			{
				// Only drags by the user count. The service seeks only when it is on this track.
				// In every case the position is saved, so the next play sends it as SEEK_TO
				// through getSeekPosition.
				if (fromUser && audioService != null)
				{
					boolean serviceUseCurrentFile = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex;
					if (serviceUseCurrentFile)
					{
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (audioCacheService != null)
					{
						// Remember the position so playback can resume there.
						audioCacheService.setEntryInt(getCurrentUri(), progress);
					}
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

		// Show the pause button only if the service is playing this track.
		updatePlayPauseButtons(audioService.isPlaying() && serviceUseCurrentFile);
	}

	/**
	 * Returns 0 when the seek bar view is not found.
	 */
	private int getSeekPosition()
	{
		int position = 0;
		if (getSeekBar() != null)
		{
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * Example: a cached entry in DOWNLOADED returns DOWNLOADED, while an entry in NONE, or any
	 * entry while the cache is unbound, returns defaultState.
	 */
	private CacheState resolveCacheState(String fileUri, CacheState defaultState)
	{
		CacheState state = CacheState.NONE;
		if (audioCacheService != null)
		{
			state = audioCacheService.getEntryState(fileUri);
		}
		return state != CacheState.NONE ? state : defaultState;
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrent == null)
		{
			// The view might not be looked up yet.
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
		{
			timeCurrent.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (timeTotal == null)
		{
			// The view might not be looked up yet.
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null)
		{
			timeTotal.setText(time);
		}
	}

	/**
	 * Starts the passed intent.
	 *
	 * @param intent An intent for starting the service.
	 */
	private void startAudioService(Intent intent)
	{
		// startService keeps the service running past this activity's binding. If it isn't bound
		// yet, the same intent is used to bind. Once bound, only the seek bar is refreshed.
		startService(intent);
		if (!serviceBound)
		{
			serviceBindRequested = true;
			// Bind to AudioService
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * White is taken to mean "derive from the toolbar theme": the tint becomes the foreground
	 * color computed for the theme's background. If the theme attribute isn't found, tintColor
	 * keeps its previous value. The tint is then applied to the play and pause images with SRC_IN
	 * and to the time, status, track and date texts.
	 */
	private void applyTintColor(int color)
	{
		if (color == Color.WHITE)
		{   // Take the color from the toolbar theme.
			int styleId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (styleId != 0)
			{
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, styleId));
				tintColor = color;
			}
		}
		else
		{
			tintColor = color;
		}

		ImageView play = ((ImageView) findViewById(R.id.play));
		if (play != null)
		{
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = ((ImageView) findViewById(R.id.pause));
		if (pause != null)
		{
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(tintColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null)
		{
			status.setTextColor(tintColor);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null)
		{
			total.setTextColor(tintColor);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(tintColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(tintColor);
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so repeated calls never create
	 * duplicates.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int stringId)
	{
		MenuItem item = menu.findItem(id);
		if (item == null)
		{
			menu.add(Menu.NONE, id, 0, stringId);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialize the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30468_activity_title);

		// Inflate the player controls
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own root id instead of replacing it.
			controlStub.setInflatedId(View.NO_ID);
			View controlInflated = controlStub.inflate();
			if (controlInflated == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null)
		{
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null)
		{
			registerForContextMenu(buttonsLayout);
		}

		if (podcastId == -1)
		{
			podcastId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30468");
		}
		if (savedInstanceState != null)
		{   // Restore the saved track index.
			// Only the index is restored here. onStart then loads that track once the playlist is
			// available, and prefers it over the intent's TRACK_INDEX.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX",
						-1);
				playlist = Podcast30468_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyTintColor(Color.WHITE);
	}

	/**
	 * The header is always set. Items are added only when the cache service is bound and a
	 * playlist exists. Downloadable, uncached items get download, cancel, stream, pause and stop
	 * choices. Other items get play, pause and stop. Rewind and delete depend on the seek position
	 * and the cache. onContextItemSelected handles the ids 11 to 19 used here.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);

		boolean isDownloadable = (item != null && item.isDownloadable() &&
				!audioCacheService.isCached(getCurrentUri()));
		if (isDownloadable)
		{
			if (downloadsEnabled && canDownload(getCurrentUri()))
			{
				addContextMenuItem(menu, 11,
						R.string.audio_context_menu_download_and_play);
				addContextMenuItem(menu, 12,
						R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri()))
			{
				addContextMenuItem(menu, 13,
						R.string.audio_context_menu_cancel_download);
			}
			// Streaming is offered unless the entry is already streaming, downloading, downloaded,
			// playing or paused.
			boolean canStream = true;
			String fileUri = getCurrentUri();
			CacheState state = null;
			if (audioCacheService != null)
			{
				state = audioCacheService.getEntryState(fileUri);
				// No stream option while the file is streaming, downloading,
				// downloaded, playing or paused.
				if (state == CacheState.STREAMING ||
						state == CacheState.DOWNLOADING ||
						state == CacheState.DOWNLOADED ||
						state == CacheState.PLAYING ||
						state == CacheState.PAUSED)
				{
					canStream = false;
				}
			}
			if (canStream)
			{
				addContextMenuItem(menu, 14,
						R.string.audio_context_menu_stream);
			}
			if (isPlayingThisTrack() && audioService.isPlaying())
			{
				addContextMenuItem(menu, 16,
						R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() && (
					audioService.isPlaying() || audioService.isPaused()))
			{
				addContextMenuItem(menu, 17,
						R.string.audio_context_menu_stop);
			}
		}
		else
		{
			if (audioService == null)
			{
				// isPlayingThisTrack is false while the service is null, so the play item is
				// always added on this branch and the second operand is never evaluated.
				if (!isPlayingThisTrack() || !audioService.isPlaying())
				{
					addContextMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			}
			else
			{   // Only enable the play option if we're not already playing
				// the current item
				if (!isPlayingThisTrack() || !audioService.isPlaying())
				{
					addContextMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
				if (isPlayingThisTrack() && audioService.isPlaying())
				{
					addContextMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (
						audioService.isPlaying() || audioService.isPaused()))
				{
					addContextMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}
		}
		// Reads the seek bar field directly, so rewind appears only after the bar has been looked
		// up and moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addContextMenuItem(menu, 18,
					R.string.audio_context_menu_rewind);
		}
		// The delete item depends only on the file being cached, not on the downloadable check
		// above.
		if (audioCacheService.isCached(getCurrentUri()))
		{
			addContextMenuItem(menu, 19,
					R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Cases 11, 14 and 15 break out of the switch so they reach the analytics call after it. Every
	 * other case returns at once. When the cache service is unbound, download and delete fall back
	 * to sending an intent straight to AudioCacheService.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		int id = item.getItemId();
		switch (id)
		{
			case 11: // Download and play
				if (playlist == null)
				{
					return true;
				}
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
				{
					return true;
				}
				// Each pending intent gets a fresh request code from IdGenerator, so pending
				// intents for different downloads are kept apart instead of being merged by the
				// system.
				int requestCode = IdGenerator.next();
				PendingIntent pendingIntent = Podcast30468.getPlayPendingIntent(this,
						playlist, trackIndex, audioItem.title, requestCode);
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
				}
				else
				{
					intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				break;
			case 12: // Download only
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13: // Stop the current download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14: // Stream current track
				playWithMode(PlayerType.STREAM);
				break;
			case 15: // Play
				playWithMode(playMode);
				break;
			case 16: // Pause
				if (isPlayingThisTrack())
				{
					pausePlayback();
				}
				return true;
			case 17: // Stop the audio service
				if (!isServicePlayingPlaylist())
				{
					return true;
				}
				intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
				return true;
			// Acts when the service holds this playlist. The position saved as 0 belongs to the
			// playlist's current item, and the visible bar is reset only when the service is on
			// this track.
			case 18: // Rewind to beginning
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setEntryInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19: // Delete a cached file
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references are kept so that updateMenuItems and onPrepareOptionsMenu can toggle
		// visibility later.
		goToTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		// Always show the share option in the action bar.
		if (showShareOption)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30468_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		stopStatusBlink();
		super.onDestroy();
	}

	/**
	 * The playlist is replaced only when the manager has one loaded. An intent without TRACK_INDEX
	 * keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Load the playlist and track from the new intent.
			setIntent(intent);
			Playlist tempPlaylist = Podcast30468_PlaylistManager.getLoadedPlaylist();
			if (tempPlaylist != null)
			{
				playlist = tempPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX",
					-1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Download, cancel, delete, rewind and stop mirror the matching context menu actions.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						loadTrack(currentIndex);
						return true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();

					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

				}
				return true;
			case R.id.download: // Download only
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download: // Cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete: // Delete a cached file
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setEntryInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop: // Stop the audio service
				if (isServicePlayingPlaylist())
				{
					intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Builds the share text from the item's title, an optional parenthesised artist, album
			// and formatted date, then the URI. For example, title "Ep 5", artist "A" and album
			// "C" with no date give "Ep 5 (A, C) " followed by the URI. A date that fails to parse
			// is left out. Without a playlist the activity title is used, and without an item the
			// text is empty.
			case R.id.share:
			{
				String title = this.getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						title = audioItem.title;
						String creator = audioItem.artist;
						String category = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasCreator = (creator != null && creator.length() > 0);
						boolean hasCategory = (category != null && category.length() > 0);
						boolean hasDate = (pubDate != null && pubDate.length() > 0);
						if (hasCreator || hasCategory || hasDate)
						{
							title += " (";
							Date date;
							if (hasCreator)
							{
								title += creator;
								if (hasCategory)
								{
									title += ", " + category;
								}
								if (hasDate)
								{
									date = DateParser.parse(pubDate);
									if (date != null)
									{
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasCategory)
							{
								title += category;
								if (hasDate)
								{
									date = DateParser.parse(pubDate);
									if (date != null)
									{
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								date = DateParser.parse(pubDate);
								if (date != null)
								{
									title += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						// Append the episode URI
						title += audioItem.uri;
					}
					else
					{
						title = "";
					}
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
						title));
				startActivity(shareIntent);
				return true;
			}
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes the visibility of every item unconditionally each time the menu is prepared. Here
	 * the cancel item covers the QUEUED state as well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToTrackMenuItem != null)
		{
			if (playlist == null || audioService == null)
			{
				goToTrackMenuItem.setVisible(false);
			}
			else
			{
				boolean isServicePlayingPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				// The go-to-track item is hidden when the playlist has no current index (-1) or
				// when that index is already the one shown.
				int currentIndex = playlist.getCurrentIndex();
				goToTrackMenuItem.setVisible(isServicePlayingPlaylist &&
						currentIndex != -1 &&
						currentIndex != trackIndex);
			}
		}

		if (!downloadsEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null)
			{
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null)
			{
				deleteMenuItem.setVisible(false);
			}
		}
		else
		{
			String fileUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null && item.isDownloadable() &&
					!audioCacheService.isCached(fileUri));
			if (downloadMenuItem != null)
			{
				boolean menuIsVisible = isDownloadable && canDownload(fileUri);
				downloadMenuItem.setVisible(menuIsVisible);
			}
			if (cancelDownloadMenuItem != null)
			{
				boolean menuIsVisible = isDownloadable && isQueuedOrDownloading(fileUri);
				cancelDownloadMenuItem.setVisible(menuIsVisible);
			}
			if (deleteMenuItem != null)
			{
				boolean menuIsVisible = item != null && item.isDownloadable() && audioCacheService.isCached(
						getCurrentUri());
				deleteMenuItem.setVisible(menuIsVisible);
			}
		}

		return super.onPrepareOptionsMenu(menu);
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
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the current track index.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters. The playlist and track are loaded first, preferring the saved index over the
	 * intent's TRACK_INDEX. Then the play mode is read. The audio service is only bound, while the
	 * cache service is started and bound; a cache connection that still exists just reloads its
	 * index files. Receivers are registered only if onStop cleared them, and the seek bar is
	 * initialised last.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast30468_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX",
							-1);
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBindRequested)
		{
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding to it keeps it alive after onStop
			// unbinds, so downloads can continue in the background.
			startService(intent);
			bindService(intent, audioCacheServiceConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (audioCacheBound)
		{
			if (audioCacheService != null)
			{
				// Load the index files
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30468_cache.dat");
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver,
						intentFilter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
						intentFilter);
		}

		// Initialize the player controls
		updateSeekBar();
	}

	/**
	 * The cache is asked to save before the service reference is cleared. Both connections are
	 * unbound and their flags reset, so onStart binds again. The receivers are unregistered and
	 * set to null so onStart registers them anew, and the cached status and seek bar views are
	 * dropped so they are looked up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the cache metadata before unbinding.
		AudioCacheService.requestSave(this,
				audioCacheService);

		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheBindRequested)
		{
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister the broadcast receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	/**
	 * A white primary color is ignored, and otherwise it colors the controls and the header
	 * background. The text color is always passed to applyTintColor, where white again means
	 * "derive from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		if (primaryColor != Color.WHITE)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = ((LinearLayout) findViewById(R.id.music_controls));
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
			layout = ((LinearLayout) findViewById(R.id.episode_header));
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
}
