/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist. Each outcome goes out as a local broadcast. Every status
 * change is kept in a field and also committed to SharedPreferences, so the static
 * readStatus/isLoading/isSaving helpers can answer without a service instance. The static
 * currentPlaylist links the steps: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL
 * is handled on the main thread in onStartCommand, which sets volatile state that the worker
 * checks after each step.
 */
package com.mivorio.dev341420.app415676;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30471_PlaylistManager extends IntentService {
	
	// Default maximum age of a loaded playlist: one day.
	private static final long DFLT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

	private static final String BASE_ACTION_NAME = "com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.";
	
	public static final String ACTION_LOAD = BASE_ACTION_NAME + "action.LOAD";
	public static final String ACTION_CANCEL = BASE_ACTION_NAME + "action.CANCEL";
	public static final String ACTION_EXPAND = BASE_ACTION_NAME + "action.EXPAND";
	public static final String ACTION_SAVE = BASE_ACTION_NAME + "action.SAVE";

	/**
	 * These broadcast actions are private, so receivers can only match them by combining
	 * getActionPrefix() with the "broadcast." suffixes.
	 */
	private static final String PLAYLIST_LOADED = BASE_ACTION_NAME + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BASE_ACTION_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BASE_ACTION_NAME + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BASE_ACTION_NAME + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = BASE_ACTION_NAME + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";

	/**
	 * The SharedPreferences file holds only the last status, under STATUS_KEY, stored as the enum
	 * constant's name().
	 */
	private static final String STATUS_STORE_NAME = "com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Shared by every instance and caller; the worker thread sets it after a successful LOAD or
	 * EXPAND, and setCurrentPlaylist can also set it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because the worker thread writes them in onHandleIntent, while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once CANCEL is handled, every later LOAD or EXPAND on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Podcast30471_PlaylistManager() {
		super("Podcast30471_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0, so the
	 * file is accepted whatever its timestamp. Intents without this extra fall back to the one-day
	 * default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30471_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loads, is not cancelled and is fresh enough; otherwise
	 * it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets no
	 * status here and leaves LOADING for the caller to replace. Example: with maxAge 86400000 and
	 * a file saved two days ago, age 172800000 exceeds maxAge, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long now;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before the load starts, so the time spent loading does not
				// count toward the file's age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					
					// A negative age means the stored timestamp is in the future, and it is
					// treated as stale too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException for a name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_STORE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return BASE_ACTION_NAME;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Success returns early after broadcasting
	 * PLAYLIST_SAVED. Bad arguments or an IOException fall through to ERROR_SAVING and an error
	 * broadcast, which carries the filename, possibly null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The order matters: broadcastError reads the status field, so setStatus must run before any
	 * error broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_STORE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before the broadcast
				// that usually follows.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS tells receivers which failure or cancellation happened; filename and playlist
	 * id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this; the IntentService lifecycle runs onCreate before
		// any onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a load or save still running
		// is marked CANCELLED, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra uses the one-day default; createLoadIntent passes 0
				// instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DFLT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent response = new Intent();
						response.setAction(PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(response);
					} else {
						if (playlist != null) {
							Intent response = new Intent();
							response.setAction(PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							response.putExtra(EXTRA_FILENAME, filename);
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(response);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND depends on a playlist already set by an earlier LOAD or by
				// setCurrentPlaylist.
				Playlist source = currentPlaylist;
				
				if (source != null) {
					Playlist playlist = null;
					Resources resources;
					String playlistId = source.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the flag is set, savePlaylist then
					// rejects the null and reports ERROR_SAVING after the expansion succeeds.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] files;
					String[] titles;
					String[] descrs;
					String[] types;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null && (resources = getResources()) != null && (expander = new Playlist.PlaylistExpander(this, source.id, source.name)) != null) {
						// The four arrays are passed to expand in this order, and the source's
						// metadata is copied onto the expander before building.
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descrs = resources.getStringArray(descrsResId);
						types = resources.getStringArray(typesResId);
						expander.author = source.author;
						expander.link = source.link;
						expander.description = source.description;
						expander.imageUrl = source.imageUrl;
						playlist = expander.expand(files, titles, descrs, types).build();
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation was already reported before expanding.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// After EXPANDED, AudioService is notified, PLAYLIST_EXPANDED is sent, and
						// then the optional save runs, whose SAVED or ERROR_SAVING status replaces
						// EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent response = new Intent();
							response.setAction(PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(response);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// With no current playlist, the error broadcast has neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds at the moment the intent is handled.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand
			}
        }
	}

	/**
	 * This runs on the main thread when each intent arrives, so a CANCEL can reach a loader or
	 * expander that the worker thread is still using. The CANCEL intent is still queued and later
	 * does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
