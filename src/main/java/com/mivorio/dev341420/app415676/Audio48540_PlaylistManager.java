package com.mivorio.dev341420.app415676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio48540_PlaylistManager extends IntentService {

	/**
	 * The cancel ACTION repeats this prefix as a literal string, so changing the prefix means
	 * changing ACTION too. Extras use a different key prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev341420.app415676.Audio48540.PlaylistManager.";
    /**
     * Kept in memory for onDestroy. setStatus also persists it so that readStatus can return the
     * latest value from any component.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The request to expand the current Playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    
    /**
     * The request to load a Playlist.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    
    /**
     * The request to save the current Playlist.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    
    /**
     * Broadcast intent upon load error.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    
    /**
     * Broadcast intent upon loading playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    
    /**
     * Broadcast intent upon not loading playlist
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    
    /**
     * Broadcast intent upon expanding playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    
    /**
     * Broadcast intent upon saving playlist.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    
    /**
     * The name of the file containing playlist.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";

    
    /**
     * The age of the timestamp of a file in milliseconds. If the age is greater than this number then the file is considered to be stale.
     * Defaults to 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";

    
    /**
     * The status of the playlist.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";

    
    /**
     * The ID of the playlist that was linked to.
     * @see Playlist#id
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";

    
    /**
     * The resource ID of the array containing the files for the playlist. Usual should be an array similar to @array/files
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";

    
    /**
     * The resource ID of the array containing the titles for the files in the playlist. Usual should be an array similar to @array/titles
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";

    
    /**
     * The resource ID of the array containing the descriptions for the files in the playlist. Usually should be an array similar to @array/descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    
    /**
     * The resource ID of the array containing the track types for files in the playlist.
     * Usually should be an array similar to @array/track_types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    
    /**
     * Flag indicating whether the playlist should be saved after it expands.
     * Defaults to {@code false}
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * This intent will cancel the expansion/loading of the playlist
     */
    public static final String ACTION = "com.mivorio.dev341420.app415676.Audio48540.PlaylistManager.action.CANCEL";
    
    /**
     * The current playlist
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Flag indicating whether an Expand, Load request has been already cancelled e.g. via ACTION.
     */
    private volatile boolean cancelled;
    
    /**
     * Volatile because onStartCommand and onDestroy set its state from the main thread while
     * onHandleIntent uses it on the worker thread. savePlaylist also stores the saving loader
     * here.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Volatile for the same reason as loader. It keeps the expander of the last EXPAND request
     * handled by this instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * The Broadcast Manager for sending messages to the UI thread.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    
    /**
     * IntentService gives this name to its worker thread. Requests run on that thread one at a
     * time, in arrival order.
     */
    public Audio48540_PlaylistManager() {
        super("Audio48540_PlaylistManager");
    }
    
    /**
     * Create a simple Intent specific for ACTION_LOAD
     * @param filename The name of the file.
     * @return The {@link Intent}
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio48540_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist. When this extra is absent,
        // onHandleIntent defaults to 86400000 ms (24 h).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Read the status of the playlist manager
     * @param cw the context
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		// This must be the same preferences name and key that persistStatus writes.
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev341420.app415676.Audio48540.PlaylistManager",Context.MODE_PRIVATE);
		if (null != sp) {
			if (sp.contains("STATUS")) {
				String theStatusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// Renaming or removing a PlaylistStatus constant makes valueOf throw for a name
				// that was persisted earlier.
				theStatus = PlaylistStatus.valueOf(theStatusName);
			}
		}
		// Stays UNKNOWN until setStatus has run at least once.
		return theStatus;
    }
    
    /**
     * The prefix for all Actions
     * @return the action prefix
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Set the current playlist
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Get the current playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Load a playlist from a persisted file
     * @param filename the name of the file containing the playlist
     * @param maxAgeInMilliseconds the maximum age of the file in milliseconds. If the file is older than this the {@code null} is returned. e.g. 86400000l (24 hours)
     * @return the playlist if the file was found, it was valid and it was less than the max age.
     * @see Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
		    try {
		    	// Taken before load() so that the time spent reading the file does not count
		    	// towards its age.
		    	long now = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	// A cancelled load returns null and leaves the status as the caller set it, which
		    	// is LOADING for ACTION_LOAD. A failed load sets ERROR_LOADING.
		    	if (loader.isCancelled()) {
		    		
		    	} else if (loader.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	} else {
		    		long fileTimestamp = loader.timestamp;
			    	// With maxAge <= 0, any timestamp is accepted. Otherwise the age must be
			    	// between 0 and maxAge. For example, with maxAge 86400000, a file written 25 h
			    	// ago (90000000 ms) is STALE, and so is a timestamp later than now.
			    	if ((maxAgeInMilliseconds <= 0l) || ((now - fileTimestamp >= 0) && (now - fileTimestamp <= maxAgeInMilliseconds))) {
				    	playlist = loader.getPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
			    		// AudioService is told about the load before onHandleIntent broadcasts it.
			    		AudioService.onPlaylistLoaded(playlist);
			    	} else { // STALE
			    		setStatus(PlaylistStatus.STALE);
			    	}
		    	}
		    } catch (FileNotFoundException fnfe) {
		    	// FileNotFoundException is a subclass of IOException, so this catch has to come
		    	// first.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException ioe) {
		    	ioe.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
    	}
    	
    	return playlist;
    }
    
    /**
     * Whether or not the Playlist is currently expanding.
     * @param cw the Context
     * @return {@code true} if the Playlist is currently expanding from a resource file, {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper cw){
    	return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether or not the Playlist is currently loading.
     * @param cw the Context
     * @return {@code true} if the Playlist is currently loading from a persisted file, {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	// EXPANDING also counts as loading.
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Whether or not the Playlist is currently saving.
     * @param cw the Context
     * @return {@code true} if the Playlist is currently saving to a persisted file, {@code false} otherwise.
     */
    static boolean isSaving(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	// EXPANDING also counts as saving, because an expansion may end with a save.
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Get the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader field holds the saving loader, so it is not cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if ((null != loader) && 
	    		(loader.isRunning() || 
	    		 loader.isPending() 
	    		)) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if ((null != expander) &&
    		((expander.isRunning() ||
    		  expander.isPending()
    		))) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default of 24 h applies only when the extra is missing.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is reported as ERROR_LOADING. broadcastError then
                // leaves out a null filename.
                if ((filename != null) && !("".equals(filename))) {
                	Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                	// Cancellation wins even if a playlist was returned. Because expander persists
                	// across requests, an expander cancelled earlier in this instance also turns a
                	// load into CANCELLED_LOADING.
                	if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (null != playlist) {
                		broadcastPlaylistLoaded(filename, playlist);
                	} else {
                		// The status extra tells receivers why nothing was loaded: STALE,
                		// NOT_FOUND or ERROR_LOADING.
                		broadcastPlaylistNotLoaded(filename);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
                // Read once so that a setCurrentPlaylist call during expansion does not change
                // which playlist is expanded.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (null != playlist) {
                	playlistId = playlist.id;
                	Playlist expandedPlaylist = null;
                	
                	final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The empty-string test alone lets a null filename through. savePlaylist then
                    // rejects it with ERROR_SAVING after EXPANDED has been broadcast.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                	 if (cancelled) {
                     	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
                    } else if (null != playlist) {
                    	final Resources resources = getResources();
                        if (null != resources) {
		                	// Stored in the field before expanding so that a CANCEL intent or
		                	// onDestroy can reach it.
		                	expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.name);
		                    
	                        if (null != expander) {
                        	
	                        	// All four resource IDs are required. 0 is never a valid resource
	                        	// ID, so getStringArray throws Resources.NotFoundException for a
	                        	// missing extra.
	                        	final String[] files = resources.getStringArray(filesResourceId);
	                            final String[] titles = resources.getStringArray(titlesResourceId);
	                            final String[] descriptions = resources.getStringArray(descriptionsResId);
	                            final String[] trackTypes = resources.getStringArray(typesResourceId);
                            
		                        // The modes and detail screen of the current playlist carry over to the
		                        // expanded one.
		                        expander.loadMode = playlist.loadMode;
		                        expander.shuffleMode = playlist.shuffleMode;
		                        expander.repeatMode = playlist.repeatMode;
		                        expander.detailClassName = playlist.activityClassName;
		                        
	                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                        }
                        }
                    }
                    
                    // A cancel that arrives during expand() discards the result even if one was
                    // produced.
                    if ((null != expander) && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    	expandedPlaylist = null;
                    } else if (null != expandedPlaylist) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
                    	
                    	// This replaces currentPlaylist, so a later ACTION_SAVE saves the expanded
                    	// playlist.
                    	broadcastPlaylistExpanded(filename, expandedPlaylist, playlistId);
                    	
                        if (save) {
                        	// Runs after the EXPANDED broadcast. Its SAVING/SAVED statuses
                        	// overwrite EXPANDED in the persisted state.
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                    	// Unable to expand the playlist
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                } else {
                	// No current playlist: the error broadcast carries neither a filename nor an
                	// ID.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Save a playlist to a persistent file
     * @param playlist the playlist
     * @param filename the name of the persistent file
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Invalid input is reported before any file is touched.
    	if ((null == playlist) || (null == filename) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// This reuses the loader field; onDestroy checks for SAVING so that this loader is not
    	// cancelled.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (null != loader) {
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    		} catch (IOException fnfe) {
    			fnfe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
    	}
    }
    
    private void setStatus(PlaylistStatus status) {
    	// The field is set before the write, so broadcasts built after this call carry the new
    	// status.
    	this.status = status;
    	persistStatus("STATUS", status);
    }
    
    /**
     * Broadcast a message that the Playlist has been loaded from file
     * @param filename the file containing the playlist
     * @param playlist the playlist
     * @see #ACTION_LOAD
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before broadcasting, so receivers calling getCurrentPlaylist see the new
        // playlist. The caller guarantees playlist is not null.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcast a message that the Playlist has not been loaded from file
     * @param filename the file containing the playlist
     * @see #ACTION_LOAD
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcast a message that the Playlist has been expanded from the resouce file
     * @param filename the file containing the playlist
     * @param playlist the playlist
     * @param playlistId the original playlist ID
     * @see #ACTION_EXPAND
     */
    private void broadcastPlaylistExpanded(final String filename, final Playlist playlist, final String playlistId) {
    	// For a null playlist nothing is broadcast and currentPlaylist keeps its value.
    	if (null != playlist) {
	    	final Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        
	        broadcastManager.sendBroadcast(broadcastIntent);
    	}
    	
    }
    
    /**
     * Broadcast a message that the Playlist has been saved to persistent file
     * @param filename the persistent file containing the saved playlist
     * @see #ACTION_SAVE
     */
    private void broadcastPlaylistSaved (String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcast an error
     * @param filename the file containing the playlist
     * @param playlistId the ID of the playlist that was linked to be used.
     * @see #BROADCAST_ERROR
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always sent; filename and ID are added only when they are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (null != filename) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void persistStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev341420.app415676.Audio48540.PlaylistManager",MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor spe = sp.edit();
			if (null != spe) {
				spe.putString(key, value.name());
				// commit writes synchronously. All callers of setStatus run on the worker thread,
				// and readStatus sees the value as soon as this returns.
				spe.commit();
			}
		}
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (null != intent) {
		    String action = intent.getAction();
		    // Cancelling is handled here because onStartCommand runs on the main thread at once. A
		    // CANCEL queued for onHandleIntent would wait until the running load or expansion had
		    // finished.
		    if (ACTION.equals(action)) {
		        cancelled = true;
		        if (null != loader) {
		        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (null != expander) {
		        	expander.cancel();
		        }
		        // stopSelf leads to onDestroy, which cancels loader and expander again. Requests
		        // still queued are not handled.
		        this.stopSelf();
		    }
    	}
        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
