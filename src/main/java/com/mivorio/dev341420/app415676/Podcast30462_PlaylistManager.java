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

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each result by local broadcast. Its status is mirrored in shared preferences so that
 * other components can read it.
 */
public class Podcast30462_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.action.CANCEL";

	/** Name of the shared preferences file, also the prefix of the keys. */
	private static final String PREFIX_CLASS = "com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager";
	/** Status of the PlaylistManager */
	private static final String KEY_STATUS = "STATUS";

	/** File name of a saved playlist. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
	/** Maximum age for a saved playlist before it becomes stale. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Id of the playlist. */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
	/** Array resource id for the file names of a playlist. */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
	/** Array resource id for the titles of a playlist. */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
	/** Array resource id for the descriptions of a playlist. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Array resource id for the track types of a playlist. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Status of the PlaylistManager */
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";
	/** Save playlist after expanding? */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Broadcast action: playlist was loaded */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action: playlist was not loaded */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action: playlist was expanded */
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action: playlist was saved */
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast action: error doing playlist IO */
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * loader or expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by a cancel intent and read on the worker thread between steps. It is
	 * never reset, so later requests to this instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance. Expand and save work on it, and a successful
	 * load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public Podcast30462_PlaylistManager() {
		super("Podcast30462_PlaylistManager");
	}

	//========================================================
	//
	//  Calling intents
	//
	//========================================================

	/**
	 * Build an intent that loads a stored playlist from the given file, without a maximum age.
	 * @param context
	 * @param filename Name for the single file used to store this playlist.
	 * @return The load intent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30462_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means no age limit. Without this extra, onHandleIntent would default to a limit of one
		// day (86400000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	//========================================================
	//
	//  Actions (private methods)
	//
	//========================================================

	/**
	 * Load a stored playlist from the given file.
	 * @param filename File name of stored copy.
	 * @param maxAgeMillisecs Maximum age in milliseconds
	 * of stored playlist; 0 or less for no limit.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillisecs
	) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		try {
			// The time is read before the files are loaded, so the age is measured from when the
			// load began.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// If either call returns true, null is returned. A cancelled load leaves the status
			// unchanged; a failed one sets ERROR_LOADING.
			if (playlistLoader.hasFailed() && !playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null; // CANCELLING

			// A negative age means the file's time stamp is later than now, and the check below
			// treats that as stale too. Example: with a limit of 86400000 and a file saved
			// 90000000 ms ago, the status is STALE.
			long playlistAge = now - playlistLoader.timestamp;
			if (maxAgeMillisecs > 0L && (playlistAge < 0L || maxAgeMillisecs < playlistAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Only a playlist within the age limit reaches AudioService. Stale, missing and failed
			// loads return null.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Read the status last stored in the shared preferences.
	 * @param context
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFIX_CLASS, Context.MODE_PRIVATE);
		// Only the key's presence is checked. A stored name that is not a PlaylistStatus constant
		// makes valueOf throw IllegalArgumentException.
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	public static String getKeyPrefix() {
		return PREFIX_CLASS + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty file name is reported as a save error, with status
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Every status change is also written to shared preferences, so readStatus and the is...
	 * checks can see it from outside the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFIX_CLASS, Context.MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit() writes synchronously, so the stored status is up to date before any broadcast
		// that follows.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent with the error so receivers can tell load, expand, save and
		// cancel failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	//========================================================
	//
	//  Accessing current playlist
	//
	//========================================================

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//========================================================
	//
	//  Service lifecycle
	//
	//========================================================

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so destroying the service does not cut off a file
		// write.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	//========================================================
	//
	//  Commands sent by callers
	//
	//========================================================

	/**
	 * Handle actions sent as intents.
	 * @param intent Should contain an action string that should be one of the ACTION_ constants.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (86400000 ms) applies only when the extra is absent.
			// buildLoadIntent always sets 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(
					filename,
					maxAgeMillisecs
			);
			// Checked after loading because a cancel from onStartCommand can arrive while the load
			// runs. Any cancel is reported as CANCELLED_LOADING.
			if (cancelled
				|| (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) is sent with the
			// broadcast so receivers can decide what to do next.
			if (playlist == null) {
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra(EXTRA_STATUS, status.name());
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentBroadcast);
				return;
			}
			if (playlist == null) return;
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast, so receivers that call
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intentBroadcast);
			return;
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist dataSource = getCurrentPlaylist();
			if (dataSource == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept before expanding so that error broadcasts name the playlist even when no
			// expanded playlist is built.
			String playlistId = dataSource.id;
			// A resource id of 0 makes getStringArray throw Resources.NotFoundException, so
			// callers must supply all four ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// An empty file name turns saving off. A null name still reaches savePlaylist when the
			// flag is set, and savePlaylist reports a save error.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, dataSource.id);
				return;
			}
			else if (dataSource != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(this, dataSource.id, dataSource.name);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						Playlist.PlaylistExpander expander = playlistExpander;
						expander.loadMode = dataSource.loadMode;
						expander.shuffleMode = dataSource.shuffleMode;
						expander.repeatMode = dataSource.repeatMode;
						expander.detailClassName = dataSource.activityClassName;

						playlist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// Checked before the null-result check, so a cancel during addTracks or build is
			// reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is given the expanded playlist, the one published below.
			AudioService.onPlaylistExpanded(playlist);
			if (playlist == null) return;
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intentBroadcast);
			// The save runs after the expanded broadcast, so receivers get EXPANDED before the
			// status moves to SAVING.
			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
			return;
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
			return;
		}
		else {
			return;
		}
	}

	/**
	 * Handle the cancel action as soon as it arrives, before it is queued.
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while onHandleIntent is still busy. The cancel intent itself is still queued,
		// and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any pending or running loader and
				// expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
