/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: it loads a cached
 * playlist from a file, expands the in-memory playlist from string-array resources, and saves it
 * back to a file. Each step records its progress as a PlaylistStatus, both in a volatile field and
 * in shared preferences under "STATUS", so the static query methods can read it from any context.
 * Results go out as local broadcasts. The static loadedPlaylist is shared between actions: expand
 * and save read it, so a load or setLoadedPlaylist must come first. Cancel intents are caught in
 * onStartCommand, which flags the running loader or expander and stops the service.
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

public class Podcast30466_PlaylistManager
	extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile; the only assignment in this class sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name so receivers can tell why an action ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader most recently created by a load or save, so onStartCommand and onDestroy
	 * can mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Memory-cache of the last successfully loaded/expanded playlist.
	 */
	private static Playlist loadedPlaylist;

	private static final String PREFIX = "com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app415676.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST = (PREFIX + "action.LOAD");
	private static final String ACTION_SAVE_PLAYLIST = (PREFIX + "action.SAVE");
	private static final String ACTION_EXPAND_PLAYLIST = (PREFIX + "action.EXPAND");
	private static final String ACTION_CANCEL = (PREFIX + "action.CANCEL");

	private static final String BROADCAST_ERROR = (PREFIX + "broadcast.ERROR");
	private static final String BROADCAST_PLAYLIST_EXPANDED = (PREFIX + "broadcast.PLAYLIST_EXPANDED");
	private static final String BROADCAST_PLAYLIST_LOADED = (PREFIX + "broadcast.PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = (PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	private static final String BROADCAST_PLAYLIST_SAVED = (PREFIX + "broadcast.PLAYLIST_SAVED");

	private static final String EXTRA_FILENAME = (EXTRA_PREFIX + "extra.FILENAME");
	private static final String EXTRA_STATUS = (EXTRA_PREFIX + "extra.STATUS");
	private static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "extra.PLAYLIST_ID");
	private static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS");
	private static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "extra.FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "extra.TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING");

	public Podcast30466_PlaylistManager() {
		super("Podcast30466_PlaylistManager");
	}

	/**
	 * Stores a max age of 0, which makes loadPlaylist skip its age check and accept a cached file
	 * of any age; the 24-hour default in onHandleIntent applies only when this extra is missing
	 * entirely.
	 */
	static Intent createLoadIntent(
		final Context context,
		final String filename
	) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast30466_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		final long maxAge = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

		return intent;
	}

	/**
	 * Returns the playlist, or null after setting a status that explains the outcome; a cancelled
	 * load that has not failed returns null without changing the status. The caller, not this
	 * method, stores the result in loadedPlaylist.
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMilliSecs
	) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try {
			// Captured before the file is read, so the age is measured from when the request
			// started.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);  // throws FileNotFoundException, IOException

			if (loader.isCancelled() || loader.hasFailed()) {
				// Cancelled or failed.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Example: with maxAgeMilliSecs = 3600000 and a timestamp two hours before now, the
			// age is 7200000, which exceeds the limit and gives STALE. A negative age, meaning the
			// timestamp lies after now, is also treated as STALE.
			final long ageInMilliSeconds = (now - loader.timestamp);

			// Check if the cached file is too old.
			if (maxAgeMilliSecs > 0) {
				if ((ageInMilliSeconds < 0) ||
					(ageInMilliSeconds > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			// AudioService receives the playlist before this method returns, so it learns of it
			// before the LOADED broadcast is sent.
			final Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// Send playlist to AudioService.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * Reads the persisted status instead of the field, so callers can query it without the service
	 * running; the result is UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus getStatus(
		final ContextWrapper context
	) {
		final PlaylistStatus def = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return def;

		if (!prefs.contains("STATUS")) return def;
		final String stat = prefs.getString("STATUS", def.name());
		return PlaylistStatus.valueOf(stat);
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Lets callers seed the shared cache so that expand or save can run without a prior load.
	 */
	static void setLoadedPlaylist(
		final Playlist playlist
	) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast
	 * instead of writing anything. Otherwise the playlist is wrapped in a new loader that replaces
	 * the loader field.
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String filename
	) {
		// Attempt to save the playlist to the cache.
		if ((playlist == null) ||
			(filename == null) ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference together, so in-process checks and getStatus from other
	 * contexts agree.
	 */
	private void setStatus(
		final PlaylistStatus newStatus
	) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void broadcastSaved(
		final String filename
	) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(
		final String key,
		final PlaylistStatus stat
	) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;

		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putString(key, stat.name());
		// commit() writes synchronously, which is acceptable here because setStatus is reached
		// from the worker thread and other components may read the status straight after.
		editor.commit();
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(
		final String filename,
		final String playlistId
	) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Persisted status values outlive a service instance, so this reflects the last status
	 * written, even if that service has since stopped.
	 */
	static boolean isExpanding(
		final ContextWrapper context
	) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(
		final ContextWrapper context
	) {
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING) ||
			   (stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(
		final ContextWrapper context
	) {
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.SAVING) ||
			   (stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast from this service goes through it
		// and stays inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled unless a save is in progress, so a save started before the
		// service stops is not interrupted by this path.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(
		final Intent intent
	) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// Set first so status queries report LOADING while the file is being read.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The fallback is 24 * 60 * 60 * 1000 = 86400000 ms, used only when the intent carries
			// no max-age extra.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Any cancellation overrides the outcome: even a playlist that loaded successfully is
			// dropped, and the load is reported as an error with CANCELLED_LOADING.
			if (cancelled ||
				((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					final Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache is filled before the broadcast is sent, so receivers that call
					// getLoadedPlaylist see the new playlist.
					loadedPlaylist = playlist;
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
				return;
			}

			// Sent when loadPlaylist returned null; the status extra carries values such as STALE
			// or NOT_FOUND so receivers can decide whether to fetch the playlist again.
			final Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.putExtra(EXTRA_STATUS, status.name());
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intentBroadcast);
			return;

		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the cached playlist, so a load or setLoadedPlaylist must have
			// happened before this intent.
			final Playlist source = loadedPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String sourceId = source.id;
			Playlist playlist = null;

			// Each of the four resource ids falls back to 0 when its extra is missing, and each is
			// passed to getStringArray below.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving even when the flag is set. A null filename with
			// the flag set still reaches savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding = (("".equals(filename)) ? false  // '""' means that it shouldn't be saved.
																	  : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// Check for cancellation just before expanding.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;

			} else if (source != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The expander takes the source's id and name; the other metadata is copied
					// onto it below so the expanded playlist keeps them.
					expander = new Playlist.PlaylistExpander(this, source.id, source.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.link = source.link;
						expander.author = source.author;
						expander.description = source.description;
						expander.imageUrl = source.imageUrl;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that arrives during expansion discards the result and reports
			// CANCELLED_EXPANDING with the source id.
			if (((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Send the expanded playlist to AudioService.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					final Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the cache, so a later save action writes the
					// expanded version.
					loadedPlaylist = playlist;
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}

				if (saveAfterExpanding) {
					// The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
					// and a SAVED or error broadcast follows the EXPANDED one.
					savePlaylist(playlist, filename);
				}
				return;
			}

			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, sourceId);
			return;

		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever is cached; if nothing has been loaded or set, the playlist is null
			// and savePlaylist reports ERROR_SAVING.
			final Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId
	) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier load or expand. The cancel intent is still passed
		// to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();  // This will trigger onDestroy().
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
