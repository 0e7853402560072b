/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, keeping the
 * current playlist in a static field that other classes read and replace. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static is... helpers
 * can poll progress without a service instance. Each outcome is announced with a local broadcast.
 * Loading reads a file through Playlist.PlaylistLoader and may reject it as stale by age.
 * Expanding builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and can save it afterwards. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags the loader and expander that the worker thread
 * checks.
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

public class Audio47021_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action strings and broadcast actions; it is public and also returned by
	 * getPrefsPrefix so receivers can build the matching broadcast action names.
	 */
	public static final String PREFS_PREFIX         = "com.mivorio.dev341420.app415676.Audio47021.PlaylistManager."; //$NON-NLS-1$
	private static final String PREFS_NAME          = "com.mivorio.dev341420.app415676.Audio47021.PlaylistManager"; //$NON-NLS-1$
	private static final String EXTRA_PREFIX        = "com.mivorio.dev341420.app415676.PlaylistManager.extra."; //$NON-NLS-1$

	private static final String ACTION_CANCEL   = PREFS_PREFIX + "action.CANCEL"; //$NON-NLS-1$
	private static final String ACTION_EXPAND   = PREFS_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_LOAD     = PREFS_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_SAVE     = PREFS_PREFIX + "action.SAVE"; //$NON-NLS-1$

	private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$

	private static final String PREFS_KEY_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * Static so it outlives each service instance; EXPAND and SAVE read it as their input, and a
	 * successful load or expand replaces it.
	 */
	private static Playlist sharedPlaylist = null;

	// default expiry time is 1 day
	private static final long MILLISECS_PER_DAY = 24 * 3600 * 1000;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never reset, so once set it makes every later request
	 * handled by this instance report a cancelled status.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio47021_PlaylistManager() {
		super("Audio47021_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; without this extra, onHandleIntent would default to one day.
	 */
	static Intent loadIntent(Context context, String pFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio47021_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load succeeds and is fresh enough; it returns null for
	 * cancelled, failed, stale, missing or unreadable files. A cancelled load leaves the status at
	 * LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String pFilename, long pMaxAge) {
		long now, age;
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before the load so that the time spent reading does not count toward the
				// file's age.
				now = System.currentTimeMillis();

				playlistLoader.load(this, pFilename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// nothing to do when loading was cancelled; a failed load is an error
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					age = now - playlistLoader.timestamp;
					// Example: with pMaxAge 86400000 and a timestamp 90000000 ms in the past, age
					// exceeds the limit and the status becomes STALE; a timestamp in the future
					// gives a negative age, which is also treated as stale.
					if (pMaxAge > 0 && (age < 0 || age > pMaxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent publishes the
						// shared playlist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}

			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it reflects the last value written by any instance. It
	 * returns UNKNOWN when nothing is stored, and valueOf throws if the stored text is not an enum
	 * name.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper pCw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = pCw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String name = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}

	static void setSharedPlaylist(Playlist pPlaylist) {
		sharedPlaylist = pPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING before any loader is
	 * created; otherwise a new loader wrapping the playlist replaces the previous loader
	 * reference.
	 */
	private void savePlaylist(Playlist pPlaylist, String pFilename) {
		if (pPlaylist == null || pFilename == null || "".equals(pFilename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(pPlaylist);

		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, pFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(pFilename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pFilename, null);
			}
		}
	}

	/**
	 * Every status change goes through here so that the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastSaved(String pFilename)
	{
		Intent intent = new Intent();
		intent.setAction(PREFS_PREFIX + "broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, pFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String pKey, PlaylistStatus pStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edt = prefs.edit();
			if (edt != null) {
				edt.putString(pKey, pStatus.name());
				// commit writes synchronously, so getSavedStatus sees the new status as soon as
				// this returns.
				edt.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; the filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String pFilename, String pPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(PREFS_PREFIX + "broadcast.ERROR"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (pFilename != null) {
			intent.putExtra(EXTRA_FILENAME, pFilename);
		}
		if (pPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * This helper and the two below read the stored status rather than the field, so they work
	 * from any component holding a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper pCw) {
		PlaylistStatus status = getSavedStatus(pCw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper pCw) {
		PlaylistStatus status = getSavedStatus(pCw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper pCw) {
		PlaylistStatus status = getSavedStatus(pCw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-flight load is marked cancelled, but a load or save is not touched while the
		// status is SAVING, so a save can run to the end.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Playlist result = null;

			// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
			// load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the maximum age defaults to one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			if (filename == null || "".equals(filename)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			result = loadPlaylist(filename, maxAge);

			// Checked after the load returns, so a cancel of the service, loader or expander wins
			// even over a load that completed.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result covers NOT_FOUND, STALE and ERROR_LOADING; the status extra tells
			// receivers which of these occurred.
			if (result == null) {
				Intent intent2 = new Intent();
				intent2.setAction(PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra(EXTRA_STATUS, status.name());
				intent2.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);
				return;
			}

			if (result != null) {
				Intent intent2 = new Intent();
				intent2.setAction(PREFS_PREFIX + "broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced before the broadcast so receivers calling
				// getSharedPlaylist get the new list.
				sharedPlaylist = result;
				intent2.putExtra(EXTRA_FILENAME, filename);
				intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcastManager.sendBroadcast(intent2);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist inputList, expandedList = null;
			String[] files, titles, descriptions, trackTypes;

			// Expansion needs a shared playlist from an earlier load or from setSharedPlaylist.
			setStatus(PlaylistStatus.EXPANDING);
			inputList = sharedPlaylist;
			if (inputList == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept so that the failure broadcasts below can name the input playlist.
			String pid = inputList.id;

			// Each of the four array ids defaults to 0 when absent, and getStringArray below reads
			// every one of them, so callers must supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// "".equals(null) is false, so a missing filename with the save flag set still leads
			// to savePlaylist, which then reports ERROR_SAVING.
			boolean saveToFile = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputList.id);
				return;
			} else if (inputList != null) {
				Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(this, inputList.id, inputList.name);
					if (playlistExpander != null) {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						
						// carry over other attributes
						playlistExpander.author = inputList.author;
						playlistExpander.category = inputList.category;
						playlistExpander.imageUrl = inputList.imageUrl;
						playlistExpander.tags = inputList.tags;

						// The four arrays are passed to the expander together with the
						// carried-over attributes, and build returns the expanded playlist.
						expandedList = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during expansion is reported before the result is inspected, so a partly
			// built list is never published.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pid);
				return;
			}

			if(expandedList != null) {
				// After EXPANDED is stored, AudioService is told and the broadcast goes out; an
				// optional save then moves the status on to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedList);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, pid);
				return;
			}

			if (expandedList != null) {
				Intent intent2 = new Intent();
				intent2.setAction(PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				sharedPlaylist = expandedList;
				intent2.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
				broadcastManager.sendBroadcast(intent2);
			}

			if (saveToFile) {
				savePlaylist(expandedList, filename);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING at once when the shared playlist or
			// the filename is missing.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(sharedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one at a time on its worker thread, so a cancel
		// must act here to reach work that is already running; the cancel intent is still queued
		// and is ignored in onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
