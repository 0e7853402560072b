/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, cancel,
 * delete, rewind and share it. On start it takes the shared playlist from
 * Podcast30461_PlaylistManager and shows the track from saved state or the TRACK_INDEX extra. It
 * then binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop requests a cache save, unbinds both services and unregisters the receivers. Commands go
 * straight to a bound service or, when none is bound, as intents through startService. Service
 * broadcasts are matched against the shown track's URI or index and drive the status text, seek
 * bar, play/pause buttons and download menu items, all read through the shared playlist and
 * trackIndex fields.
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

public class Podcast30461_Episode extends MivorioActivity 
{
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static MivorioActivity.ActivityHelper navigationHelper =
		new MivorioActivity.ActivityHelper();   
	/**
	 * Static flag checked before download is offered in the context menu and in
	 * onPrepareOptionsMenu; it starts true and nothing in this class changes it.
	 */
	private static boolean downloadEnabled = true;   

	/**
	 * Set in onCreate, which always runs before onStart, where every receiver is registered
	 * through it; onStop unregisters through the same instance.
	 */
	private LocalBroadcastManager	localBroadcastManager; 

	/**
	 * Comes from Podcast30461_PlaylistManager, or becomes the audio service's own object when the
	 * service already holds the same playlist or one adopted on connection; most helpers do
	 * nothing while it is null.
	 */
	private Playlist		playlist;
	/**
	 * Index of the shown track in playlist, with -1 meaning none; showTrack changes it only for an
	 * index that has an item, and onSaveInstanceState stores it under "Track".
	 */
	private int				trackIndex = -1;

	/**
	 * When true the share item is pinned with an icon; when false onCreateOptionsMenu removes it.
	 */
	private boolean			showShareAction = true;
	
	/**
	 * Mode used by the play button and the context menu Play entry; onStart overwrites it from
	 * PodcastPreferences.getDefaultPlayMode, so STREAM holds only until the first onStart.
	 */
	private PlayerType		playbackMode = PlayerType.STREAM;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
	 * visibility update checks each item for null.
	 */
	private MenuItem		gotoTrackItem;
	private MenuItem		downloadItem;
	private MenuItem		cancelDownloadItem;
	private MenuItem		deleteItem;
	/**
	 * These views are looked up lazily and kept; onStop clears statusText and seekBar so the next
	 * use finds them again.
	 */
	private View			buttonsLayout;
	private ImageButton		playButton;
	private ImageButton		pauseButton;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	/**
	 * Flipped by each blink tick; its value decides whether that tick shows or hides the
	 * current-time text.
	 */
	private	boolean			statusBlinkOn;

	/**
	 * Set when the audio service connects and cleared on disconnect or in onStop; serviceBinding
	 * stays true from bindService until onStop, and together the two flags keep onStart from
	 * binding twice.
	 */
	private AudioService	audioService;
	private boolean			serviceBound;
	private boolean			serviceBinding;
	
	/**
	 * Same pattern as the audio service fields: cacheBinding marks a bind in progress, cacheBound
	 * a live connection.
	 */
	private AudioCacheService audioCacheService;
	private	 boolean 		cacheBound;
	private	 boolean 		cacheBinding;

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it when
	 * null, onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Bound to the thread that creates the activity; the cache receiver uses it to restore the
	 * status text 4500 ms after a delete.
	 */
	private final Handler			handler = new Handler();

	/*
	 * Up navigation
	 */
	
	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared helper with the key "material".
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	/*
	 * Toolbar setup
	 */

	int analyticsId = -1;
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		// The base class inflates this layout; onCreate then expands the music_controls ViewStub
		// inside it.
		setContentView(R.layout.audio_episode_main);
	}

	
	/*
	 *  Custom window color handling
	 */
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		// Returning false leaves the window color alone; this activity recolors only its own
		// controls, in onToolbarSwatchReady and applyToolbarColor.
		return false;
	}

	
	/*
	 * Playback buttons initialization
	 */

	final class PlayClickListener implements View.OnClickListener
	{

		@Override
		public final void onClick(View view)
		{
			// Uses playbackMode, so the button follows the preference read in onStart.
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	};

	private PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			// pausePlayback acts only when the service plays this playlist and this very track.
			pausePlayback();
		}
	}

	private PauseClickListener		pauseClickListener = new PauseClickListener();

	
	/*
	 * AudioServiceReceiver
	 */
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{	
		/**
		 * Handles state, position, track and error broadcasts from the audio service, each
		 * filtered to the shown track.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{   
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action))
			{
				String extraState = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");

				int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0); 

				AudioItem currentTrack = intent.getParcelableExtra("com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");
				// The new state is applied only for player type 2 when the broadcast item matches
				// the playlist's current item and that current index is the shown track; any other
				// state change, for example another track of the playlist starting, falls to the
				// else branch below.
				if (playerType == 2 && playlist != null && currentTrack != null && playlist.getCurrentIndex() == trackIndex && currentTrack.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must carry an exact PlaybackState name, since Enum.valueOf
					// throws for any other string.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);

					// Playing makes the pause button visible and routes clicks on the button row
					// to pause.
					updatePlayButtons( state == AudioService.PlaybackState.Playing);

					CacheItem.CacheState newState = null;
					if ( state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startStatusBlink();
						
						// While playing, the status shows the track's cache state when one exists,
						// for example DOWNLOADED, and PLAYING only when the entry is NONE.
						newState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
					}
					else if ( state == AudioService.PlaybackState.Paused)
					{
						// stopStatusBlink starts the blink timer, so while paused the current-time
						// text flashes.
						stopStatusBlink();
						
						newState  = CacheItem.CacheState.PAUSED;
					}
					else if ( state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startStatusBlink();
						
						// The fallback STOPPED is shown by setStatusText as empty text.
						newState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						// Preparing returns early below, so the status text changes only to the
						// buffering message for a remote track that is not cached, and the goto
						// item is not refreshed.
						startStatusBlink();

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								if (item.isRemote() &&
									(audioCacheService == null || !audioCacheService.isCached(item.uri)) )
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
							
						}
						
						return;	
					}
					else
						return;
					
					setStatusText(newState);

					// The goto-track item is refreshed only when the state is Playing.
					if ( AudioService.PlaybackState.valueOf(extraState) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					// Reached also when the playlist is null or the broadcast carries no item; the
					// page then shows a stopped control set.
					resetSeekBar();
					updatePlayButtons(false);
					startStatusBlink();
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action))
			{
				String itemId = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				// Position updates are matched by file URI rather than index, so the same file
				// shown at another index still follows them.
				if (isCurrentFile(itemId))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					// The latest position is stored in the cache entry, where
					// restoreDownloadProgress and updateSeekBar read it back once the service has
					// moved on.
					if (audioCacheService != null)
						audioCacheService.setEntryInt(itemId, seekPosition);
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{   
				// nothing to update for the now playing text
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action))
			{
				// A track change to the index already shown, or in another playlist, is ignored, so
				// the page is not rebuilt on every broadcast.
				int trackIndex = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1); 
				if (trackIndex != Podcast30461_Episode.this.trackIndex && isPlaylistPlaying())
					showTrack(trackIndex);
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action))
			{
				// Error state is shown only while the audio service is bound.
				if (audioService != null)
					setStatusText(CacheItem.CacheState.ERROR);
			}
		} 
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles progress, cancel and error broadcasts from the file downloader for the shown
		 * track's URI only.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String item = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				// Broadcasts without a URI or for another file are ignored.
				if (item != null && item.length() > 0 && item.equals(getCurrentFileUri()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0);
					// With a known total the message reads "x of y" and the progress bar is
					// updated; with a total of 0 only the bytes so far are shown and the bar is
					// left as it is.
					if (totalBytes > 0)
					{
						String progressMsg = TimeFormatter.formatProgress(
							context, 
							progressBytes, 
							totalBytes, 
							context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressMsg);

						// Both byte counts go through the same conversion, so max and progress
						// share one scale; the bar stays visible while progress is below max and
						// is hidden once it reaches it.
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int max = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String progressMsg = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressMsg);
					}

					// Progress may mean the state moved from queued to downloading, so the
					// download menu items are rechecked.
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String item = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (item != null && item.length() > 0 && item.equals(getCurrentFileUri()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR".equals(action))
			{
				String item = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (item != null && item.length() > 0 && item.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					// A message from the downloader is shown inside the error_message string;
					// without one the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheState.ERROR);

					hideDownloadProgress();

					updateMenuItems();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles cache load, download, delete, cancel, error and status broadcasts, each for the
		 * shown track's URI except LOADED, which is matched by file name.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				if (filename != null )
				{
					// Only the two cache files this activity loads trigger a refresh, since
					// isCached answers for the menu may change once either is loaded.
					if ( filename.equals("audio_cache.dat") || 
						 filename.equals("Podcast30461_cache.dat") )
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String item = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				// A download start only changes which menu items apply, so nothing else is
				// touched.
				if (item != null && item.length() > 0 && item.equals(getCurrentFileUri()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String item = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (item != null && item.length() > 0 && item.equals(getCurrentFileUri()))
				{
					// A finished or already cached file hides the progress bar, refreshes the menu
					// and marks the entry DOWNLOADED.
					hideDownloadProgress();
					updateMenuItems();
					
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					
					if (item != null && audioCacheService != null && playlist != null)
					{
						int seekPosition = -1;
						if (isCurrentTrackPlaying())
							seekPosition = audioService.getCurrentPosition();
						
						// A position of -1 means the audio service is not on this track. In that
						// case only the state is stored and the saved position is kept.
						if (seekPosition != -1)
							audioCacheService.setEntryIntState(item, seekPosition, CacheItem.CacheState.DOWNLOADED);
						else
							audioCacheService.setEntryState(item, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action))
			{
				String item = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (item != null && item.length() > 0 && item.equals(getCurrentFileUri()))
				{
					// The deleted message stays for 4500 ms; the delayed runnable then replaces it
					// with the current playback or cache state.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Playing and paused states from the service take precedence over
								// the cache entry; otherwise the entry's state is shown. Without
								// either service bound the deleted message remains.
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheState.PAUSED);
									else
									{
										if (audioCacheService != null)
											setStatusText(audioCacheService.getEntryState(getCurrentFileUri()));
									}
								}
								else 
								{
									if (audioCacheService != null)
										setStatusText(audioCacheService.getEntryState(getCurrentFileUri()));
								}
								
								updateMenuItems();
							}
						}, 4500);
					}
					
					// The toast confirms deletion even if the page is left before the delayed
					// status update runs.
					Toast.makeText(Podcast30461_Episode.this, 
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String item = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (item != null && item.length() > 0 && item.equals(getCurrentFileUri()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action))
			{
				String item = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (item != null && item.length() > 0 && item.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheState.ERROR);

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String item = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (item != null && item.length() > 0 && item.equals(getCurrentFileUri()))
				{
					String status = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
					if (status != null)
					{
						// The STATUS extra must be an exact CacheState name for valueOf to accept
						// it.
						CacheItem.CacheState BS = CacheItem.CacheState.valueOf(status);
						setStatusText(BS);
						updateMenuItems();
					}
				}
			}
		}
	}

	
	/*
	 * Service connection
	 */
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Reconciles this page's playlist with the one the service holds, then refreshes seek bar,
		// menu and blink state.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the service; if it yields null the connection is
			// ignored and serviceBound stays false.
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService != null)
			{
				// serviceBinding is left true here and reset only in onStop, which unbinds
				// whenever either flag is set.
				serviceBound = true;
				updateSeekBar();
				
				if (playlist != null)
				{
					Playlist current = audioService.getPlaylist();
					// An absent or empty service playlist is simply replaced by ours with player
					// type 2.
					if(current == null || current.size() == 0)
					{
						audioService.setPlaylist(playlist);

						audioService.playerType = 2;
					}
					else
					{
						// For the same playlist this page adopts the service's object, so current
						// index and playback state are read from the copy the service updates.
						if (playlist.isSamePlaylist(current))
						{
							playlist = current;
						}
						else
						{
							AudioService.PlaybackState state = current.playbackState;
							// A different playlist is replaced only when it is not preparing,
							// playing or paused, so a session running from another playlist keeps
							// going.
							if (
								state != AudioService.PlaybackState.Preparing && 
								state != AudioService.PlaybackState.Playing &&
								state != AudioService.PlaybackState.Paused)
							{
								audioService.setPlaylist(playlist);
								
								audioService.playerType = 2; 
							}
						}
					}
					
					// The menu is rebuilt so the goto and download items reflect the now-bound
					// service.
					supportInvalidateOptionsMenu();
					AudioItem playingTrack = null;
					// When the service is paused on the shown track, the time text starts
					// flashing, as it does for a Paused broadcast.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						playingTrack = playlist.getCurrentItem();
						if (playingTrack != null)
						{
							if (playingTrack.isSameAs(audioService.getCurrentItem()))
								stopStatusBlink();
						}
					}
				}	
				else
				{
					Playlist current = audioService.getPlaylist();
					// Without a playlist of our own, the service's playlist is adopted only if it
					// is non-empty, is player type 2 and names this activity class, either exactly
					// or by containing its folder.
					if (current != null && current.size() > 0 && audioService.playerType == 2)
					{
						String ourName = Podcast30461_Episode.this.getClass().getName();
						if (ourName.equals(current.activityClassName) || 
								ourName.contains(current.folder))
						{
							playlist = current;
                            // showTrack sets trackIndex from the adopted playlist's current index
                            // and syncs the page with the service.
                            showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Android calls this only when the connection is lost unexpectedly; a normal unbind in
			// onStop clears these fields itself.
			serviceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// cacheBound is set even if the reference yields null; every later use still checks
			// audioCacheService for null.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				// "audio_cache.dat" is selected first and "Podcast30461_cache.dat" loaded after
				// it; onStart repeats both calls in this order when the service is already bound.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30461_cache.dat");
				
				 if (playlist != null)
				 {
					 AudioItem item = playlist.getItem(trackIndex);
					 if ( item != null )
					 {
						 // The status text shows the cache entry's state for the shown track.
						 updateCacheStatus(item.uri);

						 boolean currentTrackOnTop = false;
						 if (audioService != null)
						 	currentTrackOnTop = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex); 
								 
						 // The saved position is restored only when the audio service is not on
						 // this track, because updateSeekBar then shows the live position instead.
						 if (!currentTrackOnTop)
						 	restoreDownloadProgress(item.uri);
					 }

					 // Cache answers are now available, so the download, cancel and delete items
					 // are recomputed.
					 updateMenuItems();
				 }
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	
	/*
	 * Setup context menus
	 */

	private static void addContextMenuItem(ContextMenu cm, int n, int string_id)
	{
		// An item is added only if its id is not already in the menu, so a repeated build cannot
		// duplicate it; ids 11 to 19 are the ones onContextItemSelected dispatches on.
		if (cm.findItem(n) == null)
			cm.add(0, n, 0, string_id);
	}

	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both the cache service and a playlist, the menu shows only its header.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// A remote track that is not cached gets download, cancel and stream choices; local or
			// cached tracks get play choices in the else branch.
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri()))
			{
				if (downloadEnabled && canDownload(getCurrentFileUri()))
				{
					addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri()))
					addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				
				boolean canStream = false;
				CacheItem.CacheState BS = getCacheStatus(getCurrentFileUri());
				
				// Streaming is offered unless the entry is streaming, downloading, downloaded,
				// playing or paused; for example a QUEUED or NONE entry still allows it.
				canStream = !
					(BS == CacheItem.CacheState.STREAMING || 
					BS == CacheItem.CacheState.DOWNLOADING ||
					BS == CacheItem.CacheState.DOWNLOADED ||
					BS == CacheItem.CacheState.PLAYING ||
					BS == CacheItem.CacheState.PAUSED);

				if (canStream)
					addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);

				// isCurrentTrackPlaying is true only with a bound service, so audioService is
				// non-null in these calls.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
			
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					// With no service, isCurrentTrackPlaying is false and the condition
					// short-circuits, so Play is always added here.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only once the seek bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete is offered only for a cached file.
			if (audioCacheService.isCached(getCurrentFileUri()))
				addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	} 

	@Override 
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
		case 11:

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// A fresh id from IdGenerator becomes part of the play PendingIntent that the
					// cache service receives as the autoplay intent for this track.
					int uniqueId = IdGenerator.next();
					PendingIntent pendingIntent = Podcast30461.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, uniqueId);
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
					}
					else
					{
						// Without a bound cache service the same download-and-play request goes
						// out as an intent carrying the URI, autoplay flag and pending intent.
						Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileUri());
						downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(downloadIntent);
					}
					getActivityTitleForAnalytics();
				}
			}

			result = true;
			break;

		case 12:

			// Download only: no autoplay, and no pending intent in either path.
			if (audioCacheService != null)
			{
				audioCacheService.downloadFile(getCurrentFileUri(), false);
				result = true;
			}
			else
			{
				Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", 
					null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
				startService(downloadIntent);
				
				result = true;
			}
			break;

		case 13:
			// Cancel needs a bound cache service; without one the selection is consumed and
			// nothing happens.
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			result = true;
			break;

		case 14:
			// Stream forces STREAM playback whatever the preferred mode is.
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			result = true;
			break;

		case 15:
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
			result = true;
			break;

		case 16:
			// Pause applies only when the service plays the shown track.
			if (isCurrentTrackPlaying())
				pausePlayback();
			result = true;
			break;

		case 17:
			// Stop is sent whenever the service holds this playlist, even if it plays a different
			// track of it.
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			result = true;
			break;

		case 18:
			// Rewind moves the service's current track to 0 and stores 0 for it; the seek bar is
			// reset only when that track is the one shown.
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setEntryInt(audioItem.uri, 0);
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			result = true;
			break;

		case 19:
			if (audioCacheService != null)
			{
				// Deletion is confirmed asynchronously by the DELETED broadcast, which the cache
				// receiver turns into the message and toast.
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			}
			else
			{
				Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", 
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileUri());
				startService(intent); 
			}
			result = true;
			break;
			
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	} 


	/*
	 * On Create, Start, Resume
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Create the menu items
		MenuInflater menuInflater = getMenuInflater();
		// The items captured here are then shown or hidden by onPrepareOptionsMenu and
		// updateMenuItems.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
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

		// The base class receives the inflater and menu and supplies the return value.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must happen before onStart, which registers the receivers through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30461_activity_title);

		// The music_controls stub is replaced by the episode_controls layout; if inflation yields
		// no view, the stub is hidden instead.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}

		// Play, pause and the button row also open the context menu on long press, so the download
		// and stream choices are reachable from the controls.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null)
			registerForContextMenu(buttonsLayout);

		// The analytics index is looked up only once per instance.
		if (analyticsId == -1)
			analyticsId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30461");
		
		if (savedInstanceState != null)
		{
			// The playlist field is still null at this point, so showing the restored index is
			// left to onStart, which calls showTrack for any index other than -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent startingIntent = getIntent();
			if (startingIntent != null)
			{
				int trackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
				// The extra is read into a local that hides the field; showTrack stores it only if
				// the index has an item.
				playlist = Podcast30461_PlaylistManager.getPlaylist();
				showTrack(trackIndex);
			}
		}
		
		LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, container);
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor derive the color from the toolbar theme.
		applyToolbarColor(-1);
	}
	
	/**
	 * Initial color for the controls, used until applyToolbarColor overwrites it.
	 */
	private int toolbarColor = -1 & ~0x20000000;
	private int toolbarSwatchColor;
	
	@SuppressWarnings("deprecation")
	private void applyToolbarColor(int rawColor) {
		
		// For -1 the toolbar theme's background color is turned into a foreground color; if the
		// theme attribute resolves to 0, the previous color is kept.
		if (rawColor == -1) {
			int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (index != 0) {
				int color = ThemeUtils.getThemeBackgroundColor(this, index);
				color = ThemeUtils.getForegroundColor(color);
				toolbarColor = color;
			}
		} else {
			toolbarColor = rawColor;
		}
		
		// Play and pause icons are tinted with SRC_IN and the time, status, track and date texts
		// get the same color, so all controls match.
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null) 
			text.setTextColor(toolbarColor);
		text = (TextView) findViewById(R.id.status_text); 
		if (text != null)
			text.setTextColor(toolbarColor);

		text = (TextView) findViewById(R.id.time_total); 
		if (text != null)
			text.setTextColor(toolbarColor);

		text = (TextView) findViewById(R.id.track_text);
		if (text != null)
			text.setTextColor(toolbarColor);
		text = (TextView) findViewById(R.id.date_text);
		if (text != null)
			text.setTextColor(toolbarColor);

	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the backgrounds unchanged; the text color is applied in either
		// case, and -1 there again means the theme color.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarSwatchColor);
			
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarSwatchColor);
		}
		
		applyToolbarColor(textColor);
	}

	@Override
	public void onStart() {

		super.onStart();

		// The manager's playlist is used when none was adopted yet; a saved track index wins over
		// the intent's TRACK_INDEX, and -1 in both shows nothing.
		if (playlist == null)
			playlist = Podcast30461_PlaylistManager.getPlaylist();
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent startingIntent = getIntent();
				if (startingIntent != null)
				{
					int trackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		// The preferred mode is read again on every start, so a change made in the preferences
		// screen applies on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Binding uses the START action with player type 2; BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", 
					null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			
			bindService(serviceIntent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			startService(serviceIntent);
			bindService(serviceIntent, cacheServiceConnection, android.content.Context.BIND_AUTO_CREATE | android.content.Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// Already bound: the two cache files are selected and loaded again so the entries are
			// current.
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30461_cache.dat");
			}
		}
		

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
			// Each filter also requires CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);	

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);	

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED"); 
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED"); 
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT);	

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// The service may not be connected yet; onServiceConnected calls updateSeekBar again once
		// it is.
		updateSeekBar();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent lets later getIntent calls see the new extras; the playlist is replaced
			// only when the manager has one, and an index of -1 leaves the shown track.
			setIntent(intent);
			Playlist playlist = Podcast30461_PlaylistManager.getPlaylist();
			if (playlist != null)
				this.playlist = playlist; 
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, container);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Stops blink ticks so the runnable does not keep toggling a view of a destroyed activity.
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}


	/*
	 * Options menu buttons
	 */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto is visible only when the service holds this playlist and its current index is a
		// real track other than the shown one.
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				 
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(
					(playing && currentIndex != -1 && currentIndex != trackIndex));
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Download shows for a remote uncached file that canDownload allows, cancel while it is
		// queued or downloading, delete once it is cached; without the cache service or a playlist
		// all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String currentFile = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean supportsDownload =
					item != null && item.isRemote() && !audioCacheService.isCached(currentFile);

			if (downloadItem != null)
				downloadItem.setVisible(supportsDownload && canDownload(currentFile));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(supportsDownload && isQueuedOrDownloading(currentFile));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30461_activity_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		Intent intent = null;
		switch (item.getItemId())
		{
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			result = true;
			break;
			
		case R.id.goto_current_track:
			if (playlist != null)
			{
				// A current index of -1 means the playlist has no playing track, which is reported
				// by toast.
				int currentIndex = playlist.getCurrentIndex();
				if ( currentIndex != -1 )
					showTrack(currentIndex);
				else
				{
					String msg = getString(R.string.no_current_track);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
			
		case R.id.download:
			// Same download as context item 12: no autoplay.
			if (audioCacheService != null)
			{
				audioCacheService.downloadFile(getCurrentFileUri(), false);
			}
			else
			{
				intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", 
					null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
				startService(intent);
				// Cleared so the startActivity call at the end is not run with this service
				// intent.
				intent = null;
			}
			result = true;
			break;
			
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			result = true;
			break;
			
		case R.id.rewind:
			// Same rewind as context item 18.
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setEntryInt(audioItem.uri, 0);
				}

				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			result = true;
			break;
			
	    case R.id.stop:

	    	// Same stop as context item 17.
	    	if (isPlaylistPlaying())
			{
				Intent service = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(service);
			}
	    	result = true;
	    	break;
	    	
		case R.id.delete:
			if (audioCacheService != null)
			{
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			}
			else
			{
				intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", 
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
				// Cleared so the startActivity call at the end is not run with this service
				// intent.
				intent = null;
			}
			result = true;
			break;
			
		case R.id.share:
			String url = "";
			// Without a playlist the shared text is the activity title.
			String message = getTitle().toString();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					message = audioItem.title;
					
					String author = audioItem.artist;
					String date = audioItem.date;
					String album = audioItem.album;
					
					boolean haveAuthor = (author != null && author.length() > 0);
					boolean haveAlbum = (album != null && album.length() > 0);
					boolean haveDate = (date != null && date.length() > 0);
					
					// The message becomes "title (author, album, date) " followed by the URI; for
					// example author "A", album "B" and an unparseable date give "T (A, B) " plus
					// the URI, since a date that DateParser cannot read is dropped.
					if (haveAuthor || haveAlbum || haveDate)
					{
						message += " ("; 
						if (haveAuthor)
						{
							message += author;
							if (haveAlbum)
								message += ", " + album;
							if (haveDate)
							{
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
									message += ", " + android.text.format.DateUtils.formatDateTime(this, parsedDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (haveAlbum)
						{
							message += album;
							if (haveDate)
							{
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
									message += ", " + android.text.format.DateUtils.formatDateTime(this, parsedDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (haveDate)
						{
							Date parsedDate = DateParser.parse(date);
							if (parsedDate != null)
								message += android.text.format.DateUtils.formatDateTime(this, parsedDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
						}
						message += ")"; 
					}
					
					message += " ";
					
					url = message + audioItem.uri;
				}
				// With a playlist the shared text is url, which already contains the title,
				// details and URI.
				message = url;
			}
			
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text is wrapped in the listening_to string and sent as plain text.
			intent.putExtra(Intent.EXTRA_TEXT,  getString(R.string.listening_to, message));
			
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		// Only the preferences and share cases leave an intent here, and it is started as an
		// activity.
		if (intent != null)
		{
			startActivity(intent);
			intent = null;
		}

		return result;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The save is requested while the cache service reference is still set, before unbinding
		// clears it.
		AudioCacheService.requestSave(this, audioCacheService);

		// serviceBinding counts too, so a bind still in progress is also cancelled.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;				
			audioService = null;
		}
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The next lookup then finds these views again.
		statusText = null;
		seekBar = null;
	}


    /*
     * Auxiliary functions
     */

	private boolean isPlaylistPlaying()
	{
		// True when the service holds this playlist, whichever track of it is current.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String fromUri)
	{
		boolean result = false;
		if (audioCacheService == null)
			result = false;
		else
		{
			CacheItem.CacheState BS = audioCacheService.getEntryState(fromUri);

			// Only DOWNLOADING counts here; updateMenuItems uses this for the cancel item.
			result = (BS == CacheItem.CacheState.DOWNLOADING);
		}
		return result;
	}

	private boolean isQueuedOrDownloading(String fromUri)
	{
		boolean result = false;
		if (audioCacheService == null)
			result = false;
		else
		{
			CacheItem.CacheState BS = audioCacheService.getEntryState(fromUri);

			// Also counts QUEUED; the context menu and onPrepareOptionsMenu use this for cancel.
			result = (BS == CacheItem.CacheState.QUEUED || BS == CacheItem.CacheState.DOWNLOADING);
		}
		return result;
	}

	private boolean canDownload(String uri)
	{
		boolean result = true;
		if (audioCacheService == null)
			result = false;
		else
		{
			CacheItem.CacheState BS = audioCacheService.getEntryState(uri);

			// Without the cache service nothing can be downloaded; otherwise queued, downloading,
			// downloaded or playing entries block it, while for example PAUSED, ERROR or NONE
			// allow it.
			result = !(BS == CacheItem.CacheState.QUEUED ||
					BS == CacheItem.CacheState.DOWNLOADING ||
					BS == CacheItem.CacheState.DOWNLOADED ||
					BS == CacheItem.CacheState.PLAYING);
		}
		return result;
	}

	private CacheItem.CacheState getCacheStatus(String uri)
	{
		// NONE stands in for every URI while the cache service is unbound.
		return
				(audioCacheService != null) ?
						(audioCacheService.getEntryState(uri)) : CacheItem.CacheState.NONE;
	}

	// Cached state of the item, or the given default when there is none
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState _default)
	{
		CacheItem.CacheState state = (audioCacheService != null) ?		
				audioCacheService.getEntryState(uri) : CacheItem.CacheState.NONE;
		return (state != CacheItem.CacheState.NONE) ? state : _default;
	}


	/*
	 * Operations, common for UI buttons and context menu
	 */

	private void startPlayback(PlayerType playerType)
	{
		// Only a valid index is played; setting the playlist's current index first makes it the
		// track the service plays.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			playlist.setCurrentIndex(trackIndex);
			if (audioService != null)
			{
				// The service gets this playlist, player type 2 and keep-alive before any play
				// intent is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.enableKeepAlive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item == null)
				return;

			// Assets and expandable types play directly; the seek bar position is sent as SEEK_TO
			// and stored in the cache entry.
			if (item.isAsset() || item.type.isExpandable())
			{
				Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null)
					audioCacheService.setEntryInt(item.uri, seekPosition);
				setStatusText(CacheItem.CacheState.PLAYING);
				startAndBindService(intent);
			}
			else if (!item.type.isLiveStream() && item.isRemote())
			{
				if (audioCacheService == null)
				{
					// Without the cache service remote playback cannot be decided, so only a toast
					// is shown.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
				else if (audioCacheService.isCached(item.uri))
				{
					Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
					audioCacheService.setEntryInt(item.uri, seekPosition);
					// Status is STREAMING when the service is already streaming this file, else
					// PLAYING.
					setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
							? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					startAndBindService(intent);
				}
				else if (playerType == PlayerType.STREAM)
				{
					Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
					audioCacheService.setEntryInt(item.uri, seekPosition);
					// Status is PLAYING when the service already plays this file locally, else
					// STREAMING.
					setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocal()
							? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
					startAndBindService(intent);
				}
				else if (canDownload(item.uri))
				{
					String uri = item.uri;
					if (uri != null && uri.length() > 0)
					{
						// Download requires external storage; the position is stored first so
						// playback after download can resume there.
						if (StorageUtils.isExternalStorageAvailable())
						{
							audioCacheService.setEntryInt(item.uri, getSeekPosition());
							if (!audioCacheService.downloadFile(uri, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			// Only the track the service plays can be paused; the cache entry is set to PAUSED,
			// then the pause goes to the service as an intent.
			boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
			if (playingThisTrack)
			{
				if (audioCacheService != null)	
					audioCacheService.setEntryState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

				Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE",
						null, getApplicationContext(), AudioService.class);
				startService(intent);	
			}
		}
	}

	private void startAndBindService(Intent intent)
	{
		// Starting keeps the service alive after unbinding; it is bound only if not bound yet, and
		// when already bound the seek bar is refreshed at once.
		startService(intent);
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	private boolean isCurrentTrackPlaying()
	{
		// True only when the service holds this playlist and its track index is the shown one.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	private boolean isCurrentFile(String filename)
	{
		// Null or empty names never match.
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri()));
	}


	/*
	 * View manipulation
	 */

	private SeekBar getSeekBar()
	{
		// Found lazily; onStop clears the field, so the next call looks it up again.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Only a saved position above zero is applied. Zero or less resets the seek bar to 0.
	 */
	private void restoreDownloadProgress(String uri)
	{
		if (audioCacheService != null)
		{
			// A saved position such as 65000 is shown on the bar and as text through
			// TimeFormatter.formatTime.
			int seek = audioCacheService.getEntryInt(uri);
			if (seek > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seek);
				setCurrentTime(TimeFormatter.formatTime(seek));
			}
			else if (getSeekBar() != null)
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	private void setCurrentTime(String str)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(str);
	}

	private void setTotalTime(String str)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(str);
	}

	private void setStatusText(CacheItem.CacheState status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY show as empty text; every other state shows its label.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	private void setStatusMessage(String string)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(string);
	}

	private void updateCacheStatus(String uri)
	{
		// Without the cache service the status text is left as it is.
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = getCacheStatus(uri);
			setStatusText(status);
		}
	}

	private int getSeekPosition()
	{
		// The seek bar's progress, or 0 when the bar is missing.
		int result = 0;
		if (getSeekBar() != null)
			result = seekBar.getProgress();
		return result;
	}

	private void updateGotoTrackItem()
	{	
		if (gotoTrackItem != null)
		{       
			// The item is changed and the menu invalidated only when visibility differs, so
			// frequent broadcasts do not rebuild the menu each time.
			boolean prevVisible = gotoTrackItem.isVisible();
			
			boolean visible = this.playlist != null && this.audioService != null;
			if (visible)
				visible = (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack(); 
						
			if (prevVisible != visible)
			{
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}	

	private String getCurrentFileUri()
	{
		// Empty when there is no playlist or no item at trackIndex.
		String result = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				result = item.uri;
		}
		return result;
	}

	private void resetSeekBar() 
	{
		// Unlike updateSeekBar, this clears the time text even if the bar is missing.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Runs while the service plays or is paused; it shows the position only for the shown track
	 * and reposts itself every 1000 ms only while playing, so a pause gives one last update.
	 */
	private final Runnable  progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null && 
					(audioService.isPlaying() || audioService.isPaused()))
			{
				
				boolean playingThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				if (playingThisTrack)
				{
					int seekPosition = audioService.getCurrentPosition();
					// A position of 0 or less is shown as 0 and "0:00".
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}	

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * true hides play, shows pause and makes a tap on the button row pause; false does the
	 * opposite. Callers pass whether the shown track is playing.
	 */
	private void updatePlayButtons(boolean paused)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);

		if (buttonsLayout != null)
		{
			buttonsLayout.setOnClickListener((paused ? pauseClickListener : playClickListener));
		}
		if (playButton != null)
			playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
	}

	private void stopStatusBlink()
	{
		// Starting the timer makes the current-time text flash; it is called when playback is
		// paused.
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void startStatusBlink()
	{
		// Stops the flashing and leaves the time text visible; it acts only once the time view has
		// been found.
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each tick shows or hides the current-time text according to statusBlinkOn and then flips the
	 * flag.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility((statusBlinkOn ? View.VISIBLE : View.INVISIBLE));

				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	private void updateMenuItems()
	{
		boolean needToInvalidateMenu = false;
		
		// Without the cache service or a playlist all three items are hidden.
		if (audioCacheService != null && playlist != null)
		{
			String currentFile = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean supportsDownload =
					item != null && item.isRemote() && !audioCacheService.isCached(currentFile);

			if (downloadItem != null)
			{
				// Changes are collected so the menu is invalidated at most once;
				// onPrepareOptionsMenu then recomputes all three items.
				boolean needVisible = 
					(supportsDownload && canDownload(currentFile));
				boolean isVisible = downloadItem.isVisible();
				
				if (isVisible != needVisible)
				{
					downloadItem.setVisible(needVisible);
					needToInvalidateMenu = true;
				}
				
			}
			if (cancelDownloadItem != null)
			{
				boolean needVisible =                 
					(supportsDownload && isDownloading(currentFile));
				boolean isVisible = cancelDownloadItem.isVisible();
				
				if (isVisible != needVisible)
				{
					cancelDownloadItem.setVisible(needVisible);
					needToInvalidateMenu = true;
				}
			}
			if (deleteItem != null)
			{
				boolean needVisible = audioCacheService.isCached(getCurrentFileUri());
				boolean isVisible = deleteItem.isVisible();
				
				if (isVisible != needVisible)
				{
				deleteItem.setVisible(needVisible);
				needToInvalidateMenu = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					needToInvalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					needToInvalidateMenu = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					needToInvalidateMenu = true;
				}
			}
		}
		
		if (needToInvalidateMenu)
			supportInvalidateOptionsMenu();
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Only drags by the user seek; setProgress calls from the updater have fromUser false
			// and so do not feed back into the service.
			if (fromUser && audioService != null)
			{
				boolean playingThisTrack =  
					playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				
				if (playingThisTrack)
					audioService.seekTo(progress);
				
				// The position is shown and stored even when the track is not playing, so later
				// playback starts from it through getSeekPosition.
				setCurrentTime(TimeFormatter.formatTime(progress));
				
				if (audioCacheService != null)
					audioCacheService.setEntryInt(getCurrentFileUri(), progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0)
		{
		}
	};


	/*
	 * Show track info, start- & stop playback
	 */

	private final void showTrack(int trackIndex)
	{
		// Nothing is shown without a playlist, and an index with no item leaves trackIndex and the
		// page unchanged.
		if (this.playlist == null)
			return;

		AudioItem trackItem = this.playlist.getItem(trackIndex);

		if (trackItem != null)
		{
			this.trackIndex = trackIndex;

			String title = trackItem.title;
			String description = trackItem.description;

			String date = "";
			String author = (trackItem.artist != null) ? trackItem.artist : "";

			if (trackItem.date != null && trackItem.date.length() > 0)
			{
				Date parsedDate = DateParser.parse(trackItem.date);
				Date now = new Date();
				// A parsed date is shown relative to now with abbreviated units; a date that
				// cannot be parsed is shown as stored.
				if (parsedDate != null)
					date = android.text.format.DateUtils.getRelativeTimeSpanString(
							parsedDate.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, 
							android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
				else
					date = trackItem.date;
			}

			TextView statusView = null;

			statusView = (TextView)findViewById(R.id.title_text);
			if (statusView != null)
				statusView.setText(title);

			statusView  = (TextView)findViewById(R.id.track_text);
			
			if (this.trackIndex != -1 && this.playlist != null)
			{
				// Positions are shown one-based: index 0 of 12 tracks passes 1 and 12 to x_of_y.
				String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
				if (statusView != null)
				{
					statusView.setText(trackText);
					statusView.setVisibility(View.VISIBLE);
				}
			}
			else if (statusView != null)
				statusView.setVisibility(View.GONE);

			statusView  = (TextView)findViewById(R.id.date_text);
			if (date != null && date.length() > 0)
			{
				if (statusView != null)
				{
					statusView.setText(date);
					statusView.setVisibility(View.VISIBLE);
				}
			}
			else if (statusView != null)
				statusView.setVisibility(View.GONE);

			statusView = (TextView)findViewById(R.id.description_text);
			if (statusView != null)
				statusView.setText(description != null ? description : getString(R.string.no_description));

			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			View divider = findViewById(R.id.artist_line);
			statusView = (TextView)findViewById(R.id.artist_text);
			// A missing artist becomes empty text, which hides the heading, divider and artist
			// text.
			if (author.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (statusView != null)
				{
					statusView.setText(author);
					statusView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (statusView != null)
					statusView.setVisibility(View.GONE);
			}

			updateCacheStatus(trackItem.uri);
			// The download bar stays only while the entry is DOWNLOADING.
			if (getCacheStatus(trackItem.uri) != CacheItem.CacheState.DOWNLOADING)
				hideDownloadProgress();

			if (trackItem.duration > 0)
			{
				setTotalTime(TimeFormatter.formatSeconds(trackItem.duration));
				if (getSeekBar() != null)
					seekBar.setMax(trackItem.duration * 1000);
			}
			// The saved position is shown first; syncWithAudioService then switches to the live
			// one when the service plays this track.
			restoreDownloadProgress(trackItem.uri);

			updateGotoTrackItem();
			updateMenuItems();
			syncWithAudioService();

			getActivityTitleForAnalytics();
			new StringBuilder("Podcast (").append(AppInfo.getAppName(this, analyticsId)).append(")");
		}
	}

	private void syncWithAudioService()
	{
		// Without a bound service the buttons and status keep what showTrack and the cache set.
		if (audioService != null)
		{
			boolean current = isCurrentTrackPlaying();
			updatePlayButtons(current && audioService.isPlaying());

			// A track the service does not play gets a null state, which reaches the final else
			// and leaves the status text unchanged.
			AudioService.PlaybackState state = current ? audioService.getState() : null;
			
			CacheItem.CacheState newState = null;
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startStatusBlink();
				
				newState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopStatusBlink();
				newState = CacheItem.CacheState.PAUSED;
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				startStatusBlink();
				
				newState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startStatusBlink();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (item.isRemote() &&
							(audioCacheService == null || !audioCacheService.isCached(item.uri)) )
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
					
				}
				return;	
			}
			else
				return;
			setStatusText(newState);
		}
	}

	private void updateSeekBar() 
	{
	    // The view is looked up on every call rather than lazily.
	    seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean playingThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			
			// A prepared service on the shown track supplies max, position and total time; every
			// other case falls back to the saved position.
			if (audioService.isPrepared() && playingThisTrack)
			{
				seekBar.setMax(audioService.getDuration());
				
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				else 
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				
				// Starts the once-a-second updater while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// The saved cache position is shown; without cache service or item only the bar is
				// reset to 0.
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null)
				{
					int seek = audioCacheService.getEntryInt(item.uri);
					if (seek > 0)
					{
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter.formatTime(seek));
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
			
			// The listener is attached only here, so user seeks take effect after updateSeekBar
			// has run with a bound service.
			seekBar.setOnSeekBarChangeListener(seekBarListener);

			// Shows the pause button only when the service is playing the shown track.
			updatePlayButtons(playingThisTrack && audioService.isPlaying());
		}
	}

}
