/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through a bound
 * audio playback service and a bound audio cache service. onStart binds both services and
 * registers four local broadcast receivers; onStop saves state, then unbinds and unregisters them.
 * The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by a playlist manager service. That service's broadcasts replace the playlist,
 * reconcile it with the audio service and redraw the list. A background CacheSyncTask matches
 * cache entries against stored files after each service connection or cache file load. Taps,
 * context menu entries and toolbar buttons become service intents or direct service calls.
 */
package com.mivorio.dev341420.app415676;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev341420.app415676.CacheItem.CacheState;
import com.mivorio.dev341420.app415676.Playlist.AdvanceReason;
import com.mivorio.dev341420.app415676.Playlist.LoadMode;
import com.mivorio.dev341420.app415676.Playlist.RepeatMode;
import com.mivorio.dev341420.app415676.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Main activity for playing a list of audio tracks.
 */
public class Podcast30472 extends MivorioActivity
        implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {
    /**
     * Name of the stored playlist file. The load, save and expand requests and the load intent
     * nested in every play intent all pass this same name, so they refer to one stored playlist.
     */
    public static final String PLAYLIST_FILENAME = "Podcast30472_playlist.json";
	/**
	 * Second cache file. It is merged into the cache service after "audio_cache.dat" is selected,
	 * and a LOADED broadcast naming either file restarts the cache sync.
	 */
	public static final String CACHE2_FILENAME = "Podcast30472_cache.dat";

	/**
	 * Shared helper that isParentReachable asks whether the "material" parent can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();

	/**
	 * Wraps buildPlayIntent in a service PendingIntent so another component can start playback
	 * later. The download-and-play menu action hands it to the cache service as the intent to fire
	 * once the download is done.
	 */
	static PendingIntent getPlayPendingIntent(Context context,
													 Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent serviceIntent = buildPlayIntent(context, playlist, trackIndex, title);
		// The caller chooses requestCode. Reusing one with an equal intent returns the earlier
		// PendingIntent and its original extras, so callers pass IdGenerator.next().
		return PendingIntent.getService(context, requestCode, serviceIntent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
	 * playlist id when there is a playlist, the manager prefix, the title when one is given, and a
	 * nested PendingIntent that starts a playlist load from PLAYLIST_FILENAME.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
		// The value 2 is the same one this activity assigns to audioService.playerType wherever it
		// hands over a playlist.
		serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
		}

		String managerPrefix = Podcast30472_PlaylistManager.getPrefix();
		serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
		// A null or empty title leaves the extra out rather than sending a blank string.
		if (title != null && !title.isEmpty()) {
			serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
		}

		Intent loadIntent = Podcast30472_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// The nested load intent takes its own request code from IdGenerator.next(), so it does
		// not collide with the outer play PendingIntent or with earlier load intents.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
		serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return serviceIntent;
	}

	
	/**
	 * Service instance taken from the binder on connect. It is null before binding, when the
	 * binder's reference is gone, and after onDestroy, so callers check it before use.
	 */
	private AudioService audioService;
		
	/**
	 * Set once onServiceConnected runs. onServiceDisconnected clears it, while audioService itself
	 * keeps its value.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set when bindService is called and before the connection arrives. onStop unbinds if either
	 * flag is set, so a bind still in flight is also released.
	 */
	private boolean audioServiceBinding = false;
	/**
	 * -1 means the app name resource has not been resolved yet. onCreate fills it in, and the
	 * share actions use it for their fallback text.
	 */
	int appNameId = -1;
	/**
	 * Current playlist. It is swapped for the service's own object when the two match on connect,
	 * and replaced by the manager's loaded playlist on LOADED and EXPANDED broadcasts.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Together with pendingPermissionItem, this remembers the ringtone type (1 ringtone, 2
	 * notification, 3 alarm) and the track index across permission prompts and the settings
	 * screen. -1 means nothing is pending; each cancel, denial or completion resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	
	/**
	 * Dialog ids for showDialog. Showing DIALOG_GET_TRACK_INFO starts a lookup in onPrepareDialog,
	 * and the lookup's result removes it and shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Gates the download and download-and-play entries of the item context menu.
	 */
	private static boolean downloadOptionsEnabled = true;
	
	/**
	 * Running cache sync task. Each place that starts a new one cancels the previous one first,
	 * and onStop cancels it and clears the field.
	 */
	private Podcast30472.CacheSyncTask cacheSyncTask;
	
	
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Last status message, saved in instance state and shown again by onCreate.
	 */
	private String statusText;
	/**
	 * Item whose info lookup is in progress. It is saved as "GettingTrackInfo" so a recreated
	 * activity can see that a lookup was under way, and it is cleared when the result is shown or
	 * the progress dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Lookup task for pendingTrackItem. Cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoLoader trackInfoTask;
	/** Whether the refresh progress should be started once the refresh menu item exists */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
	 * and saved as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the playlist comes from the playlist manager. onRestart and onStop do their playlist
	 * work only when this is true.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the info dialog is up; its OK button or a cancel clears it. onSaveInstanceState
	 * keeps it and the dialog's text and scroll position.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, read live in onSaveInstanceState and applied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
    /**
     * View inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll view.
     */
    private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri of the last live stream whose lookup came back empty. A later request for the same uri
	 * skips the download and shows the item with an empty result. It is saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * One toast is reused so a new repeat-mode message replaces the one still showing instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private int pendingFlags = -536870913;
	private int currentFlags = -536870913;
	/**
	 * Toolbar colour last reported by onToolbarSwatchReady; a report of -1 leaves it unchanged.
	 */
	private int toolbarSwatch;
	/** Indicates whether the first track should be played after a fresh launch */
	private boolean freshLaunch;
	/** Indicates whether onStop is the result of simply rotating the screen
	 * vs. exiting the app */
	private boolean retainingConfig;
	/**
	 * Cache service binding flags and reference, handled like the audio ones. onStop unbinds and
	 * clears cacheService after asking the service to save.
	 */
	private boolean cacheServiceBinding;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest cacheListener;
	/**
	 * Receivers are created and registered in onStart only while their field is null, then
	 * unregistered and nulled in onStop, so none is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These three flags gate context menu groups 1, 2 and 3, which set the ringtone, notification
	 * sound and alarm sound.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the context menu share entry and its handling. shareMenuVisible decides
	 * whether the options menu keeps its share action.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Set in onCreate. The service connections, receivers and playTrack call getAdapter() on it
	 * without a null check, so it must exist before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/** Refresh menu item, or null when the menu has none */
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether the next blink shows or hides the elapsed time view.
	 */
	private boolean blinkOn = false;
	/**
	 * Handler bound to the thread that creates the activity. Lookup results post their dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/** Track to play automatically after playlist is shown */
	private int autoPlayTrack = -1;

	/** Connection to the audio playback service. */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs once the audio service is bound. It reconciles playlists, restarts the cache sync
		// and may start auto-play before refreshing the menu.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; if that reference is empty,
			// audioService stays null and the playlist work below is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				// Use the service's playlist if it matches ours, otherwise hand ours to the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that is non-empty but does not match ours is left as it is,
				// and ours is not handed over.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Adopting the service's object means the list shows the service's current
						// index and playback state, and later changes through either reference
						// affect both.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setPlayFromCache(true);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayFromCache(true);
				}

				// The sync's per-track playing and paused states depend on the audio service,
				// which is only now available, so any earlier run is replaced.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
				cacheSyncTask.execute();
				}

				// An explicit AutoPlayTrack from the launching intent wins over the fresh-launch
				// default of track 0. Both flags are cleared so playback starts only once per
				// launch. As in refreshPlaylistView, a track starts only if the service is stopped,
				// or paused on another playlist.
				boolean mayAutoPlay = audioService.isStopped()
				  || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					freshLaunch = false;
				} else if (freshLaunch) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					freshLaunch = false;
				}
			}

			// Lets onPrepareOptionsMenu recompute whether "go to current track" is shown now that
			// the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its value until onDestroy.
			audioServiceBound = false;
		}
	};
	
	/** Defines callbacks for cache service binding, passed to bindService() */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Runs once the cache service is bound. It loads the cache files, attaches the service to
		// the adapter and restarts the sync.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			// The main cache file is selected before the second file is merged into it; a LOADED
			// broadcast for either name restarts the sync again.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge(CACHE2_FILENAME);
			// Playing from cache is enabled only when the audio service is already playing a
			// playlist that matches ours.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
				audioService.setPlayFromCache(true);
			}
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				// Gives the adapter the cache so each row can show its download state.
				adapter.setCache(cacheService);
			}
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// Detaches the cache from the adapter so rows stop reading a service that is gone. The
		// cacheService field itself is cleared only in onStop.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheListener = null;
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheRequest) null);
			}
		}
	};

	/** Toggles the elapsed time view on and off. */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		// Flips the elapsed time view each run. blinkOn starts false, so the first run hides the
		// view and the second shows it again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/** Updates the seek bar and elapsed time every second while playing. */
	private Runnable progressUpdater = new Runnable() {
		// Pushes the service position into the seek bar and elapsed time, then reposts itself
		// after 1000 ms only while the service is playing. A position of -1 is still passed to the
		// bar, and the time shows "0:00".
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(Podcast30472.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	public void onItemClick(int itemIndex) {
		// A negative index is ignored. The playlist is left with the manager before launch so the
		// episode screen can read it, and the start goes through AdManager.
		if (itemIndex < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast30472_Episode.class);
		// CLEAR_TOP brings an existing episode screen forward and removes anything above it,
		// instead of stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
		Podcast30472_PlaylistManager.setLoadedPlaylist(playlist);
		AdManager.launch(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (cacheService != null) {
			if (item != null && item.isRemote() && !item.isAsset() && !cacheService.isCached(item.uri)) {
				if (downloadOptionsEnabled) {
					CacheState state;
					// Download is offered unless the entry is queued, downloading, downloaded or
					// playing. For example, an entry in STREAMING gets only "download", because
					// "download and play" is held back while it streams.
					boolean canDownload = cacheService != null
					  && (state = cacheService.getEntryState(item.uri)) != CacheState.QUEUED
					  && state != CacheState.DOWNLOADING
					  && state != CacheState.DOWNLOADED
					  && state != CacheState.PLAYING;
					if (canDownload) {
						if (cacheService.getEntryState(item.uri) != CacheState.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}

				// Cancel appears only for an entry whose state is DOWNLOADING.
				if (cacheService != null && cacheService.getEntryState(item.uri) == CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheState streamState;
				// Streaming is offered unless the entry already streams, downloads, is downloaded
				// or plays. A QUEUED entry therefore gets "stream" but no download entries.
				boolean canStream = cacheService != null
				  && (streamState = cacheService.getEntryState(item.uri)) != CacheState.STREAMING
				  && streamState != CacheState.DOWNLOADING
				  && streamState != CacheState.DOWNLOADED
				  && streamState != CacheState.PLAYING;
				if (canStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}

				// A row counts as current only when the service holds a matching playlist and the
				// row is that playlist's current index.
				boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
				  && playlist.isCurrentIndex(position);
				if (isCurrent && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getEntryInt(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
				  && playlist.isCurrentIndex(position);
				// Here the state comes from the playlist's playbackState, which
				// syncPlaylistWithAudio copies from the service, rather than from the service
				// itself.
				AudioService.PlaybackState state = playlist.playbackState;
				// Play is offered for any row except the current one while it is Playing.
				if (!isCurrent || state != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrent) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getEntryInt(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only when the cache holds a file for this uri.
				if (item != null && cacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added for every position once the playlist checks pass, whether or not a cache
		// service is bound.
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * This builds the share text "title (album, artist, date) uri" and leaves out any parts that
	 * are empty. For example, title "Ep 1", album "Show" and artist "Host" with no date give "Ep 1
	 * (Show, Host) <uri>". With no title only the uri is used, and a null item gives an empty
	 * title. A non-empty result is then wrapped in the listening_to string; an empty one is
	 * returned as it is.
	 */
	private String describeItem(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String releaseDate = audioItem.date;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveReleased = releaseDate != null && releaseDate.length() > 0;
				if (haveAlbum || haveArtist || haveReleased) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveReleased) {
							Date date = DateParser.parse(releaseDate);
							title += ", " + DateUtils.formatDateTime(this,
							  date.getTime(), DateUtils.FORMAT_SHOW_DATE
							  | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						title += artist;
						if (haveReleased) {
							Date date = DateParser.parse(releaseDate);
							title += ", " + DateUtils.formatDateTime(this,
							  date.getTime(), DateUtils.FORMAT_SHOW_DATE
							  | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveReleased) {
						Date date = DateParser.parse(releaseDate);
						title += DateUtils.formatDateTime(this,
						  date.getTime(), DateUtils.FORMAT_SHOW_DATE
						  | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// On this branch title is never empty, so a space always separates the description
				// from the uri.
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
			} else {
				title = "";
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				}
			}
		} 		
		
		// Returns an empty string rather than wrapping nothing, so callers can test length() and
		// fall back to the app name.
		String message = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		return message;
	}
	
	/**
	 * Stores the request first so the dialog listeners, onActivityResult and
	 * onRequestPermissionsResult know what to finish. The permission request code equals type,
	 * which onRequestPermissionsResult switches on. With the permission already granted, the sound
	 * is set at once; for example type 2 calls setRingtone with TYPE_NOTIFICATION.
	 */
	private void setRingtoneWithPermission(int type, int itemIndex) {
		
		pendingPermissionRequest = type;
		pendingPermissionItem = itemIndex;

		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(this,
		  Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// The rationale path asks through a confirm dialog first; OK requests the permission
			// using pendingPermissionRequest as the code, and cancel or the negative button drops
			// the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale( this,
			  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display dialog explaining that we need permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
				  new DialogInterface.OnClickListener() {
					  @Override
					  public void onClick(DialogInterface dialog, int which) {
						  switch (which) {
							  case DialogInterface.BUTTON_POSITIVE:
								  ActivityCompat.requestPermissions(Podcast30472.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
								  break;

							  case DialogInterface.BUTTON_NEGATIVE:
							  default:
								  pendingPermissionRequest = -1;
								  pendingPermissionItem = -1;
								  break;
						  }
					  }
				  }, new DialogInterface.OnCancelListener() {
					  @Override
					  public void onCancel(DialogInterface dialogInterface) {
						  pendingPermissionRequest = -1;
						  pendingPermissionItem = -1;
					  }
				  });

			} else {

				// No explanation needed, we can simply request the permission.
				ActivityCompat.requestPermissions(this,
				  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				  type);
			}

		} else {

			// Any type other than 1, 2 or 3 sets nothing but still clears the pending values.
			switch (type) {
			case 1:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	/** Starts background task to load playlist if we haven't recently loaded it. */
	private void requestPlaylistLoad(long maxAgeMillis) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles. onCreate passes a maximum age of 0 while track info is
		// shown or being fetched, and one day otherwise.
		Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.action.LOAD", null,
		  this, Podcast30472_PlaylistManager.class);
		String filename = Podcast30472.PLAYLIST_FILENAME;
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
		  filename);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clearing the lookup fields first means onSaveInstanceState no longer records a lookup in
	 * progress. The dialog work is posted to the handler, so it runs on that thread whichever
	 * thread delivers the result.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
		
		pendingTrackItem = null;
		trackInfoTask = null;
		if (handler != null) {
			 handler.post(new Runnable() {

				 @Override
				 public void run() {

					 Podcast30472.this.removeDialog(DIALOG_GET_TRACK_INFO);
					 String shoutcastInfo = "";
					 String lineSeparator = System.getProperty("line.separator");
					 // Compared by identity with TrackResult.empty(), so only that exact object or
					 // null counts as no result.
					 if (trackResult == null || trackResult == TrackResult.empty()) {
						 trackInfoTitle = item.title;
					 } else {
						 String shoutcastTitle = trackResult.getSongTitle();
						 if (shoutcastTitle.length() > 0) {
							 // The stream's song title goes after the item title with two line
							 // separators between them; an empty song title keeps the item title
							 // alone.
							 trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastTitle;
						 } else {
							 trackInfoTitle = item.title;
						 }

						 // A non-zero status reads as online and zero as offline. The listener,
						 // peak, maximum and bitrate lines follow, one per line.
						 String status = trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						 shoutcastInfo = status
						   + lineSeparator + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)
						   + lineSeparator + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
						   + lineSeparator + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
						   + lineSeparator + getString(R.string.metadata_bitrate, trackResult.bitrate);
					 }
					 trackInfoShoutcast = shoutcastInfo;
					 // Artist, album and year are set empty, so onPrepareDialog hides those three
					 // sections.
					 trackInfoArtist = "";
					 trackInfoAlbum = "";
					 trackInfoYear = "";
					 trackInfoDescription = item.description;
					 trackInfoScrollY = 0;
					 showingTrackInfo = true;
					 showDialog(DIALOG_TRACK_INFO);

					 Podcast30472.this.isNewBadHtml(item.uri);
				 }
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument;
	 * cancelListener covers back and outside taps.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();	
	}

	/**
	 * Returns false for null or for the uri remembered in lastBadHtml. onPrepareDialog uses that
	 * to skip a repeat download for a stream that already failed.
	 */
	private boolean isNewBadHtml(String url) {
		if (url == null || url.equals(lastBadHtml)) {
			return false;
		}

		return true;
	}

	/**
	 * Below API 23 this returns true, since Settings.System.canWrite only exists from API 23 on.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the request, then opens the system write-settings screen with request code 50;
	 * onActivityResult retries the request when the permission was granted.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {

		pendingPermissionRequest = type;
		pendingPermissionItem = itemIndex;

		showConfirmDialog(getString( R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri names this app, so the screen opens on this app's own
					// setting.
					intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:

					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		});
	}	
	
	/**
	 * Applies the mode to the service and the playlist, stores its enum name under "REPEAT_MODE"
	 * with a blocking commit, and shows the message in the reused toast. The options menu passes
	 * null, so no toast appears there.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity",
		  Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
				
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Podcast30472.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Sets the playlist's current index before handing the playlist to the service, so the service
	 * receives it already pointing at the chosen track. Nothing is started when the adapter has no
	 * item at that index or no service is bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayFromCache(true);

			// Start the selected track, resuming from its cached position if there is one.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int seekTo = cacheService.getEntryInt(item.uri);
				// A negative stored value sends no SEEK_TO extra; zero is still sent.
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);

			// Reset controls for new track
			titleView = null;

			// Binding with the same intent when not yet bound makes onServiceConnected run its
			// playlist reconciliation.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Starts a background process to set selected track as the user's ringtone, etc.
	 *
	 * @param trackIndex The track index within the playlist to get the data for
	 * @param ringtoneType Ringtone type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and telephony when the type is a ringtone. The first failure shows a toast and returns.
		// The work then goes to SetRingtoneService with the item, the playlist folder and the
		// type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
			  getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)),
			  Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		Playlist playlist = this.playlist;
		if (this.playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}

		if (item != null) {
			// Not supported for live streams
			if (item.type.isLiveStream()) {
				Toast.makeText(this,
				  getString(R.string.unable_to_set_live_stream,
				    getRingtoneTypeName(ringtoneType)),
				  Toast.LENGTH_LONG).show();
				return;
			}

			// Notification and alarm sounds are still allowed on devices without telephony.
			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				// Display toast saying ringtone cannot be set on a device without telephony
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				  Toast.LENGTH_LONG).show();
				return;
			}

			// Set the ringtone from a background service
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			// Display toast saying unable to get selected item
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
			  Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value; the
     * callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
	
	private static String getAnalyticsEventName() {
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/** Shows a status message in the track title view. */
	private void showStatusText(String text) {
		// statusText is kept so onSaveInstanceState can restore the message; the title view lookup
		// is cached until playTrack or onStop clears it.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/** Returns whether the cached file with the given name exists. */
	private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
		// Null or empty names return false before any File is built; otherwise the path comes from
		// the cache service.
		return cacheService != null && fileName != null && fileName.length() > 0
		  && new File(cacheService.getFilePath(fileName)).exists();
	}

	/** Keeps a newly loaded playlist in step with the playlist the audio service is using. */
	private void syncPlaylistWithAudio(Playlist newPlaylist) {
		// When the service's playlist is a different object that does not match the new one, the
		// method returns early and the service keeps its own playlist. Otherwise the new playlist
		// gets the service's current index and playback state and is then given to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isSamePlaylist(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while, in the new playlist, its item
					// is the one actually playing. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by uri. The index is -1 when nothing is playing.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// If no valid index was found, the new playlist keeps whatever index it
					// already had.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied even when the service's playlist is the same object, so the list rows see
				// the service's state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen. When the permission now holds, the pending
		// request is replayed, which goes on to the storage permission step; otherwise the pending
		// request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 &&  pendingPermissionItem != -1){
						setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
					}

				} else {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		Intent serviceIntent;
		if (viewId == R.id.play) {
			if (audioService != null) {
				// The playlist is given to the service before the intent, so the index refers to
				// the list the service now holds.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
				startService(serviceIntent);

				getAnalyticsEventName();
				Podcast30472.this.getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = getPlayOrder();
			String message = "";
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				shuffleMode = ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
			// The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
			String message = "";
			switch (repeatMode) {
			case OFF:
				repeatMode = RepeatMode.ONE_TRACK;
				message = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				repeatMode = RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				repeatMode = RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				break;
			}
			setRepeatMode(repeatMode, message);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		AudioItem item;
		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null) {
					pendingTrackItem = item;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}

		Intent serviceIntent = null;

		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
			
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
			
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null) {

						String description = describeItem(item);
						if (description.length() == 0) {
							// describeItem returns empty for an item with no title and no uri, so
							// the app name is shared instead.
							description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
									   Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		case 11:
			// Download and play
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent from being merged with one
					// made earlier for another track.
					int requestCode = IdGenerator.next();
					PendingIntent playIntent = getPlayPendingIntent(this, playlist, position, item.title, requestCode);
					if (playIntent != null) {
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with autoplay extras starts the service, which receives the play intent
						// that way.
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}

						getAnalyticsEventName();
						Podcast30472.this.getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			// Download
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(item.uri, false);
					} else {
						// Without a bound cache service the download goes by intent, started after
						// the switch.
						serviceIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
						serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
					}
				}
			}
			break;

		case 13:
			// Cancel download
			if (playlist != null && cacheService != null) {
				item = playlist.getItem(position);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;

		// Stream and play share one path: playTrack, with a stored seek position when one exists.
		case 14:
			// Stream
		case 15:
			// Play
			playTrack(position);

			getAnalyticsEventName();
			Podcast30472.this.getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause
			boolean playing = false;
			if (audioService != null && playlist != null) {
				playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			}
			// Pause and stop act only when this row is the service's current track; otherwise
			// serviceIntent stays null and nothing is sent.
			if (playing) {
				audioService.playerType = 2;
				audioService.setPlayFromCache(true);
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			}
			break;

		case 17:
			// Stop
			playing = false;
			if (audioService != null && playlist != null) {
				playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			}
			if (playing) {
				audioService.playerType = 2;
				audioService.setPlayFromCache(true);
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			}
			break;

		case 18:
			// Rewind
			playing = false;
			// For the current track the service seeks to 0 and the stored position is reset. For
			// any other track only the stored position is reset, which needs a bound cache
			// service. The list is redrawn in both cases so the rewind entry reflects the reset.
			if (audioService != null && playlist != null) {
				playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (playing) {
					audioService.playerType = 2;
					audioService.setPlayFromCache(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setEntryInt(playlist.getUri(position), 0);
					}
					playing = true;
				} else {
					if (cacheService != null) {
						cacheService.setEntryInt(playlist.getUri(position), 0);
						playing = true;
					}
				}
				if (playing) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			// Delete
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item.uri);
					} else {
						serviceIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}

		if (serviceIntent != null) {
			startService(serviceIntent);
		}

		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		super.setToolbarTitle(R.string.Podcast30472_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 means the app name has not been resolved yet.
		if (appNameId == -1) {
			// Resolved once, because the field starts at -1 for each new instance.
			appNameId = AppInfo.getAppNameId(this);
		}
		
		boolean viewTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				viewTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean wasNotificationLaunch = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh create, so a recreation after rotation does
			// not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			wasNotificationLaunch = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from the notification is not a fresh launch, so it does not auto-play track 0.
		freshLaunch = savedInstanceState == null && !wasNotificationLaunch;

		if (!Podcast30472_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30472_track_types,
			  R.array.Podcast30472_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// A track info dialog shown or being fetched uses a maximum age of 0; otherwise
				// the maximum age is one day.
				requestPlaylistLoad((showingTrackInfo || viewTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A playlist that is not expandable is built now from four resource arrays, with
				// manual load mode and repeat off, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Podcast30472/podcast_playlist_14";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Podcast30472_track_files,
					R.array.Podcast30472_track_titles,
					R.array.Podcast30472_track_descriptions,
					R.array.Podcast30472_track_types);
				trackExpander.loadMode = LoadMode.MANUAL;
				trackExpander.shuffleMode = getPlayOrder();
				trackExpander.repeatMode = RepeatMode.OFF;
				trackExpander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30472_Episode";
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh create the flags come from the resources. On recreation the values
			// restored above are kept.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30472_track_types,
				  R.array.Podcast30472_track_files);
			}

			// Show the refresh progress while the playlist is still being expanded.
			if (Podcast30472_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
		  (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
					  new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling with no task running leaves the dialog cached. With a task,
					// removeDialog discards the dialog so the next show builds a fresh one.
					if (Podcast30472.this.trackInfoTask != null) {
						Podcast30472.this.trackInfoTask.cancel(true);
						Podcast30472.this.trackInfoTask = null;
						Podcast30472.this.pendingTrackItem = null;
						Podcast30472.this.removeDialog(DIALOG_GET_TRACK_INFO);
					}					
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		MenuItem shareItem;
		if (shareMenuVisible) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater and true to the base class's three-argument menu method.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		// Loads the banner into the same container used in onCreate.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				  (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancels any lookup so its result does not open a dialog on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		ShuffleMode shuffleMode;
		AudioItem currentItem;
        Intent intent;

        switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				boolean isCurrent = false;
				int trackIndex = -1;
				if (playlist != null && audioService != null) {
					isCurrent = playlist.matches(audioService.getPlaylist());
					trackIndex = playlist.getCurrentIndex();
				}
				if (isCurrent && trackIndex != -1) {
					intent = new Intent(this, Podcast30472_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast30472_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
					handled = true;
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistView can scroll
				// back to it when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				Podcast30472.this.getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
						
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				break;
				
			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				break;

			case R.id.share:
	        	String description = "";
	        	if (audioService != null && audioService.isActive()) {
	        		String currentItemDescription = audioService.getNowPlayingText();
	        		if (currentItemDescription != null && currentItemDescription.length() > 0
	        		  && !currentItemDescription.equals(getString(R.string.no_track))) {
	        			description = getString(R.string.listening_to, currentItemDescription);
	        		}
		            currentItem = audioService.getCurrentItem();

		            if (currentItem != null) {
		            	if (description.length() > 0) {
		            		description += " ";
		            	}
		            	// The uri is appended even when there is no now-playing text, giving a
		            	// bare uri.
		            	description += currentItem.uri;
		            }
	        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        		description = describeItem(playlist.getCurrentItem());
	        	}
	
	            if (description.length() == 0) {
	                description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
	            }
	
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
	            startActivity(shareIntent);
	            handled = true;
	            break;

			case R.id.stop:
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
		}
		
		
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onPause() {
		// Saves the list position on every pause. retainingConfig is cleared here and set again by
		// onRetainCustomNonConfigurationInstance when a configuration change retains state.
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = trackInfoTitle;
				// An empty title falls back to the no-title string, so the title line is never
				// blank.
				if (title == null || title.length() == 0) {
					title = getString(R.string.track_has_no_title);
				}
				textView.setText(title);
			}
			
			View labelView = null;
			View lineView = null;
			boolean fieldHasData = false;
			
			labelView = (View) trackInfoView.findViewById(R.id.artist_heading);
			lineView = (View) trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			fieldHasData = trackInfoArtist != null && trackInfoArtist.length() > 0;
			if (fieldHasData) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
				    textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			labelView = (View) trackInfoView.findViewById(R.id.album_heading);
			lineView = (View) trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			fieldHasData = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
			if (fieldHasData) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
				    textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			labelView = (View) trackInfoView.findViewById(R.id.year_heading);
			lineView = (View) trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			fieldHasData = trackInfoYear != null && trackInfoYear.length() > 0;
			if (fieldHasData) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
				    textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			labelView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			fieldHasData = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
			if (fieldHasData) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
				    textView.setText(trackInfoShoutcast);
				    textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			labelView = (View) trackInfoView.findViewById(R.id.description_heading);
			lineView = (View) trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			fieldHasData = trackInfoDescription != null && trackInfoDescription.length() > 0;
			if (fieldHasData) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
				    textView.setVisibility(View.VISIBLE);

				    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				    if (scrollView != null) {
				    	// Posted so the scroll runs after the new text has been laid out;
				    	// scrolling before layout would have no room to move.
				    	scrollView.post(new Runnable() {
				    		@Override
				    		public void run() {
							    scrollView.scrollTo(0, Podcast30472.this.trackInfoScrollY);
				    		}
				    	});
				    }
				    
				} 
			}
			else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// A live stream whose uri already failed is shown straight away with an empty
				// result and no new download.
				if (item.type.isLiveStream()) {
					final String html = item.uri;
					if (!isNewBadHtml(html)) {
						showTrackInfo(item, TrackResult.empty());
						return;
					}

					pendingTrackItem = item;
					Downloader downloader = new Downloader(new TrackInfoLoader.Listener() {
						@Override
						public void onResult(TrackResult result) {
							// Remember a stream whose status page could not be read
							if (result == TrackResult.empty()) {
								lastBadHtml = html;
							}
							showTrackInfo(item, result);
						}
					});
					trackInfoTask = downloader;
					downloader.execute(html);
				} else {
					pendingTrackItem = item;
					TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
						@Override
						public void onResult(TrackResult result) {
							showTrackInfo(item, result);
						}
					};
																
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackInfoLoadedListener(this, item));
						trackInfoTask = assetInfoTask;
						try {
							String uri = item.uri;
							// Asset paths are prefixed with the playlist folder, or with the
							// folder derived from the playlist key when there is no playlist. For
							// example folder "a" and uri "b.mp3" open "a/b.mp3".
							String folder = playlist != null ? playlist.folder : Playlist.folderOf("Podcast30472/podcast_playlist_14");
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetInfoTask.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTrackItem = null;
							trackInfoTask = null;
		
							if (handler != null) {
								 handler.post(new ShowTrackInfoRunnable(this, item));

							}
						}
					} else {
						StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
				
			} else {
				
				// With no pending item, for example after a recreation that saved none, the
				// progress dialog is removed on the next handler turn.
				if (handler != null) {
					 handler.post(new Runnable() {
						 @Override
						 public void run() {
							 Podcast30472.this.removeDialog(DIALOG_GET_TRACK_INFO);
						}
					 });
				}
			}	
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean available = false;

		MenuItem gotoItem = (MenuItem) menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean isCurrent = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				isCurrent = playlist.matches(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			available = isCurrent && trackIndex != -1;
			gotoItem.setVisible(available);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {

		// Codes 1 to 3 come from setRingtoneWithPermission. An empty result array, meaning the
		// request was cancelled, or a denial sets nothing. The pending values are cleared for
		// every code, the default case included.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
				  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
				  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
				  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		// Only an expandable playlist is refreshed. An EXPANDED status starts another expansion,
		// and a SAVED status asks for a load with a one-day maximum age.
		super.onRestart();

		 if (!playlistExpandable) {
			 return;
		 }

		AdManager.onActivityRestart();
		PlaylistStatus playlistStatus = Podcast30472_PlaylistManager.getStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
			return;
		}
		if (playlistStatus == PlaylistStatus.SAVED) {
			requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this stop is part of a configuration change; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		View layout;
		
		if (showingTrackInfo && trackInfoView != null) {
			layout = trackInfoView.findViewById(R.id.scrollview);
			if (layout != null) {
				trackInfoScrollY = layout.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);				
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reads the default play mode from preferences on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound) {
			if (!audioServiceBinding) {
				audioServiceBinding = true;
				Intent startIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.START",
				  null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound) {
			if (!cacheServiceBinding) {
				cacheServiceBinding = true;
				Intent startIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START",
				  null, getApplicationContext(), AudioCacheService.class);
				startService(startIntent);
			    bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE 
			  	  | Context.BIND_IMPORTANT);	
			}
		} else {
			if (cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge(CACHE2_FILENAME);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}
	
	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the sync, and unbinds the audio service. It then detaches the cache from the adapter,
		// asks the cache service to save, unbinds it, unregisters all four receivers and drops the
		// view references.
		super.onStop();

		if (playlistExpandable
		  && !Podcast30472_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheRequest) null);
		}

		// Called while cacheService still holds the bound instance; it is cleared a few lines
		// below.
		AudioCacheService.requestSave(this, cacheService);

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		progressBar = null;
		// Collapses the refresh progress and clears refreshInProgress, so a stop during expansion
		// does not leave the progress pending.
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// -1 means no colour is available, so the stored swatch is left unchanged.
		if (color == -1) {
			return;
		}

		toolbarSwatch = color;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
	/**
	 * Reconciles the cache service's records with the files actually on storage, and marks the
	 * current track's playback state. It runs off the main thread, takes the cache service once
	 * when it is created, and reads the activity's playlist and audioService fields while it
	 * runs. onStop cancels it, and the loops check isCancelled() so they end early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> { 

		/**
		 * Captured when the task is created, so onStop clearing the activity's field does not
		 * affect a run already under way.
		 */
		private final AudioCacheService cacheService = Podcast30472.this.cacheService;

		public CacheSyncTask() {
		}
	
		@Override
		protected Boolean doInBackground(Void... params) {
			 
			boolean changed = false;

			if (playlist != null && cacheService != null) {

				// Storage availability and the download setting are read once per run.
				boolean useExternalStorage = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();

				String url;
				int trackCount;
				AudioItem audioItem;
				CacheItem cacheItem;
				CacheState state;

				// With the audio service bound, each track's downloaded flag is checked against
				// its file, queued tracks may start downloading, and tracks shown as playing but
				// no longer current are set to STOPPED. Then the current track takes its state
				// from the service. Without the service, only the file check is done.
				if (audioService != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// against instead, and the isPlaying test below skips the service-state step
					// for every row.
					AudioItem current = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						url = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(current);

						if (cacheService.hasEntry(url)) {
							cacheItem = cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								// Example: an entry marked downloaded whose file is gone, or whose
								// storage is unavailable, loses its downloaded flag.
								if (!(useExternalStorage && cachedFileExists(cacheService, url))) {
									cacheService.setEntryFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (useExternalStorage && cachedFileExists(cacheService, url)) {
									cacheService.setEntryFlag(url, true);
								} else {
									cacheService.setEntryState(url, CacheState.NONE);
								}
								changed = true;
							}
							state = cacheItem.state;
							
							// Queued entries start downloading only when downloads are allowed and
							// the item is remote and not a live stream.
							if (autoDownload && state == CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									cacheService.downloadFile(audioItem.uri, false);
								}
							} else if ((state == CacheState.PLAYING
							  || state == CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
								cacheService.setEntryState(url, CacheState.STOPPED);
								changed = true;
							}
						}
						
						if (!isPlaying || !isCurrent) {
							continue;
						}
						
						// The current track becomes STREAMING or PLAYING while the service plays,
						// depending on whether it streams, and PAUSED while paused. Any other
						// service state leaves the entry unchanged.
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								cacheService.setEntryState(url, CacheState.STREAMING);
							} else {
								cacheService.setEntryState(url, CacheState.PLAYING);
							}
							changed = true;
						} else if (audioService.isPaused()) {
							cacheService.setEntryState(url, CacheState.PAUSED);
							changed = true;
						}
					}
				} else {

					trackCount = playlist.size();
					for(int i = 0; i < trackCount && !isCancelled(); i++) {
						audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						url = audioItem.uri;
						if (!cacheService.hasEntry(url)) {
							continue;
						}
						cacheItem = cacheService.getCacheItem(url);
						if (cacheItem.downloaded) {
							if (useExternalStorage && cachedFileExists(cacheService, url)) {
								continue;
							}
							cacheService.setEntryFlag(url, false);
						} else {
							if (cacheItem.state != CacheState.DOWNLOADED) {
								continue;
							}
							if (useExternalStorage && cachedFileExists(cacheService, url)) {
								cacheService.setEntryFlag(url, true);
							} else {
								cacheService.setEntryState(url, CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			
			return changed;
		}
	
		@Override
		protected void onPostExecute(Boolean changed) {
			if (isCancelled()) {
				return;
			}
			if (changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	
		@Override
		protected void onCancelled() {
		}
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// True only when both the service and the playlist exist and the service's playlist
		// matches this one.
		boolean playingCurrentPlaylist = false;
		if (audioService != null && playlist != null) {
			playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
		}
		return playingCurrentPlaylist;
	}
	
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; a phone type of NONE counts as
		// absent.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
    	// Only MEDIA_MOUNTED counts; mounted read-only storage does not.
    	String state = Environment.getExternalStorageState();
    	return Environment.MEDIA_MOUNTED.equals(state);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30472_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    @Override
	protected boolean isParentReachable() {
		return Podcast30472.parentResolver
		.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}  
	
	/**
	 * Handles cache broadcasts: a status change redraws the list, a deletion of a playlist track
	 * shows a toast, a load of either cache file restarts the sync and redraws, and an error with
	 * a non-empty message shows it as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) 
				|| "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String serverUrl = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (serverUrl != null && serverUrl.length() > 0) {
					if (Podcast30472.this.playlist != null) {
						Podcast30472.this.playlist.indexOfUri(serverUrl);
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
				String serverUrl = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (serverUrl != null && serverUrl.length() > 0) {
					if (Podcast30472.this.playlist != null) {
						int trackIndex = Podcast30472.this.playlist.indexOfUri(serverUrl);
						if (trackIndex != -1) {
							Toast.makeText(Podcast30472.this,
								R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				// Only the two cache files this screen uses trigger a new sync; loads of other
				// cache files are ignored.
				if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals(CACHE2_FILENAME))) {

					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast30472.this, message, Toast.LENGTH_LONG).show();
				}
				
			}
		}
	}
		
	/**
	 * Ignores every broadcast unless the service holds a playlist matching this one. A state
	 * change redraws the list, a position change updates the seek bar and elapsed time, and an
	 * error shows its message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied only while the seek bar reference is set; onStop clears
				// it.
				if (progressBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					progressBar.setProgress(pos);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String formatted = TimeFormatter.formatTime(pos);
						currentTimeView.setText(formatted);
					}
				}

			} else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatusText(message);
				}
			}
	    }
	}


	/** Starts the refresh progress, or remembers to start it once the refresh menu item exists. */
	private void showRefreshAction() {
		// refreshInProgress is also saved as "StartProgressWhenActionReady", so a pending progress
		// survives recreation and onCreateOptionsMenu starts it.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshAction() {
		// The pending flag is cleared even when there is no menu item, so a later menu build does
		// not start the progress.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	/** Starts background task to save playlist.  */
	private void savePlaylist() {
		// The playlist is handed to the manager through setLoadedPlaylist before the service
		// starts; the intent itself carries only the filename.
		Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.action.SAVE", null,
		  this, Podcast30472_PlaylistManager.class);
		String filename = Podcast30472.PLAYLIST_FILENAME;
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
		  filename);
		Podcast30472_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/** Starts background task to expand playlist.
	 *
	 */
	private void expandPlaylist() {
		// Hands the manager a seed playlist with the same key and modes as onCreate, but not
		// filled from resources. The intent carries the four resource ids, the filename and a
		// request to save after expanding. Progress stays visible until a PLAYLIST_EXPANDED
		// broadcast or an ERROR_EXPANDING status hides it.
		Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30472_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Podcast30472/podcast_playlist_14";
		expander.loadMode = LoadMode.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30472_Episode";
		Podcast30472_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30472_track_files);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30472_track_titles);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30472_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30472_track_types);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
		  PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter, with this activity as its three listeners; later calls
	 * swap in the playlist and, when bound, the cache. The auto-play rule matches
	 * onServiceConnected: whichever of the two runs with both a playlist and a service clears the
	 * flags, so playback starts once per launch.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, cacheService,
			  R.layout.podcast_list_row_podcast30472));
		} else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
            adapter.setCache(cacheService);
        }
			}
		}

		// Scrolls back to the position saved in onPause or before a refresh.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				freshLaunch = false;
			} else if (freshLaunch) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				freshLaunch = false;
			}
		}
	}

	/** Returns the {@link ShuffleMode} currently in effect.
	 *
	 * @return ShuffleMode instance
	 */
	private ShuffleMode getPlayOrder() {
		ShuffleMode order = ShuffleMode.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	private void restoreListPosition() {
		// Starts at position 0 when nothing has been saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int lastListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastListIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example while the list is empty, so 0 is
			// stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state and current index are stored next to the list
						// position in the same preferences.
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}					
			}
		}
	}

	/** Receives playlist manager broadcasts. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles playlist manager broadcasts. A loaded or expanded playlist replaces the current
		 * one, a failed load starts an expansion, and an expansion error hides the refresh
		 * progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced, because it compares the service's
				// playlist with the old one. A service with no playlist counts as using ours.
				boolean usingCurrentPlaylist = audioService != null
				  && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlayOrder();
				Playlist newPlaylist = Podcast30472_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Each newly loaded playlist starts with repeat OFF and the current play
					// order, whatever its stored modes were.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithAudio(playlist);
					refreshPlaylistView();
					// Saved again after loading, with the index and state just copied from the
					// service.
					savePlaylist();
					if (usingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}

			if ("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt by expansion instead.
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean usingCurrentPlaylist = audioService != null
				  && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlayOrder();
				Playlist newPlaylist = Podcast30472_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithAudio(playlist);
					refreshPlaylistView();
					// Unlike the load branch this one does not save, because the expand request
					// already asked the manager to save after expanding.
					if (usingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
				return;
			}

			if ("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
				  "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
				if (message != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException if the status string
					// is not the name of a constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/** Broadcast receiver for SetRingtoneService intents. */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}
}
