/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one queued
 * intent at a time. The playlist from a load or expand goes into the static loadedPlaylist, which
 * expand and save then read, so a load (or setLoadedPlaylist) has to come first. Each step sets a
 * status that is also stored in shared preferences, so other components can query it through
 * readStatus and its helpers, and each result goes out as a local broadcast carrying the filename,
 * the playlist id or the status name. A cancel intent is acted on in onStartCommand on the main
 * thread, so the job already running sees it.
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

public class Podcast30468_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.mivorio.dev341420.app415676";
	private static final String OUR_PREFS_NAME = PACKAGE_PREFIX + ".Podcast30468.PlaylistManager";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SHARED_PREFS_STATUS = "STATUS";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + ".Podcast30468.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".Podcast30468.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + ".Podcast30468.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".Podcast30468.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + ".Podcast30468.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile; the same value is mirrored into shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset in this instance, so load and expand intents handled
	 * afterwards by the same instance end as cancelled; save does not check it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The expander and loader of the current job, kept in fields so onStartCommand and onDestroy
	 * can cancel them; each load, save or expand replaces them.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * Static, so it outlives a single service instance and is shared through getLoadedPlaylist and
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Podcast30468_PlaylistManager() {
		super("Podcast30468_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {

		// A load in progress is cancelled when the service is destroyed, but a save (status
		// SAVING) is left to run.
		if(status != PlaylistStatus.SAVING && loader != null) {
			// don't cancel unless it's being loaded
			if(loader.isLoading() || loader.isSaving()) {
				loader.state = LoaderState.CANCELLED;				
			}
		}

		if(expander != null) {
			
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}					
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {

			String action = intent.getAction();

			// Cancel is handled here because onHandleIntent runs queued intents one after another,
			// so there it would wait until the current job had ended.
			if(ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if(loader != null) {
					loader.state = LoaderState.CANCELLED;	
				}

				if(expander != null) {
					expander.cancel();
				}

				// Asks the service to stop, which leads to onDestroy and its cancelling of any
				// loader or expander still running.
				stopSelf();
			}

		}

		// Calling super queues the intent as usual, so a cancel intent also reaches
		// onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) {

			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms;
				// createLoadIntent sends 0, which turns the age check off in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				Playlist playlist = null;
				// A null or empty filename ends the load with ERROR_LOADING; the error broadcast
				// then has no filename for null and an empty one for "".
				if(filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}				

				// Checked after loadPlaylist returns, so a cancel that arrived during the load is
				// reported as CANCELLED_LOADING and not as a missing playlist.
				if(cancelled 
						|| (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if(playlist != null) {

					if(playlist != null) {					
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, because the broadcast carries only
						// the filename and id and receivers fetch the playlist itself through
						// getLoadedPlaylist.
						loadedPlaylist = playlist;
						msg.putExtra(EXTRA_FILENAME, filename);
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(msg);						
					}

				} else {
					// send notification that playlist couldn't be loaded
					Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells why nothing was loaded, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);										
					broadcastManager.sendBroadcast(msg);					
				}
			} else if(ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on whatever the last load or setLoadedPlaylist left; when that
				// is null the intent ends with ERROR_EXPANDING and no playlist id.
				final Playlist compressedPlaylist = loadedPlaylist;
				String newPlaylistID = null;

				if(compressedPlaylist != null) {
					newPlaylistID = compressedPlaylist.id;
					// Each extra names a string-array resource, and the four arrays are handed to
					// the expander together with the playlist's metadata.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than ""; a null filename
					// still passes this test, and savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						sendErrorBroadcast(null, compressedPlaylist.id);
						return;
					} else if(compressedPlaylist != null) {

						Resources res = getResources();

						if(res != null) {

							expander = new PlaylistExpander(this, compressedPlaylist.id, compressedPlaylist.name);

							if(expander != null) {

								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								expander.description = compressedPlaylist.description;			
								expander.imageUrl = compressedPlaylist.imageUrl;
								expander.author = compressedPlaylist.author;
								expander.link = compressedPlaylist.link;
								expander.expand(files, titles, descriptions, trackTypes);
								playlist = expander.build();
							}							
						}
					}

					// During expansion a cancel shows up only through expander.isCancelled(),
					// since the cancelled flag was checked before the expander was built.
					if(expander != null && expander.isCancelled() ) {					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						sendErrorBroadcast(null, newPlaylistID);
						return;
					} else if (playlist != null) {							
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before loadedPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {							
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the compressed one, so a later save
							// intent writes the expanded form.
							loadedPlaylist = playlist;
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msg);							
						}

						// Runs on the same worker thread after the expanded broadcast, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						sendErrorBroadcast(null, newPlaylistID);				
					}					

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					sendErrorBroadcast(null, newPlaylistID);
				}

			} else if(ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// see onStartCommand
			}
		} 
	}

	/**
	 * Returns null unless the file loads, parses and is fresh enough, and sets the matching
	 * status. A cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		long timeNow;
		Playlist playlist = null;

		// Assigned to the field before load() so a cancel from onStartCommand can reach the loader
		// while it reads the file.
		loader = new PlaylistLoader();

		if(loader != null) {

			try {	

				// The current time is taken before the file is read, so the time spent loading
				// does not add to the file's age.
				timeNow = System.currentTimeMillis();
				loader.load(this, filename);				

				if( ! loader.isCancelled() && ! loader.hasFailed()) {

					long fileLastModified = loader.timestamp;
					// Example: maxAge 86,400,000, timeNow 100,000,000 and a timestamp of
					// 20,000,000 give an age of 80,000,000, which is within the limit, so the
					// result is FRESH; a timestamp later than timeNow gives a negative age, which
					// is STALE.
					long ageOfFile = maxAge > 0 ? timeNow - fileLastModified : 0;

					if(maxAge <= 0 || (ageOfFile >= 0 && ageOfFile <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist only when it loads fresh; stale
						// and failed loads return null without telling it.
						AudioService.onPlaylistLoaded(playlist);	
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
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

	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = false;

		if(playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist and also replaces the field, so onDestroy, which
			// skips cancelling while the status is SAVING, leaves it alone.
			loader = new PlaylistLoader(playlist);
			if(loader != null) {
				// just in case it throws an IOException below
				// don't want statuses of saved and error-saving
				saved = true;
				try {
					loader.save(this, filename);		
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}			
		}

		// A null playlist, a null or empty filename, or an IOException from save all end here with
		// ERROR_SAVING and an error broadcast.
		if(! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void sendSavedBroadcast(String filename) {

		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msg);		
	}	

	/**
	 * The broadcast carries the current status name so receivers can tell which step failed; the
	 * filename and playlist id are added only when they are not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {

		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());	
		if(filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(msg);		
	}	

	/**
	 * The field and the stored copy are always updated together; the stored copy lets other
	 * components read the status without an instance of the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SHARED_PREFS_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {

		final SharedPreferences prefs 
		= getSharedPreferences(Podcast30468_PlaylistManager.OUR_PREFS_NAME, Context.MODE_PRIVATE);	

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is already current when the
				// broadcast that follows it is sent.
				editor.commit();
			}
		}
	}	

	/**
	 * Builds a load intent with a maximum age of 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30468_PlaylistManager.class);	
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(Podcast30468_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}	

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}	

	/**
	 * These helpers go through readStatus, so they see the last status persisted by any instance,
	 * not the field of a running one.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
	}	

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.EXPANDING;
	}	

	/**
	 * Gives UNKNOWN when the preferences are unavailable or no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {		
		PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs 
		= context.getSharedPreferences(Podcast30468_PlaylistManager.OUR_PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null) {
			if(prefs.contains(SHARED_PREFS_STATUS)) {
				myStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name())); 
			}
		}

		return myStatus;
	}

	/**
	 * Returns the preferences file name followed by a dot.
	 */
	public static String getPrefix() {
		return OUR_PREFS_NAME + "."; 
	}
}
