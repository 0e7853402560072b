/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread, and
 * reports each outcome through local broadcasts. Each request moves a status through a working
 * stage (LOADING, EXPANDING or SAVING) to a result. setStatus keeps that status in a field for the
 * broadcasts and also commits it to shared preferences, so the static queries can answer for other
 * components when no service instance exists. A playlist that loads or expands successfully
 * becomes the static current playlist, which later EXPAND and SAVE requests read as their source.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the active loader or
 * expander; the worker checks those flags after each step returns.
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

public class Podcast30465_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate. Every outcome broadcast goes through it, so receivers must register with
	 * the same LocalBroadcastManager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue is
	 * empty. EXPAND and SAVE read it, and getCurrentPlaylist exposes it.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status. Broadcasts read this field, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Common prefix of the action strings used by this service.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.";
	}
	

	public Podcast30465_PlaylistManager() {
		super("Podcast30465_PlaylistManager");
	}

	
	/*
	 * Status queries based on the persisted status
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, so it reports the last status any run wrote, even after the
		// service has stopped.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) ?
			true :
			false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) ?
			true :
			false;
	}
	
	
	/*
	 * Builds the intent that loads a playlist file
	 */

	static Intent createLoadIntent(Context context, String filenameToLoad) {

		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a file of any age.
		Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.action.LOAD", null, context, Podcast30465_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filenameToLoad);
    	intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	
    	return intent;
	}

	/**
	 * Returns the playlist only when the loader succeeded and the file is young enough. Every
	 * other path returns null after setting the matching status. A cancelled load leaves the
	 * status untouched.
	 */
	private Playlist loadPlaylist(String filenameToLoad, long maxAgeMilliSecs) {

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filenameToLoad);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} else {
					long age = now - loader.timestamp;
					// A check with a limit of 86,400,000 ms and a file stamped 90,000,000 ms
					// earlier gives STALE. A timestamp in the future gives a negative age, which
					// also counts as STALE.
					if (maxAgeMilliSecs > 0 &&
						(age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sets
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and key that saveStatusPref writes. If no status was ever
		// stored, the result is UNKNOWN.
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	
	/*
	 * Shared currentPlaylist accessor methods
	 */
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	

	/**
	 * Lets other code replace the source that later EXPAND and SAVE requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	

	
	/*
	 * Overridden methods of IntentService and ContextWrapper
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.action.LOAD".equals(action)) {
				
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// run.
				setStatus(PlaylistStatus.LOADING);
				
				final String filenameToLoad = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME");
				// The one-day default is 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies only when
				// the extra is missing; createLoadIntent always supplies 0.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				
				if (filenameToLoad == null || "".equals(filenameToLoad)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filenameToLoad, null);
					return;
				}

				Playlist playlist = loadPlaylist(filenameToLoad, maxAgeMilliSecs);
				// Checked after loading because a CANCEL can arrive from the main thread mid-load.
				// Cancellation wins even when a playlist came back.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filenameToLoad, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    		playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			    		// currentPlaylist is replaced only on a successful load, so a failed load
			    		// keeps the previous one.
			    		currentPlaylist = playlist;
			    		playlistLoaded.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filenameToLoad);
			    		playlistLoaded.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    		broadcastManager.sendBroadcast(playlistLoaded);
					}
					
				} else {
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    	playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			    	// The status here is the one loadPlaylist left: STALE, NOT_FOUND,
			    	// ERROR_LOADING, or still LOADING when the loader was cancelled.
			    	playlistNotLoaded.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS", status.name());
			    	playlistNotLoaded.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filenameToLoad);
			    	broadcastManager.sendBroadcast(playlistNotLoaded);
				}
			} else if ("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Takes a local snapshot of the static field, so a reassignment elsewhere cannot
				// change the source partway through the expansion.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String srcPlaylistId = srcPlaylist.id;
				
				// These four IDs name string arrays. They are handed to expand in this order:
				// files, titles, descriptions, track types.
				int filesResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A missing filename leaves the choice to the
				// extra, and savePlaylist then reports ERROR_SAVING.
				boolean doSave = "".equals(filename) ?
					false :
					intent.getBooleanExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
				// Catches a CANCEL that arrived before the expansion started.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, srcPlaylist.id);
					return;
				} else {
					Resources resources = null;
					if (srcPlaylist != null &&
						(resources = getResources()) != null) {
						
						// Author, image URL, description and link are copied from the source, so
						// the built playlist keeps that metadata.
						expander = new Playlist.PlaylistExpander(this, srcPlaylist.id, srcPlaylist.name);
						if (expander != null) {
			
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
				
							expander.author = srcPlaylist.author;
							expander.imageUrl = srcPlaylist.imageUrl;
							expander.description = srcPlaylist.description;
							expander.link = srcPlaylist.link;
							playlist = expander.
								expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).
								build();
						}
					}
				}
				
				// -- Check whether the expansion was cancelled
				if (expander != null &&
					expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, srcPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, the one published below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    		playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			    		currentPlaylist = playlist;
			    		playlistExpanded.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    		broadcastManager.sendBroadcast(playlistExpanded);
					}
					// Saving runs after PLAYLIST_EXPANDED is sent, so receivers see that broadcast
					// before PLAYLIST_SAVED or an error.
					if (doSave) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, srcPlaylistId);
				}
				
			} else if ("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current. If none is current, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;				
				String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME");
								
				savePlaylist ( playlist, filename );
				
			} else if ("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.action.CANCEL".equals(action)) {
				// -- Cancellation is handled in onStartCommand
			}
		}
	}

	
	private void savePlaylist(Playlist playlist, String filenameToSave) {
		
		// A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
		// broadcast carrying whatever filename was given.
		if (playlist == null || filenameToSave == null || "".equals(filenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filenameToSave, null);
			return;
		}
		
		// SAVING is set again because on the expand path the status is EXPANDED at this point.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one wrapping the playlist; onDestroy inspects this field.
		loader = new Playlist.PlaylistLoader( playlist );
		if ( null == loader )
			return;
		try {
			loader.save(this, filenameToSave);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filenameToSave);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filenameToSave, null);
		}
	}
	
	/**
	 * The field is set before the value is persisted. Callers must set the status before
	 * sendErrorBroadcast, because that method reads this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor prefsEditor = sharedPref.edit();
			if (prefsEditor != null) {
		        prefsEditor.putString(key, status.name());
		        // commit writes synchronously, so a readStatus right after this returns the new
		        // value.
		        prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist ID are added only when non-null, so receivers must cope with either
	 * extra being absent.
	 */
	private void sendErrorBroadcast(String filenameToLoad, String playlistId) {
		
		Intent operationError = new Intent();
		operationError.setAction("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.ERROR");
    	operationError.addCategory(Intent.CATEGORY_DEFAULT);
    	operationError.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS", status.name());
    	if (filenameToLoad != null) {
    		operationError.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filenameToLoad);
    	}
    	if (playlistId != null) {
    		operationError.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    	}
    	broadcastManager.sendBroadcast(operationError);
	}

	private void sendSavedBroadcast(String filenameToLoad) {
		
		Intent playlistSaved = new Intent();
		playlistSaved.setAction("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
    	playlistSaved.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filenameToLoad);
    	broadcastManager.sendBroadcast(playlistSaved);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when the status is not SAVING. An expander is
		// cancelled only while pending or running.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService calls onStartCommand on the main thread before queuing the intent, so
			// this cancellation reaches work already running on the worker. The super call still
			// queues the CANCEL intent, and onHandleIntent ignores it.
			if ("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	            stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
