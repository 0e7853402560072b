/*
 * Shows a podcast episode list in a RecyclerView and controls playback and downloads through two
 * bound services. AudioService plays tracks, and AudioCacheService keeps per-URI download state,
 * play state and a stored int per URI. onStart binds both services and registers four local
 * broadcast receivers; onStop unbinds and unregisters them, so the service fields are only usable
 * between those calls. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Podcast30461_PlaylistManager and delivered back by broadcast.
 * Each new list is then handed to the service and the adapter, and CacheSyncTask reconciles cache
 * entries with files on storage and with the service's state. Context and options menus turn row
 * and toolbar actions into service intents, share intents, ringtone requests and a track info
 * dialog.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast30461 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {

	/**
	 * Group ids for the per-track context menu. onCreateItemContextMenu adds its items with the
	 * literal group numbers 11 to 19, while onContextItemSelected dispatches on these constants in
	 * its inner switch, so each literal must stay equal to its constant or the item falls through
	 * to super.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_STOP_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP_PLAYING = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
    /**
     * Share uses group 4, which the outer switch of onContextItemSelected handles directly,
     * together with groups 1, 2, 3 and 6; every other group reaches the inner switch keyed on the
     * MENU_ constants above.
     */
    private static final int MENU_SHARE = 4;
	/**
	 * Static, so its value is shared by every instance of this activity; while it is false the
	 * context menu leaves out both the download and the download-and-play items, but stream,
	 * cancel download and the rest still appear.
	 */
	private static boolean downloadOptionsEnabled = true;


	/**
	 * Toolbar color picked from the image palette; it stays 0 until a usable swatch arrives.
	 */
	private int toolbarSwatch;
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int primarySwatch) {
		// -1 means no vibrant swatch was found, so the previous value is kept rather than
		// overwritten with -1.
		if (vibrantSwatch != -1) {
			toolbarSwatch = vibrantSwatch;
		}
	}

	/**
	 * Static helper shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached for the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    /**
     * -1 until onCreate fills it from AppInfo.getAppNameId.
     */
    int appNameId = -1;

	// Result code for WRITE_SETTINGS permission request
	private static final int SET_RINGTONE_REQUEST = 50;

	// Result codes for WRITE_EXTERNAL_STORAGE permission request
	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;

	/**
	 * permissionRequestCode and pendingTrackIndex remember which sound type and which row a
	 * ringtone request is for while the user is away on the settings screen or a permission
	 * dialog. -1 in both means nothing is pending; accept, deny and cancel paths all reset them.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;


	/**
	 * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode each time the activity
	 * becomes visible.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * True when the list comes from Podcast30461_PlaylistManager rather than straight from
	 * resource arrays; then onStop saves the list and onRestart reloads or re-expands it. It is
	 * kept across rotation through instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not opened from a notification; refreshAdapter or the service
	 * connection clear it once they have tried to start row 0.
	 */
	private boolean startPlaybackOnLoad;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable lists and
	 * saved in instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * Records that the refresh animation was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is inflated.
	 */
	private boolean progressWhenReady;
	private boolean retainingInstance;
	private int unsetFlagA = 0xDFFFFFFF;
	private int unsetFlagB = 0xDFFFFFFF;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra; -1 when absent or when the
	 * activity is recreated from saved state, so a rotation does not start the track again.
	 */
	private int autoPlayTrack = -1;
	/**
	 * serviceBound turns true in onServiceConnected, serviceBindRequested as soon as bindService
	 * is called; onStop unbinds when either is set, which covers a bind still waiting for its
	 * callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Same pair of flags for the cache service connection, handled the same way in onStart and
	 * onStop.
	 */
	private boolean cacheBindingState;
	private boolean cacheBindRequested;
	private CacheRequest selectedItem;
	private Podcast30461.CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * One Toast reused by setRepeatMode, so quick repeated taps replace the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private String statusText;
    private int lastRotation = -1;

    /**
     * Each run flips the current-time view between visible and invisible, starting with invisible
     * because blinkVisible begins false.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's playback position to the seek bar and the time text; -1 from the
	 * service is shown as "0:00". It reposts itself one second later only while the service is
	 * playing, so the loop ends by itself on pause or stop and must be posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast30461.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

    /**
     * Receives the AudioService instance from its binder and reconciles the service's playlist
     * with this screen's list before any auto-play is tried.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			Podcast30461.this.audioService = (AudioService) serviceBinder.serviceRef.get();
			Podcast30461.this.serviceBound = true;
			// A service with no list, or an empty one, is handed this screen's list with player
			// type 2 and play-from-cache enabled.
			if ((Podcast30461.this.playlist != null) && (Podcast30461.this.audioService != null)) {
				Playlist playlist = Podcast30461.this.audioService.getPlaylist();
				if ((playlist == null) || (playlist.size() == 0)) {
					Podcast30461.this.audioService.setPlaylist(Podcast30461.this.playlist);
					Podcast30461.this.audioService.playerType = 2;
					Podcast30461.this.audioService.setPlayFromCache(true);
				} else {
					// When the service already holds a list describing the same playlist, this
					// screen adopts the service's instance so both share one current index and
					// playback state, and the adapter is switched to it. A different playlist in
					// the service is left alone.
					boolean matches = Podcast30461.this.playlist.isSamePlaylist(playlist);
					if (matches) {
						Podcast30461.this.playlist = playlist;
						Podcast30461.this.audioService.playerType = 2;
						Podcast30461.this.audioService.setPlayFromCache(true);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast30461.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				// A fresh sync runs now that the service state is known; the earlier task is
				// cancelled first, and a cancelled task's onPostExecute does not redraw the list.
				if (Podcast30461.this.cacheSyncTask != null) Podcast30461.this.cacheSyncTask.cancel(true);
				Podcast30461.this.cacheSyncTask = (new CacheSyncTask());
				if (Podcast30461.this.cacheSyncTask != null) {
					Podcast30461.this.cacheSyncTask.execute();
				}
				// A track requested by the launching intent wins over the default start at row 0.
				// Both flags are cleared so playback starts once per launch, not again on every
				// reconnect. As in refreshAdapter, a track starts only if the service is stopped,
				// or paused on another list.
				boolean mayAutoPlay = (Podcast30461.this.audioService.isStopped()) || ((Podcast30461.this.audioService.isPaused()) && (!Podcast30461.this.playlist.isSamePlaylist(Podcast30461.this.audioService.getPlaylist())));
				if (Podcast30461.this.autoPlayTrack >= 0) {
					if (mayAutoPlay) Podcast30461.this.playTrack(Podcast30461.this.autoPlayTrack);
					Podcast30461.this.autoPlayTrack = -1;
					Podcast30461.this.startPlaybackOnLoad = false;
				} else if (Podcast30461.this.startPlaybackOnLoad) {
					if (mayAutoPlay) Podcast30461.this.playTrack(0);
					Podcast30461.this.startPlaybackOnLoad = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
			// that the service is known.
			Podcast30461.this.supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName name) {
			Podcast30461.this.serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService instance, points it at its cache files and gives it to the
	 * adapter so rows can show download state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			Podcast30461.this.audioCacheService = ((AudioCacheService) serviceBinder.serviceRef.get());
			Podcast30461.this.cacheBindingState = true;
			// The shared file is selected and the screen's own file merged into it; each finished
			// load sends a LOADED broadcast, which AudioCacheServiceReceiver answers with another
			// sync.
			Podcast30461.this.audioCacheService.selectFile("audio_cache.dat");
			Podcast30461.this.audioCacheService.loadAndMerge("Podcast30461_cache.dat");

			// Play-from-cache is turned on only when the service is playing this same playlist, so
			// another screen's playback is not changed.
			if ((Podcast30461.this.audioService != null) && (Podcast30461.this.playlist != null)) {
				if (Podcast30461.this.playlist.isSamePlaylist(Podcast30461.this.audioService.getPlaylist()))
					Podcast30461.this.audioService.setPlayFromCache(true);
			}
			PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast30461.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(Podcast30461.this.audioCacheService);
			}
			if (Podcast30461.this.cacheSyncTask != null) Podcast30461.this.cacheSyncTask.cancel(true);
			Podcast30461.this.cacheSyncTask = (new CacheSyncTask());
			if (Podcast30461.this.cacheSyncTask != null) {
				Podcast30461.this.cacheSyncTask.execute();
			}
		}

		// The adapter loses its cache reference so rows stop reading from a service that is gone;
		// selectedItem is dropped for the same reason.
		public void onServiceDisconnected(ComponentName name) {
			Podcast30461.this.cacheBindingState = false;
			Podcast30461.this.selectedItem = null;
			PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast30461.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheRequest) null);
			}

		}
	};

	/**
	 * Reconciles cache entries for every row of the playlist with the files on storage and, when
	 * the service is bound, with what the service is playing. It reads the activity fields once at
	 * the start, so a field replaced during a run does not affect that run, and it returns whether
	 * any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {

		}

		@Override
		protected final Boolean doInBackground(final Void... unused) {
			boolean changed = false;
			final Playlist playlist = Podcast30461.this.playlist;
			final AudioService audioService = Podcast30461.this.audioService;
			final AudioCacheService audioCacheService = Podcast30461.this.audioCacheService;

			// Without a playlist or a cache service nothing is checked and false is returned, so
			// the list is not redrawn.
			if ((playlist != null) && (audioCacheService != null)) {
				boolean storageMounted = StorageUtils.isExternalStorageAvailable();
				boolean syncEnabled = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					// currentSong stays AudioItem.empty() unless the service plays this same list,
					// so isSameAs() then compares against that empty item.
					AudioItem currentSong = AudioItem.empty();
					// matched tells whether the service plays this playlist; only then can a row
					// be the service's current item.
					boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
					if (matched) currentSong = audioService.getCurrentItem();
					int count = playlist.size();
					// The loop stops as soon as the task is cancelled and skips null rows.
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem song = playlist.getItem(i);
						if (song == null) continue;
						String uri = song.uri;
						boolean matchedItem = song.isSameAs(currentSong);
						if (audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// An entry flagged as downloaded loses the flag when storage is
							// unmounted or its file is gone, so the row no longer offers local
							// playback.
							if (cacheItem.downloaded) {
								if ((!storageMounted) || (!cachedFileExists(audioCacheService, uri))) {
									audioCacheService.setEntryFlag(uri, false);
									changed = true;
								}
							} else {
								// An unflagged entry in state DOWNLOADED gets the flag back if its
								// file exists on mounted storage, otherwise its state is reset to
								// NONE; for example a DOWNLOADED entry whose file was deleted ends
								// up as NONE.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((storageMounted) && (cachedFileExists(audioCacheService, uri))) {
										audioCacheService.setEntryFlag(uri, true);
									} else {
										audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are resumed only when StorageUtils allows
							// downloading, and only for remote tracks that are not live streams.
							if ((syncEnabled) && (state == CacheItem.CacheState.QUEUED)) {
								if ((song.isRemote()) && (!song.type.isLiveStream()))
									audioCacheService.downloadFile(song.uri, false);
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if ((!matched) || (!matchedItem)) {
									audioCacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current item mirrors the service: STREAMING or PLAYING
						// while playing, depending on isStreaming, PAUSED while paused; any other
						// service state leaves the entry as it is.
						if ((matched) && (matchedItem)) {
							CacheItem.CacheState state = CacheItem.CacheState.NONE;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							}
							if (state != CacheItem.CacheState.NONE) {
								audioCacheService.setEntryState(uri, state);
								changed = true;
							}
						}
					}
				} else {
					// With no bound service only the downloaded-flag reconciliation runs; play
					// states and queued downloads are left alone.
					int count = playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem song = playlist.getItem(i);
						if (song == null) continue;
						String uri = song.uri;
						if (audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							CacheItem.CacheState state = cacheItem.state;
							if (cacheItem.downloaded) {
								if ((!storageMounted) || (!cachedFileExists(audioCacheService, uri))) {
									audioCacheService.setEntryFlag(uri, false);
									changed = true;
								}
							} else {
								if (state == CacheItem.CacheState.DOWNLOADED) {
									if ((storageMounted) && (cachedFileExists(audioCacheService, uri))) {
										audioCacheService.setEntryFlag(uri, true);
									} else {
										audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// A cancelled run or a run with no changes leaves the list as it is; otherwise every
			// row is redrawn.
			if ((!isCancelled()) && (changed)) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles AudioService broadcasts only while the service plays this playlist. STATE_CHANGED
	 * redraws all rows, POSITION_CHANGED moves the seek bar and time text, ERROR shows the message
	 * as the track title; NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are registered but match no
	 * branch here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (!isPlayingThisPlaylist()) return;
    		
    		if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
    			intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
    				// A missing seek extra reads as 0, which moves the bar to the start and shows
    				// the time for 0.
    				int seekTo = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
                    setTimeCurrentText(TimeFormatter.formatTime(seekTo));
                }
    		} else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
    			String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
    			// setTrackTitle also stores the message in statusText, which onSaveInstanceState
    			// keeps across rotation.
    			if (errorMessage != null) setTrackTitle(errorMessage);
    		}
    	}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			final String s = intent.getAction();
			// A status change only needs the rows redrawn, so it returns before the other checks.
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(s)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if (("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(s)) || ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s))) {
				String uri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (Podcast30461.this.playlist != null)) {
					Podcast30461.this.playlist.indexOfUri(uri);
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(s)) {
				String uri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (uri != null) {
					if (uri.length() > 0) {
						if ((Podcast30461.this.playlist != null) && (Podcast30461.this.playlist.indexOfUri(uri) != -1)) {
							Toast.makeText(Podcast30461.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(s)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				// Only a LOADED broadcast for one of the two files chosen in cacheConnection and
				// onStart restarts the sync; loads of other cache files are ignored.
				if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast30461_cache.dat")))) {
					if (Podcast30461.this.cacheSyncTask != null) Podcast30461.this.cacheSyncTask.cancel(true);
					Podcast30461.this.cacheSyncTask = (new CacheSyncTask());
					if (Podcast30461.this.cacheSyncTask != null) {
						Podcast30461.this.cacheSyncTask.execute();
					}
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(s)) {} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(s)) {
				String error = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
				// An error toast appears only for a non-empty message.
				if ((error != null) && (error.length() > 0)) {
					Toast.makeText(Podcast30461.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

    	/**
    	 * Handles Podcast30461_PlaylistManager results: a loaded or expanded list replaces the
    	 * current one and is pushed to the service and adapter, a failed load starts an expansion,
    	 * and an expansion error stops the refresh animation.
    	 */
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if ("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsUpdate must be computed before playlist is replaced, because it compares
                // the service's list with the old list; it is true when the service holds no list
                // or holds the old one.
                boolean needsUpdate = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				// Each loaded list gets repeat OFF and the shuffle mode from getShuffleMode,
				// whatever was stored with it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast30461_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the list first, with its current track found again, then
                    // the adapter; savePlaylist then writes the loaded list back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (needsUpdate) {
                        Podcast30461.this.audioService.setPlaylist(playlist);
                        Podcast30461.this.audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
    		    return;
    		} 
    		
    		if ("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// When loading gives no playlist, an expansion from the resource arrays is started
    			// instead, which also starts the refresh animation.
    			expandPlaylist();
    		} else if ("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, because expandPlaylist already
                // asks the manager to save after expanding; the refresh animation is stopped even
                // when no list came back.
                boolean needsUpdate = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Podcast30461_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
    		} else if ("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		} else if ("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String status = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
    			if (status != null) {
    				// The status extra must be a PlaylistStatus constant name, since valueOf
    				// throws IllegalArgumentException for any other string; only ERROR_EXPANDING
    				// changes anything here.
    				PlaylistStatus ps = PlaylistStatus.valueOf(status);
        			switch (ps) {
        			case ERROR_EXPANDING:
    					stopRefreshAnimation();
        				break;
        			default:
        				break;
        			}
    			}
    		}
    	}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

    	/**
    	 * Listens for the two SetRingtoneService results registered in onStart; neither branch
    	 * does anything.
    	 */
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		} else if ("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
    }

    // Points the audio service at the given playlist, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
		// With a null service or list nothing happens; with a service holding no list, the new
		// list is handed over without index recovery.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// If the service still holds our current list (matches), index recovery is
				// skipped. Otherwise the service's list must describe the same playlist as
				// newPlaylist, or this returns without handing anything to the service.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points, in the new list, at the item
					// the service is actually on. Otherwise that item is searched in the new list by
					// identity, then by URI.
					if ((position == -1) || (!newPlaylist.isValidIndex(position)) || (!AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem()))) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							position = newPlaylist.indexOf(track);
							// Example: the service is on an item stored at index 3, but the new
							// list has an extra row in front, so index 3 holds a different item;
							// indexOf or indexOfUri finds it at 4 and the new list's current index
							// becomes 4.
							if (position == -1) position = newPlaylist.indexOfUri(track.uri);
						} else {
							position = -1;
						}
					}
					// An index still -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				// The playback state is copied from the service so the context menu, which reads
				// playlist.playbackState, matches what the service is doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

    /**
     * Wraps createPlayIntent in a service PendingIntent; the download-and-play caller passes a
     * fresh IdGenerator.next() request id each time, so each request gets its own PendingIntent
     * with its own extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String stationTitle, int requestId) {
        return PendingIntent.getService(context, requestId, createPlayIntent(context, playlist, trackIndex, stationTitle), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the row index, player type 2, the playlist id,
     * the manager prefix and a non-empty title. It also carries a PendingIntent that asks the
     * playlist manager to load Podcast30461_playlist.json, so the service can get the list when
     * started from this intent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String stationTitle) {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", Podcast30461_PlaylistManager.getPrefix());
        if ((stationTitle != null) && (!stationTitle.isEmpty()))
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", stationTitle);
        Intent loadIntent = Podcast30461_PlaylistManager.createLoadIntent(context, "Podcast30461_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

	/**
	 * Builds the share text "title (artist, album, date) uri" from whichever parts are present and
	 * wraps it in listening_to. For example, title "Ep 5", artist "Ann", no album and a release
	 * date give "Ep 5 (Ann, formatted date) uri". Without a title only the URI is used; without a
	 * title or a URI the result is "", so callers can fall back to the app name.
	 */
	private String buildTrackDescription(AudioItem track) {
		String trackDescription = "";
		if (track != null) {
			trackDescription = track.title;
			if ((trackDescription != null) && (trackDescription.length() > 0)) {
				String artist = track.artist;
				String album = track.album;
				String releaseDate = track.date;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (releaseDate != null) && (releaseDate.length() > 0);
				if ((haveArtist) || (haveAlbum) || (haveYear)) {
					StringBuilder sb = new StringBuilder();
					sb.append(trackDescription).append(" (");
					if (haveArtist) {
						sb.append(artist);
						if (haveAlbum) sb.append(", ").append(album);
						if (haveYear) {
							// The release date string is parsed by DateParser and shown as a short
							// date with abbreviated names; the same formatting is used in all
							// three date branches.
							Date date = DateParser.parse(releaseDate);
							sb.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (haveAlbum) {
						sb.append(album);
						if (haveYear) {
							Date date = DateParser.parse(releaseDate);
							sb.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (haveYear) {
						Date date = DateParser.parse(releaseDate);
						sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					}
					sb.append(")");
					trackDescription = sb.toString();
				}
				if (trackDescription.length() > 0) trackDescription += " ";
				trackDescription += track.uri;
			} else {
				trackDescription = "";
    			String uri = track.uri;
    			if ((uri != null) && (uri.length() > 0)) {
    				trackDescription = track.uri;
    			}
			}
		}
		
		// listening_to wraps the text only when something was built; the empty string lets callers
		// substitute the app name.
		return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid row gets no items at all, not even share.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
    		// Without a bound cache service only the share item can be added.
    		if (audioCacheService != null) {
    			// The first branch covers remote tracks that are not assets and not cached; local,
    			// asset and cached tracks go to the else branch.
    			if ((track != null) && (track.isRemote()) && (!track.isAsset()) && (!audioCacheService.isCached(track.uri))) {
    				if (downloadOptionsEnabled) {
    					CacheItem.CacheState downloadState = audioCacheService.getEntryState(track.uri);
    					// Download is offered only when the entry is not QUEUED, DOWNLOADING,
    					// DOWNLOADED or PLAYING; download-and-play is further hidden while the
    					// entry is STREAMING.
    					boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED) && (downloadState != CacheItem.CacheState.DOWNLOADING)
    							&& (downloadState != CacheItem.CacheState.DOWNLOADED) && (downloadState != CacheItem.CacheState.PLAYING);
    					if (canDownload) {
    						if (audioCacheService.getEntryState(track.uri) != CacheItem.CacheState.STREAMING) {
    							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
    						}
    						menu.add(12, position, 0, R.string.audio_context_menu_download);
    					}
    				}
    				if (audioCacheService.getEntryState(track.uri) == CacheItem.CacheState.DOWNLOADING)
    					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
    				CacheItem.CacheState streamState = audioCacheService.getEntryState(track.uri);
    				// Stream is offered unless the entry is already STREAMING, DOWNLOADING,
    				// DOWNLOADED or PLAYING.
    				if ((streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING)
    						&& (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING))
	    				menu.add(14, position, 0, R.string.audio_context_menu_stream);
    				// Pause and stop act only on the row that is the current index of the list the
    				// service plays; rewind there needs a position above 0.
    				boolean isCurrentList = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    				boolean canControl = (isCurrentList) && (playlist.isCurrentIndex(position));
    				if ((canControl) && (audioService.isPlaying())) {
    					menu.add(16, position, 0, R.string.audio_context_menu_pause);
    				}
    				if ((canControl) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
        				menu.add(17, position, 0, R.string.audio_context_menu_stop);
        				if ((audioService != null) && (audioService.getCurrentPosition() > 0))
        					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    				} else if (audioCacheService.getEntryInt(track.uri) > 0) {
    					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    				}
    			} else {
    				boolean isCurrentList = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    				boolean canControl = (isCurrentList) && (playlist.isCurrentIndex(position));
    				// Play state comes from playlist.playbackState, copied from the service in
    				// syncServicePlaylist, rather than a live query; play is hidden only for the
    				// current row while Playing.
    				AudioService.PlaybackState playbackState = playlist.playbackState;
    				if ((!canControl) || (playbackState != AudioService.PlaybackState.Playing))
    					menu.add(15, position, 0, R.string.audio_context_menu_play);
    				if (canControl) {
        				if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
            				menu.add(16, position, 0, R.string.audio_context_menu_pause);
        				if (playbackState != AudioService.PlaybackState.Stopped)
        					menu.add(17, position, 0, R.string.audio_context_menu_stop);
        				if ((audioService != null) && (audioService.getCurrentPosition() > 0))
        					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    				} else if (audioCacheService.getEntryInt(track.uri) > 0) {
    					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    				}
    				// Delete is offered only for tracks whose file is in the cache.
    				if ((track != null) && (audioCacheService.isCached(track.uri)))
    					menu.add(19, position, 0, R.string.audio_context_menu_delete);
    			}
    		}
			if (shareEnabled) {
	    		menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position, set by onCreateItemContextMenu; -1 marks an item
		// added elsewhere, which super handles.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		// Group 6 stores the row in trackInfoItem and shows the progress dialog; onPrepareDialog
		// then starts the loader for that item.
		case 6:
		    if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
		    break;
        case 1:
        	// Ringtone, notification and alarm follow one pattern, each gated by its own enabled
        	// flag: when settings are writable the storage permission step runs, otherwise
        	// WRITE_SETTINGS is requested first and onActivityResult continues.
        	if (ringtoneEnabled) {
        		if (canWriteSettings()) {
        			requestStoragePermission(SET_RINGTONE_REQUEST_CODE, position);
        		} else {
        			requestSettingsPermission(SET_RINGTONE_REQUEST_CODE, position);
        		}
        	}
        	break;
		case 2:
        	if (notificationEnabled) {
        		if (canWriteSettings()) {
        			requestStoragePermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
        		} else {
        			requestSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
        		}
        	}
			break;
		case 3:
        	if (alarmEnabled) {
        		if (canWriteSettings()) {
        			requestStoragePermission(SET_ALARM_SOUND_REQUEST_CODE, position);
        		} else {
        			requestSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, position);
        		}
        	}
			break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						String msg = buildTrackDescription(track);
						// A track with neither title nor URI shares the app name wrapped in
						// listening_to.
						if (msg.length() == 0) msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		default:
			// The inner switch either calls a bound service directly or leaves an intent that is
			// started as a service after the switch.
			Intent intent = null;
			boolean logEvent = false;
			switch (item.getGroupId()) {
			case MENU_DOWNLOAD_AND_PLAY:
			{
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Only remote tracks that are not live streams can be downloaded; other
                        // tracks fall through without any action or message.
                        if ((track.isRemote()) && (!track.type.isLiveStream())) {
                            int requestId = IdGenerator.next();
                            PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, position, track.title, requestId);
                            // With the cache service bound the download starts directly with the
                            // play PendingIntent; otherwise a DOWNLOAD intent carries the URI,
                            // autoplay flag and PendingIntent to the cache service.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
			case MENU_DOWNLOAD:
			{
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if ((track.isRemote()) && (!track.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(track.uri, false);
							} else {
								intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
							}
						}
					}
				}
				break;
			}
			case MENU_DELETE:
			{
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", track.uri);
						}
					}
				}
				break;
			}	
			case MENU_STOP_DOWNLOAD:
			{
				// Cancelling needs a bound cache service; unlike download and delete there is no
				// intent fallback.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem track = playlist.getItem(position);
					if (track != null) audioCacheService.cancelDownload(track.uri);
				}
				break;
			}
			// Play and stream both go through playTrack; the cache state decides how the service
			// plays the track.
			case MENU_PLAY:
			case MENU_STREAM:
				playTrack(position);
				logEvent = true;
				break;
			case MENU_PAUSE:
			{
				// Pause and stop act only on the current row of the list the service plays and
				// send the service's own action intent.
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean canControl = (isCurrentList) && (playlist.isCurrentIndex(position));
					if (canControl) {
						audioService.playerType = 2;
						audioService.setPlayFromCache(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
				}
				break;
			}
			case MENU_STOP_PLAYING:
			{
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean canControl = (isCurrentList) && (playlist.isCurrentIndex(position));
					if (canControl) {
						audioService.playerType = 2;
						audioService.setPlayFromCache(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
				}
				break;
			}
			case MENU_REWIND:
			{
				// On the current row the service seeks to 0 and the stored position is cleared; on
				// any other row only the stored position is cleared, so the next play starts at 0.
				// For example a stored 45000 becomes 0 and the rewind item disappears.
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean canControl = (isCurrentList) && (playlist.isCurrentIndex(position));
					boolean updateUI = false;
					if (canControl) {
						audioService.playerType = 2;
						audioService.setPlayFromCache(true);
						audioService.seekTo(0);
						if (audioCacheService != null) audioCacheService.setEntryInt(playlist.getUri(position), 0);
						updateUI = true;
					} else if (audioCacheService != null) {
						audioCacheService.setEntryInt(playlist.getUri(position), 0);
						updateUI = true;
					}
					if (updateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			if (intent != null) {
				startService(intent);
			}
			if (logEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		// Groups handled by the outer switch report the item as consumed even when their enabled
		// flag is off.
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30461_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static String getEventName() {
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int trackIndex) {
		// A negative index does nothing. Only the index travels in the intent, so the playlist is
		// handed to the episode screen through the static manager setter, and AdManager decides
		// how the launch goes.
		if (trackIndex < 0) return;
        Intent intent = new Intent(this, Podcast30461_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast30461_PlaylistManager.setPlaylist(playlist);
		ActivityLauncher launcher = new ActivityLauncher(this, intent);
		AdManager.launch(this, launcher);
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		// Play hands this screen's list to the service and starts its current index, or 0 when
		// there is no list.
		if (id == R.id.play) {
			if (audioService == null) return;
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			startService(intent);	
			getEventName();
			getActivityTitleForAnalytics();

		} else if (id == R.id.pause) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);

		} else if (id == R.id.stop) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);			

		} else if (id == R.id.prev) {
			// While the service plays this list, prev and next go to the service; otherwise only
			// the local current index moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				getString(R.string.audio_shuffle_is_on);
			} else {
				getString(R.string.audio_shuffle_is_off);
			}

		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast each time; with no
			// playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentMode) {
			case OFF:	// off -> single
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:	// single -> all
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:	// all -> off
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Scrolls to the row saved under "listIndex" in this activity's preferences, 0 when none was
	 * saved.
	 */
	private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
	}

	private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, 0 when none is fully visible; the playback
            // state and current track are saved with it, and commit writes synchronously.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) scrollIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30461_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restored = false;
		// Track info text, the last failing URL, the status title and the refresh flags come back
		// from a rotation; a restored trackInfoItem also stops the 24-hour load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) restored = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Playback starts automatically only on a fresh launch that did not come from a
		// notification.
		startPlaybackOnLoad = (savedInstanceState == null) && (!fromNotification);
		
		// While the playlist manager is active no load or build starts here; on a fresh start only
		// the expandable flag is computed, and the animation is resumed if an expansion is
		// running.
		if (Podcast30461_PlaylistManager.isActive(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30461_track_types, R.array.Podcast30461_track_files);
				if (playlistExpandable) refreshNeeded = true;
			}
			if (Podcast30461_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
            boolean refresh = (!showingTrackInfo) && (!restored);
            // 24*60*60*1000 gives 86,400,000 ms, sent as MAX_AGE_MILLISECS; when track info is
            // showing or was restored, 0 is sent instead.
            long maxAge = refresh ? 24 * 60 * 60 * 1000 : 0;
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30461_track_types, R.array.Podcast30461_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built at once from the four resource arrays,
                // with the same key and settings as expandPlaylist, and the adapter is set up
                // right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Podcast30461/podcast_playlist_13";
                Playlist.PlaylistExpander expander = builder
                        .fromResources(this, R.array.Podcast30461_track_files, R.array.Podcast30461_track_titles, R.array.Podcast30461_track_descriptions, R.array.Podcast30461_track_types);
                expander.loadMode = Playlist.LoadMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30461_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // The display rotation at creation is stored in lastRotation.
        if (d != null) lastRotation = d.getRotation();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the write-settings screen: if writing is now allowed, the remembered row
            // moves on to the storage permission step; otherwise the pending request is dropped.
            case SET_RINGTONE_REQUEST:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                        requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The title view is looked up once and cached; the text goes to statusText even when the view
	 * is missing, so it is restored later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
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
		// Marks that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBindRequested blocks a second bindService while the first connection callback is
		// still pending.
		if ((!serviceBound) && (!serviceBindRequested)) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so unbinding in onStop does not by itself
		// end it. When it is already bound, the two cache files are selected and merged again,
		// which leads to LOADED broadcasts and a new sync.
		if ((!cacheBindingState) && (!cacheBindRequested)) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if ((cacheBindingState) && (audioCacheService != null)) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast30461_cache.dat");
		}
		// A null receiver field means not registered; onStop unregisters each receiver and nulls
		// the field.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// The track info loader is cancelled so it cannot post a dialog to a finished activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The track info scroll offset is read from the view only while the dialog is showing;
        // otherwise no offset is written and restore falls back to 0.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving it.
		if ((playlistExpandable) && (!Podcast30461_PlaylistManager.isSaving(this)))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if ((serviceBound) || (serviceBindRequested)) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheRequest)null);
        }
		AudioCacheService.requestSave(this, this.audioCacheService);
		if ((cacheBindingState) || (cacheBindRequested)) {
			unbindService(cacheConnection);
			cacheBindingState = false;
			cacheBindRequested = false;
			audioCacheService = null;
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
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is shown as an always-visible action with its icon, or removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded is set and is stored so the animation
		// can expand it; a start requested earlier through progressWhenReady happens now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) startRefreshAnimation();
		} else {
            refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only while the service plays this list and it has a
		// current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if ((playlist != null) && (audioService != null)) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if ((isCurrentList) && (index != -1)) visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Shuffle items are left to super.
            case R.id.shuffle_mode_on:
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                break;

            // The repeat menu items change the mode without a toast; with no playlist they are
            // left to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            // Opens the episode screen for the service's current row with the playlist handed over
            // through the manager; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                boolean isCurrentTrack = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if ((isCurrentList) && (index != -1)) {
                        intent = new Intent(this, Podcast30461_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
						Podcast30461_PlaylistManager.setPlaylist(playlist);
                        isCurrentTrack = true;
                    }
                }
                if (!isCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.share:
                String msg = "";
                // While the service is active, the now-playing text is wrapped in listening_to
                // unless it is the no_track placeholder, then the current item's URI is appended.
                // Without an active service the playlist's current item is described. If both give
                // nothing, the app name is used.
                if ((audioService != null) && (audioService.isActive())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (msg.length() > 0) msg += " ";
                        msg += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildTrackDescription(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can restore it when the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus ps = Podcast30461_PlaylistManager.getStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private void savePlaylist() {
		// The list itself goes through the static manager setter; the intent carries only the file
		// name.
		Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.action.SAVE", null, this, Podcast30461_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30461_playlist.json");
		Podcast30461_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Gives the manager an expander-built list with the same key and settings as onCreate,
		// then asks it to expand from the four resource arrays and save to
		// Podcast30461_playlist.json. The result comes back as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30461_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Podcast30461/podcast_playlist_13";
		expander.loadMode = Playlist.LoadMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30461_Episode";
		Podcast30461_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30461_track_files);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30461_track_titles);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30461_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30461_track_types);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30461_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

    private void loadPlaylist(long maxAgeMS) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
        // expansion.
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30461.PlaylistManager.action.LOAD", null, this, Podcast30461_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30461_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

	private void refreshAdapter() {
        // The first call creates the adapter with this activity as its three listeners and
        // whatever cache is bound, even null; later calls swap in the list and the cache.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30461));
		} else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
			}
		}
		restoreScrollPosition();
		// Auto-play uses the rule of the service connection: a track starts only if the service is
		// stopped, or paused on another list. Without a bound service nothing is cleared, so
		// onServiceConnected tries again later.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlaybackOnLoad) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentList))) {
					playTrack(0);
				}
			} else {
				// With neither an intent track nor a pending start, nothing more is done.
				return;
			}
			startPlaybackOnLoad = false;
		}
	}

	private void playTrack(int position) {
		// The current index is set before the service gets the list, so the service receives the
		// list with this row selected.
		if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem track = null;
        // The track comes from the adapter, so without an adapter or a bound service the row is
        // selected but nothing plays.
        if (adapter != null) track = (AudioItem)adapter.getItem(position);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayFromCache(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);
				if (audioCacheService != null) {
					int seekTo = audioCacheService.getEntryInt(track.uri);
					// A stored int of 0 or more is sent as SEEK_TO so playback resumes there; for
					// example a stored 45000 resumes 45 seconds in.
					if (seekTo >= 0) intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
				}
				startService(intent);
				titleView = null;
				// If the service is not yet bound, the play intent also binds it.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Starts from SEQUENTIAL, so SEQUENTIAL is what this returns.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// Updates the service and the list, then stores the mode name under REPEAT_MODE in the
		// "com.mivorio.dev341420.app415676.SoundBoardActivity" preferences file; a null or empty
		// message shows no toast.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			if ((msg != null) && (msg.length() > 0)) {
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, restored in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Text shown in the track info dialog; filled by showTrackInfo and kept across rotation by
	 * onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set by the share-menu group 6 and the getting-info
	 * dialog, cleared when a result or failure arrives.
	 */
	AudioItem trackInfoItem;
    /**
     * True while the track info dialog is open; OK or cancel clears it, and onPrepareDialog fills
     * nothing while it is false.
     */
    boolean showingTrackInfo;

    // These fields are not preserved across state changes
	TrackInfoLoader trackInfoTask;
	/**
	 * URL of the last track whose info fetch failed; it is written from the downloader callback,
	 * and volatile makes the write visible to the main thread, where isNewBadHtml compares against
	 * it.
	 */
	volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch(id) {

            case DIALOG_TRACK_INFO:
                // The track info dialog is built once per creation and keeps trackInfoView for
                // onPrepareDialog to fill.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running loader and removes the dialog,
                // so the next showDialog creates a new one; with no loader running cancel does
                // nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set; each section's heading, line and text
                // are shown together when its value is non-empty and hidden together otherwise.
                if ((!showingTrackInfo) || (trackInfoView == null)) break;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Scrolling is posted so it runs after the new description has been
                            // laid out; an earlier scroll would be clamped to the old height.
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Picks a loader by track type: live streams fetch a status page, assets are read
                // from the APK, and other tracks go to StreamTrackInfoTask; each result ends in
                // showTrackInfo.
                final AudioItem track = trackInfoItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {

                        // A stream whose URL failed last time is not fetched again; the dialog
                        // shows an empty result right away.
                        if (isNewBadHtml(track.uri)) {

                            trackInfoItem = track;

                            Downloader.DownloadListener2 callback = new Downloader.DownloadListener2() {

                                public void onResult(TrackResult result) {
                                    showTrackInfo(track, result);
                                }

                                public void onError(String url, int errorCode) {
                                    // Only a server that can't be reached or has no status page is remembered.
                                    if ((errorCode == Downloader.ERROR_NOT_STATUS_PAGE) || (errorCode == Downloader.ERROR_UNREACHABLE))
                                        lastBadHtml = url;
                                }
                            };

                            Downloader task = new Downloader(callback);
                            trackInfoTask = task;
                            String[] urls = {track.uri};
                            task.execute(urls);
                        } else {
                            showTrackInfo(track, TrackResult.empty());
                        }
                    } else {

                        trackInfoItem = track;
                        TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {

                            public void onResult(TrackResult result) {
                                showTrackInfo(track, result != null ? result : TrackResult.empty());
                            }
                        };

                        if (track.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String file = track.uri;
                                // The asset path is the playlist folder, or the folder derived
                                // from the playlist key, joined with the track's URI; for example
                                // folder "a" and file "b.mp3" give "a/b.mp3", and an empty folder
                                // leaves the file name alone.
                                String folder = (playlist != null) ? playlist.folder : Playlist.folderOf("Podcast30461/podcast_playlist_13");
                                if ((folder != null) && (!"".equals(folder)))
                                    file = folder + "/" + file;
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // After a failed open the URI is recorded as the last failure, so
                                // isNewBadHtml is false in the posted runnable and an empty result
                                // is shown.
                                lastBadHtml = track.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            if (!isNewBadHtml(track.uri)) {
                                                TrackResult result = TrackResult.empty();
                                                showTrackInfo(track, result);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {

                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            trackInfoTask = task;
                            String[] urls = {track.uri};
                            task.execute(urls);
                        }
                    }
                } else {
                    // Without a track there is nothing to fetch, so the progress dialog is removed
                    // on the next main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    private void showTrackInfo(final AudioItem track, final TrackResult result) {
        // The task and item are cleared at once, and the dialog work is posted to the main thread
        // because loader callbacks may run off it.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A non-empty result, compared by reference with TrackResult.empty(), adds the
                    // song title after two line separators and builds the online status,
                    // listeners, peak, maximum and bitrate block.
                    if ((result != null) && (result != TrackResult.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        StringBuilder sb = new StringBuilder()
                                .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSep)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those sections are hidden
                    // and only title, status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String html) {
        boolean result = false;
        // A null argument gives false, so it counts as already failed.
        if (html != null) result = !html.equals(lastBadHtml);
        return result;
    }

    private boolean cachedFileExists(AudioCacheService cache, String fileName) {
        // False when the cache or name is missing or empty; otherwise checks that the cache's file
        // path for the URI exists on disk.
        return (cache != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cache.getFilePath(fileName)).exists();
    }

    private void startRefreshAnimation() {
    	// Without a refresh menu item the request is remembered in progressWhenReady and carried
    	// out by onCreateOptionsMenu.
    	boolean wantProgressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            wantProgressWhenReady = false;
        }
        progressWhenReady = wantProgressWhenReady;
    }

    private void stopRefreshAnimation() {
        // Also clears any remembered request, so a later menu rebuild does not start the
        // animation.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }



    private static boolean isExternalStorageMounted() {
    	// We can read and write the media
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    private boolean canWriteSettings() {
    	// API 23 and later need the user's write-settings permission; earlier versions always
    	// allow it.
    	if (Build.VERSION.SDK_INT >= 23) {
    		return Settings.System.canWrite(this);
    	} else {
    		return true;
    	}
	}

	private boolean isPhoneCapable() {
		// Devices without a phone radio are treated as Wi-Fi-only devices
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as phone capable, so only a confirmed
		// PHONE_TYPE_NONE blocks ringtones.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String getSoundTypeLabel(int ringtoneType) {
		// Maps a RingtoneManager type to its label; any other type throws
		// IllegalArgumentException.
		int msgId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				msgId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				msgId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				msgId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(msgId);
	}

	private void setTrackAsSound(int position, int ringtoneType) {
		// Checks run in order and the first failure shows a toast and returns: storage mounted,
		// playlist present, valid row, not a live stream, and for ringtones a phone-capable
		// device. Then SetRingtoneService receives the item, folder and type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) item = playlist.getItem(position);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void requestSettingsPermission(int requestCode, final int position) {
        // The request is remembered before the dialog, so onActivityResult can continue it;
        // declining or cancelling the dialog resets both fields to -1.
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogClickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The write-settings screen is opened for this package, and its
								// result returns with SET_RINGTONE_REQUEST.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
								startActivityForResult(intent, SET_RINGTONE_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener dialogCancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		showPermissionRationale(msg, dialogClickListener, dialogCancelListener);
	}

	private void requestStoragePermission(int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
		// With the storage permission already granted the sound is set at once and the pending
		// request cleared; otherwise the answer comes back in onRequestPermissionsResult with
		// request code 1, 2 or 3.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field when OK is
										// tapped, which still holds the value set above unless
										// another request replaced it.
										ActivityCompat.requestPermissions(Podcast30461.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener dialogCancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showPermissionRationale(msg, dialogClickListener, dialogCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case SET_RINGTONE_REQUEST_CODE:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_REQUEST_CODE:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_REQUEST_CODE:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * the dialog calls the cancel listener.
	 */
	private void showPermissionRationale(String msg, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener dialogCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.setOnCancelListener(dialogCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Only a grant of the first permission sets the sound for the remembered row; the pending
		// request is cleared afterwards in every case, including denial and unknown codes.
		switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
	}

	private boolean isPlayingThisPlaylist() {
		// False when either side is missing, so receivers and buttons then treat playback as
		// belonging to another list.
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

}
