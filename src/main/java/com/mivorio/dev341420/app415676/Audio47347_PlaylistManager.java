/*
 * Loads, saves and expands a playlist on the IntentService worker thread, choosing the job by the
 * action string of each queued intent and reporting each outcome as a local broadcast carrying a
 * file name, a playlist id or a status. Every step records a PlaylistStatus in a volatile field
 * and also in shared preferences under "STATUS", so the static helpers such as isLoading can read
 * progress from any context. A loaded or expanded playlist is held in a static field, which
 * ACTION_EXPAND and ACTION_SAVE then act on, so these need an earlier successful load or a call to
 * setCurrentPlaylist. Cancel intents are intercepted in onStartCommand on the main thread, where
 * they set a flag and cancel the active loader and expander.
 */
package com.mivorio.dev341420.app415676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio47347_PlaylistManager extends IntentService {
	
	/**
	 * The intent extra keys share the "PlaylistManager.extra." prefix without the Audio47347
	 * segment, unlike the action strings below, which match getPrefix.
	 */
	public static final String PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
	
	public static final String FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Read as a long; when absent, onHandleIntent uses 24 hours, and 0 or less accepts a playlist
	 * of any age.
	 */
	public static final String MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_LOAD = "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE = "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.action.SAVE";
	
	public static final String ACTION_EXPAND = "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL = "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_ERROR = "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.ERROR";
	
	public static final String STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread; it mirrors the
	 * "STATUS" preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty,
	 * and is shared with getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set by a cancel intent and never reset, so any later load or expand handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio47347_PlaylistManager() {
		super("Audio47347_PlaylistManager");
	}
	
	/**
	 * A max age of 0 overrides the 24-hour default, so the saved playlist is accepted however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio47347_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		intent.putExtra(MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist pl = null;
		// Stored in the field before loading begins, so a cancel that arrives during the read can
		// mark it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the file is read, so the read time is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load matches neither branch and returns null with status still
				// LOADING; onHandleIntent then sees the cancelled loader and reports
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a max age of 86,400,000 ms with the file saved 25 hours ago gives
					// STALE. A negative age, from a timestamp later than now, is rejected unless the
					// max age is 0 or less.
					long age = now - loader.timestamp;
					// a non-positive max age accepts a playlist of any age
					if (maxAgeMillis <= 0l || (age >= 0 && age <= maxAgeMillis)) {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else {
						// Returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED with STATUS
						// set to STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Kept apart from other IO errors, so receivers can tell a missing file from an
				// unreadable one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Reads the persisted status, so it works while the service is not running; a missing key
	 * gives UNKNOWN, and a stored name that is not a constant makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager", 0);
	    if (prefs != null && prefs.contains("STATUS")) {
		   status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
	 * broadcast; an IOException during the write ends on the same path.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts, and the preference feeds the static query
	 * helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	
	private void broadcastSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager", 0);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if(editor != null) {
	            editor.putString(key, value.name());
	            // commit writes synchronously, so the new status is stored before any broadcast
	            // that follows it.
	            editor.commit();
	        }
		}
	}
	
	/**
	 * The STATUS extra takes the current field, so every caller runs setStatus first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so either check reports an
	 * expansion in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Obtained before any intent is handled, because every broadcast helper uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader working while status is SAVING is left to finish its write; otherwise an active
		// load or save is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as each intent arrives, so it can reach work already running on
	    // the worker thread; the cancel intent is still queued by super, and onHandleIntent
	    // ignores it.
	    if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	        cancelled = true;
	        if(loader != null) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if(expander != null) {
	            expander.cancel();
	        }
	        // Stopping leads to onDestroy, which cancels again any loader or expander still
	        // running.
	        stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
				if (fileName != null && !"".equals(fileName)) {
					Playlist pl = loadPlaylist(fileName, maxAge);
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (pl != null) {
						    if(pl != null) {
    							Intent broadcast = new Intent();
    							broadcast.setAction(ACTION_PLAYLIST_LOADED);
    							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    							// Only a successful load replaces the shared playlist; a failed
    							// load keeps the previous one for later expand or save calls.
    							currentPlaylist = pl;
    							broadcast.putExtra(FILENAME, fileName);
    							broadcast.putExtra(PLAYLIST_ID, pl.id);
    							broadcastManager.sendBroadcast(broadcast);
						    }
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(STATUS, status.name());
							broadcast.putExtra(FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local copy, so a concurrent setCurrentPlaylist does not swap the
				// playlist mid-expansion.
				final Playlist currentPl = currentPlaylist;
				if (currentPl != null) {
					String oldId = currentPl.id;
					Playlist expandedPl = null;
					// An absent extra gives 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(FILENAME);
					// A null file name passes the empty-string test, so with the flag set
					// savePlaylist runs and ends in ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPl.id);
					} else if (currentPl != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field so a cancel intent can reach it; the expanded
							// playlist keeps the current id and name.
							expander = new Playlist.PlaylistExpander(this, currentPl.id, currentPl.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Carries the playback state over, so the expanded playlist keeps
								// its shuffle and repeat modes.
								expander.shuffleMode = currentPl.shuffleMode;
								expander.repeatMode = currentPl.repeatMode;
								expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (!cancelled && (expander == null || !expander.isCancelled())) {
						if (expandedPl != null) {
							// The shared playlist is replaced before the optional save, so later
							// expand or save intents work on the expanded list.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPl);
						    if(expandedPl != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPl;
								broadcast.putExtra(PLAYLIST_ID, expandedPl.id);
								broadcastManager.sendBroadcast(broadcast);
						    }
							if (save) {
								savePlaylist(expandedPl, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldId);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a file name
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
