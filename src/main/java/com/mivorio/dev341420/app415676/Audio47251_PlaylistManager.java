/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Callers send an intent with one of the ACTION_ strings plus
 * extras, and onHandleIntent dispatches it to loadPlaylist, the expander or savePlaylist, which do
 * the file work through a Playlist.PlaylistLoader. Every stage goes through setStatus, which
 * writes both the status field and shared preferences, so readStatus and the is* helpers can query
 * it from other components. A successful load or expand puts the playlist in the static
 * loadedPlaylist, which later expand and save requests work on, so a load (or setLoadedPlaylist)
 * must come first. A CANCEL intent is acted on in onStartCommand, which flags the running loader
 * or expander.
 */
package com.mivorio.dev341420.app415676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio47251_PlaylistManager extends IntentService {

	/**
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread, so these fields are volatile to make writes on one thread visible on the other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	/**
	 * Static, so it outlives a single service instance; set by a successful load or expand and by
	 * setLoadedPlaylist, and read by expand and save requests.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	
	// Prefix of the actions and broadcasts
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.";
	}

	/**
	 * Builds a LOAD request for filename with a max age of 0, which turns off the age check in
	 * loadPlaylist, so a file that loads without failure or cancellation is accepted whatever its
	 * timestamp. The extra keys are built the same way as EXTRA_FILENAME and
	 * EXTRA_MAX_AGE_MILLISECS, so onHandleIntent finds them.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio47251_PlaylistManager.class);
		ret.putExtra(BASE_PREFIX + ".extra.FILENAME", filename);
		ret.putExtra(BASE_PREFIX + ".extra.MAX_AGE_MILLISECS", 0L);
		return ret;
	}

	private static final String BASE_PREFIX = "com.mivorio.dev341420.app415676.PlaylistManager";
	private static final String ACTION_BASE = Audio47251_PlaylistManager.getActionPrefix();
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	private static final String EXTRA_FILENAME = BASE_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = BASE_PREFIX + ".extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = BASE_PREFIX + ".extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = BASE_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = BASE_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = BASE_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = BASE_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_BASE = "com.mivorio.dev341420.app415676.Audio47251.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * One day: 1000 × 3600 × 24 = 86,400,000 ms, used when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 3600L * 24L;

	public Audio47251_PlaylistManager() {
		super("Audio47251_PlaylistManager");
	}

	/**
	 * Handles the load, expand and save requests and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename is rejected with ERROR_LOADING; an empty name still
				// goes into the error broadcast, a null one does not.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				// Try to load the playlist
				} else {
	
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves
					// LOADING when the load was cancelled; a non-null playlist comes back only on
					// the FRESH path.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Handle cancellation
					if (cancelRequested ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// A CANCEL seen by onStartCommand only flags cancelRequested or the loader
						// or expander, so this check after the load is what reports it, and it
						// takes precedence over a playlist that did load.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
						
					} else if (playlist != null) {
						// Broadcast that the playlist was loaded
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Storing the playlist here is what lets a later EXPAND or SAVE request,
						// or getLoadedPlaylist, reach it; the broadcast itself carries only the
						// filename and id.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(loadedIntent);
	
					// Broadcast that the playlist could not be loaded
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds the reason loadPlaylist set, e.g. STALE when the file is
						// older than maxAgeMillis or NOT_FOUND when it does not exist.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Expanding works on the playlist from a previous load; with none, playlistId
				// stays null and control falls through to the ERROR_EXPANDING report below.
				Playlist expandingPlaylist = loadedPlaylist;
				String playlistId = null;
				if (expandingPlaylist != null) {
					playlistId = expandingPlaylist.id;
					// Callers must pass all four string-array resource ids; each defaults to 0
					// when absent and is passed to getStringArray as is.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing (null) one still reads the
					// flag, and if that is true savePlaylist rejects the null name with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFilename))? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else if (expandingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field before expanding so onStartCommand and onDestroy
							// can cancel it while expand runs; the constructor takes only id and
							// name, so the rest of the metadata is copied onto it before expand.
							playlistExpander = new Playlist.PlaylistExpander(this, expandingPlaylist.id, expandingPlaylist.name);
							if (playlistExpander != null) {
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = expandingPlaylist.description;
								expander.imageUrl = expandingPlaylist.imageUrl;
								expander.author = expandingPlaylist.author;
								expander.copyright = expandingPlaylist.copyright;
								playlist = expander
										.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId))
										.build();
							}
						}
					}
					// A cancel during expand wins over any playlist expand returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// EXPANDED is set before the broadcast and before the optional save, which
						// then moves status on to SAVING and then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast that the playlist was expanded
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
						return;
					}
				}
				// Reached when no playlist was loaded, resources were unavailable, or expansion
				// produced null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
	
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, while
		// onHandleIntent handles intents one at a time on the worker thread, so CANCEL must act
		// here to reach a load or expand already in progress. The intent is still handed to super,
		// which queues it, and onHandleIntent then does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander!= null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel loading
		if (status != PlaylistStatus.SAVING) {
			// While saving, playlistLoader holds the loader savePlaylist created for writing, so
			// it is left alone; otherwise a pending or running load is marked cancelled.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel expanding
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The field serves this instance and shared preferences serve readStatus in other components;
	 * commit writes synchronously, so the new value is readable as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREFS_KEY_STATUS, newStatus);
	}

	/**
	 * Returns UNKNOWN when nothing was stored; a stored name with no matching PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Receivers tell the failed stage by the EXTRA_STATUS name, e.g. CANCELLED_EXPANDING; filename
	 * and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Load a playlist from a file. Only returns a playlist if its timestamp
	 * is not in the future and at most maxAgeMillis before now. If
	 * maxAgeMillis is 0 or less, then no age checking is made.
	 * 
	 * @param filename
	 *            The filename of the file to load the playlist from.
	 * @param maxAgeMillis
	 *            The maximum allowed age of the playlist.
	 * @return A Playlist, or null if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is taken before load, so age is measured from the start of the request. With
				// the default 86,400,000 ms, a timestamp 3,600,000 ms before now gives age
				// 3,600,000 and FRESH; a timestamp after now gives a negative age and STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// A cancelled open returns null without changing the status. A failed open
					// sets ERROR_LOADING.
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return ret;
				} else {
					long age = now - playlistLoader.timestamp;
					// && binds tighter than ||, so a maxAgeMillis of 0 or less accepts any
					// timestamp.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						ret = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader with one wrapping pl, which is why onDestroy leaves the
			// loader alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(pl);
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These read shared preferences, so any component can call them without a service instance;
	 * note isSaving also treats EXPANDING as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the playlist that a later EXPAND or SAVE request will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio47251_PlaylistManager.loadedPlaylist = playlist;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast is sent; onCreate precedes every onStartCommand and
		// onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

}
