/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * memory and in private SharedPreferences, so other components can query progress through the
 * static readers without a running service. LOAD reads a file through PlaylistLoader and puts the
 * result in the static currentPlaylist. EXPAND and SAVE work on that playlist, so one of them
 * needs an earlier LOAD or setCurrentPlaylist. CANCEL is handled on the main thread in
 * onStartCommand, which flags the volatile fields the worker checks.
 */
package com.mivorio.dev341420.app415676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev341420.app415676.Playlist.PlaylistExpander;
import com.mivorio.dev341420.app415676.Playlist.PlaylistLoader;
import com.mivorio.dev341420.app415676.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30473_PlaylistManager extends IntentService {

	// Intent action names                                                    
	private static final String SAVE = 
		"com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.action.SAVE";

	private static final String CANCEL = 
		"com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.action.CANCEL";
	
	private static final String LOAD = 
			"com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.action.LOAD";
	
	private static final String EXPAND = 
			"com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.action.EXPAND";

	// Broadcast action names
	private static final String EXPANDED = 
			"com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String SAVED = 
			"com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String LOADED = 
			"com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String NOT_LOADED = 
			"com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ERROR = 
			"com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.ERROR";
	
	// Intent extra names
	private static final String FILENAME = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";

	private static final String MAX_AGE_MILLISECS = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_ID = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";

	private static final String SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String FILES_RES_ID = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String TITLES_RES_ID = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";

	private static final String DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String TRACK_TYPES_RES_ID = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String STATUS = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";
	
	private static final String STATUS_PREFS = 
			"com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager";
	
	// Preference names
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Loader used by the current load or save, replaced on each one. It is volatile because
	 * onStartCommand and onDestroy read it on the main thread while the worker sets it.
	 */
	private volatile PlaylistLoader storage;

	private volatile PlaylistExpander expander;
	
	/**
	 * Mirrors the value last written to preferences. broadcastError and the NOT_LOADED broadcast
	 * send its name to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only CANCEL sets it, and nothing here clears it, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAge > 0, so a
	 * readable file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Podcast30473_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Static, so it outlives a single service instance. Successful LOAD and EXPAND replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
     * Default maximum age of a loaded playlist file, in milliseconds (one day).
     */
    static final long MAX_PLAYLIST_AGE = 86400000L;
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or failed after loading. Status is set to STALE, NOT_FOUND or ERROR_LOADING; a cancelled load
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// A fresh loader per call lets CANCEL and onDestroy mark this load's loader as cancelled.
		storage = new PlaylistLoader();
		
		if (null == storage) {
			return null;
		}
		
		try {
			long startTime = System.currentTimeMillis();
			
			storage.load(this, filename);

			if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (storage.isCancelled() || storage.hasFailed()) {
				return null;
			}
			
			// Age is measured from when this load started. Example: start 90,000,000, file
			// timestamp 1,000,000 gives age 89,000,000, above the default 86,400,000, so the
			// playlist is STALE. A future timestamp gives a negative age and is also stale.
			long age = startTime - storage.timestamp;

			if (maxAge > 0) {
				if (age < 0 || age > maxAge) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			playlist = storage.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears of the playlist before onHandleIntent sends the LOADED broadcast.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException for a
	 * string that is not a constant name; writeStatus stores only name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				STATUS_PREFS, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS_PREF)) {
			retval = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	/**
	 * Matches the start of the action and broadcast names. The extra names use a different prefix
	 * without the Podcast30473 part.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * An empty or missing filename or a null playlist fails at once with ERROR_SAVING and an ERROR
	 * broadcast, without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

		// SAVING must be set before the loader is swapped in, because onDestroy leaves the loader
		// alone only while this status holds.
		setStatus(PlaylistStatus.SAVING);

		storage = new PlaylistLoader(playlist);
		
		if (null == storage) {
			return;
		}
		
		try {
			storage.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Keeps the field and the stored preference in step. Callers rely on the field already holding
     * the new value before they broadcast it.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent i = new Intent();
		i.setAction(SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				STATUS_PREFS, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
	            editor.putString(key, status.name());
	            // commit writes synchronously, so a readStatus call made after setStatus returns
	            // sees the new value.
	            editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failure kinds apart by the STATUS extra. Filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(String filename,
			String playlistId) {
		
		Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS, status.name());
		if (null != filename) {
			i.putExtra(FILENAME, filename);
		}
		if (null != playlistId) {
			i.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	public Podcast30473_PlaylistManager() {
		super("Podcast30473_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the stored status, so it works from any component. A status left by a killed process
	 * persists until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so every broadcast below has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (null != storage) {
					storage.state = LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left to finish. Otherwise a pending or running loader is
		// cancelled, and so is any running expander.
		if (status != PlaylistStatus.SAVING) {
			if (null != storage 
					&& (storage.isPending() || storage.isRunning())) {
				storage.state = LoaderState.CANCELLED;
			}
		}
		if (null != expander 
				&& (expander.isPending() 
					|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				String filename = intent.getStringExtra(FILENAME);
				// Without the extra, the one-day default applies. createLoadIntent passes 0, which
				// turns the age check off.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
						MAX_PLAYLIST_AGE);
				
				if (null == filename || "".equals(filename)) {
					// Internal error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after the load and wins over any result. The expander is
				// checked too, since a CANCEL may have reached an earlier expansion in this
				// instance.
				if (cancelled
						|| (null != storage && storage.isCancelled())
						|| (null != expander && expander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The STATUS extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (null == playlist) {
					Intent i = new Intent();
					i.setAction(NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(STATUS, status.name());
					i.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				}

				if (null != playlist) {
					Intent i = new Intent();
					i.setAction(LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting, so a receiver calling getCurrentPlaylist gets the
					// new playlist.
					currentPlaylist = playlist;
					i.putExtra(FILENAME, filename);
					i.putExtra(PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				return;
			} 
			if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist expandedPlaylist = null;

				if (null != currentPlaylist) {
					playlist = currentPlaylist;
				} else {
					// Internal error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				
				// Missing ids default to 0. Each id must name a string-array resource, because
				// getStringArray throws Resources.NotFoundException otherwise and nothing here
				// catches it.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				boolean save = false;
				// A null filename passes this test, since "".equals(null) is false. Saving can
				// then be requested, and savePlaylist rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (null != playlist) {
					Resources resources = getResources();
					if (null != resources) {
						expander = new PlaylistExpander(this, playlist.id, playlist.name);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expander takes its prefixes from the loaded playlist before
							// expanding the four resource arrays.
							expander.filesPrefix = playlist.filesPrefix;
							expander.titlesPrefix = playlist.titlesPrefix;
							expander.descriptionsPrefix = playlist.descriptionsPrefix;
							expander.trackTypesPrefix = playlist.trackTypesPrefix;
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A CANCEL that arrives during expand is only seen after expand returns, and it
				// discards the expanded result.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (null != expandedPlaylist) {
						Intent i = new Intent();
						i.setAction(EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						i.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// EXPANDED is always broadcast first, then SAVED or ERROR from the save.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} 
			if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an ERROR
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
				return;
			}
			if (CANCEL.equals(action)) {
				// Is handled in onStartCommand
				return;
			}
		}
	}
}
