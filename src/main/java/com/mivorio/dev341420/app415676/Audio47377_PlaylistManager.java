/*
 * Runs playlist loading, expanding and saving as queued background work: each request is an
 * intent, and the service's worker thread handles them one at a time. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND builds a larger playlist from string-array resources
 * with a PlaylistExpander. SAVE writes the static current playlist back through a PlaylistLoader.
 * Each action records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static isLoading, isBusy and isExpanding checks can read it from any context. Results go out as
 * local broadcasts, and a successful LOAD or EXPAND replaces the shared static playlist that later
 * EXPAND and SAVE requests read.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio47377_PlaylistManager extends IntentService
{
	/*
	 * IntentService actions
	 */
	
	static final String ACTION_LOAD = 
		getActionPrefix() + "action.LOAD";
	/**
	 * Actions and broadcasts are all built from getActionPrefix, so senders and receivers must use
	 * these full strings rather than the short suffixes.
	 */
	static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	
	/*
	 * IntentService Extras
	 */
	static final String EXTRA_FILENAME = 
		"com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISEC =
		"com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four resource-id extras name string arrays that EXPAND reads. Each falls back to 0
	 * when the intent lacks it.
	 */
	private static final String EXTRA_FILES_RESOURCE_ID =
		"com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID =
		"com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
		"com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
		"com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_STATUS = 
			"com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";
	/*
	 * IntentService broadcasts
	 */
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";


	/** local broadcast manager */
	private LocalBroadcastManager broadcastManager;
	/** playlist loader */
	private volatile PlaylistLoader loader;
	/** playlist expander */
	private volatile PlaylistExpander expander;
	/** playlist status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Status items
	private static final String EXTRA_STATUS = "STATUS";

    
  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. Nothing in this class clears it, so once set it stays true for this service
   * instance.
   */
  private volatile boolean cancelled;
	
	// Global variables
	// --------------------------------------------------------------------------------------------
	/** the most recently loaded or expanded playlist */
	private static Playlist currentPlaylist;

	/**
	 * creates a playlist loading intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component makes the intent start this service, where the action string
		// routes it in onHandleIntent.
		Intent intent = new Intent(Audio47377_PlaylistManager.ACTION_LOAD, 
                null, context, Audio47377_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day
		// default that onHandleIntent uses when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}
	
	/**
	 * loads the specified playlist and updates the status
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec)
	{
		// Stays null unless the file was read and judged fresh, so callers treat null as "not
		// loaded" whatever the reason.
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
		    try
    		{
    		    // Age is measured from before the read starts. A cancelled read returns null and
    		    // leaves the status as it was. A failed read returns null with ERROR_LOADING.
    		    final long now = System.currentTimeMillis();
    		    loader.load(this, filename);
    		    if (!loader.isCancelled() && !loader.hasFailed())
    		    {
    		        // loader.timestamp is assumed to use the same millisecond clock as
    		        // System.currentTimeMillis.
    		        final long playlistAge = now - loader.timestamp;
    		        // Example: with a max of 86400000 and a timestamp 90000000 ms before now, the
    		        // age exceeds the max and the playlist is marked STALE and not returned. A
    		        // timestamp later than now gives a negative age and is also stale unless the
    		        // max is 0 or less.
    		        if (maxAgeMillisec <= 0
    		            || (playlistAge >= 0
    		                && playlistAge <= maxAgeMillisec))
    		        {
           				// Playlist is fresh
    		            playlist = loader.getPlaylist(this);
    		            setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // its LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
    		        }
    		        else
    		        {
                        setStatus(PlaylistStatus.STALE);
    		        }
    		    }
    		    else if (loader.hasFailed())
    		    {
    		        setStatus(PlaylistStatus.ERROR_LOADING);
    		    }
    		}
            catch (FileNotFoundException e)
            {
                // FileNotFoundException must be caught before IOException, its superclass, or this
                // branch could not be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
    		catch (IOException e) 
    		{
                e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }

		return playlist;
	}
	
	/**
	 * Reads the status that putStatus stored, so any component can check it without holding the
	 * service instance. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper
				.getSharedPreferences("com.mivorio.dev341420.app415676.Audio47377.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			final String statusString = prefs.contains(EXTRA_STATUS) ? 
					prefs.getString(EXTRA_STATUS, PlaylistStatus.UNKNOWN.name())
					: PlaylistStatus.UNKNOWN.name();
			// valueOf needs the stored string to be an exact PlaylistStatus constant name, which
			// putStatus guarantees by writing status.name().
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}	
	
	public static String getActionPrefix() 
	{
		return "com.mivorio.dev341420.app415676" + ".Audio47377.PlaylistManager.";
	}
	
	/**
	 * sets the currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * saves the specified playlist to a file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty name, or no playlist, fails at once with ERROR_SAVING and an error
		// broadcast, and no file is touched.
		if (playlist == null || filename == null || "".equals(filename))
		{
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the shared loader field means onDestroy and onStartCommand act on this save
		// loader from now on; onDestroy skips it while status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try 
		{
			loader.save(this, filename);
            // SAVED is recorded before the broadcast so receivers that query getStatus see the
            // final state.
            setStatus(PlaylistStatus.SAVED);
        	broadcastSaved(filename);
        	return;
		} 
		catch (IOException e)
        {
            e.printStackTrace();
		}
		
		// If we get this far, it must not have worked
		setStatus(PlaylistStatus.ERROR_SAVING);
    	// Reached only when save threw an IOException, since the success path returns early.
    	broadcastError(filename, null);
	}
	
	
	private void setStatus(PlaylistStatus status)
	{
		// The field serves the broadcasts and onDestroy, while the preference copy serves the
		// static status checks.
		this.status = status;

		// and prefs
		putStatus(EXTRA_STATUS, status);
	}
	
	
	/**
	 * Broadcasts a playlist saved intent
	 */
	private void broadcastSaved(String filename)
	{
		// indicate that we've finished saving the playlist
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Needs broadcastManager, which is only set in onCreate.
        broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String statusName, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev341420.app415676.Audio47377.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(statusName, status.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread, and it ensures getStatus sees the new value before the next step.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts error intent
	 */
	private void broadcastError(String filename, String playlistId)
	{
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status held at call time, so callers set the error status first and then
        // broadcast.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	public Audio47377_PlaylistManager() {
		// The name given to super labels the worker thread that runs onHandleIntent.
		super("Audio47377_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Audio47377_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well, so a caller sees an expansion in progress as still
	 * loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING is not counted as busy here; only SAVING and EXPANDING are.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        // Created before any intent is handled, since onHandleIntent runs only after onCreate.
        broadcastManager = 
        	LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// While saving, the loader field holds the save loader, so it is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
	        if (loader != null 
	        	&& (loader.isPending()
    			|| loader.isRunning()))
	        {
	        	loader.state = PlaylistLoader.LoaderState.CANCELLED;
	        }		        
		}
        // An expander still pending or running is cancelled, so a stopped service does not keep
        // building a playlist.
        if (expander != null
        	&& (expander.isPending()
        		|| expander.isRunning()))
        {
        	expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
	            // LOADING is stored first so isLoading reports true for the whole read, including
	            // the empty-filename check.
	            setStatus(PlaylistStatus.LOADING);
	            
	            final String filename = 
	            		intent.getStringExtra(EXTRA_FILENAME);
	            // defaults to one day
	            long maxAgeMillisec = 
	            		intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC,
	            				86400000L);
	            
	            if (filename == null || "".equals(filename))
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	// The error broadcast carries ERROR_LOADING and, when present, the filename.
	            	broadcastError(filename, null);
	            }
	            else
	            {
    	            // Load the requested playlist
    	            final Playlist playlist = loadPlaylist(filename, 
    	            		maxAgeMillisec);
    	            // Check whether loading was cancelled
    	            if (cancelled 
    	            	|| (loader != null && loader.isCancelled())
    	            	|| (expander != null && expander.isCancelled()))
    	            {
    	            	// Cancellation wins over any playlist that was read: CANCELLED_LOADING is
    	            	// reported and currentPlaylist is left unchanged.
    	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
    	            	broadcastError(filename, null);
    	            }
    	            else
    	            {
	    	            // If we got a playlist, indicate that it finished loading
	    	            if (playlist != null)
	    	            {
	    	            	if (playlist != null) 
	    	    			{
	    	    				final Intent broadcastIntent = new Intent();
	    	    				broadcastIntent
	    	    						.setAction(
	    	    								Audio47377_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	    	    				broadcastIntent
	    	    						.addCategory(Intent.CATEGORY_DEFAULT);
	    	    				// Only a fresh, uncancelled load replaces the shared playlist,
	    	    				// which EXPAND and SAVE later read.
	    	    				currentPlaylist = playlist;
	    	    				broadcastIntent
	    	    						.putExtra(EXTRA_FILENAME, filename);
	    	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
	    	    						playlist.id);
	    	    				broadcastManager
	    	    						.sendBroadcast(broadcastIntent);
	    	    			}
	    	            }
	    	            else
	    	            {
		    	            // indicate that we've finished trying to load the playlist
		    	            final Intent broadcastIntent = new Intent();
		    	            broadcastIntent
		    	            		.setAction(
		    	            				Audio47377_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		    	            broadcastIntent
		    	            		.addCategory(Intent.CATEGORY_DEFAULT);
		    	            // The status tells receivers why nothing loaded, such as STALE,
		    	            // NOT_FOUND or ERROR_LOADING.
		    	            broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		    	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	            broadcastManager.sendBroadcast(broadcastIntent);
	    	            }
    	            }
	            }
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
	            // Marking EXPANDING makes isLoading, isBusy and isExpanding all true until a final
	            // status is set.
	            setStatus(PlaylistStatus.EXPANDING);
	            
	            Playlist playlist = null;
	            // Takes a local copy of the shared playlist so the rest of this branch works on
	            // one value.
	            final Playlist oldPlaylist = currentPlaylist;
	            String playlistId = null;
	            
		        // Expanding needs a playlist already loaded or set through setCurrentPlaylist;
		        // otherwise only an error is broadcast.
		        if (oldPlaylist == null) 
		        {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
		        }
		        else 
		        {
		        	playlistId = oldPlaylist.id;
		        	
		        	// Get the expanded file list from the various resources
		            final int filesResId = 
		            		intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
		            final int titlesResId = 
		            		intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
		            final int descriptionsResId = 
		            		intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
		            final int trackTypesResId = 
		            		intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes this test, and savePlaylist then reports
		            // ERROR_SAVING. An empty filename turns saving off.
		            final boolean saveAfterExpanding = 
		            	!"".equals(filename)
		            	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		            
		            // A cancel that arrived before this point skips the expander entirely and
		            // reports with the old playlist id.
		            if (cancelled)
        	    	{
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, oldPlaylist.id);
        	    	}
		            else
		            {
		            	final Resources res = 
		    	            	oldPlaylist != null ? getResources() : null;
				        if (res != null) 
				        {
        					expander = 
        						new PlaylistExpander(this,
        							oldPlaylist.id, 
        							oldPlaylist.name);
        					if (expander != null) 
        					{
				        		// Expanding playlist files
						        final String expandedFiles[] = 
						            	res.getStringArray(filesResId);
						        final String expandedTitles[] = 
						            	res.getStringArray(titlesResId);
						        final String expandedDescriptions[] = 
						            	res.getStringArray(descriptionsResId);
						        final String expandedTrackTypes[] = 
						            	res.getStringArray(trackTypesResId);
						
					            expander.description = oldPlaylist.description;
							    expander.imageUrl = oldPlaylist.imageUrl;
							    expander.author = oldPlaylist.author;
							    expander.copyright = oldPlaylist.copyright;
					            // The four arrays are passed in a fixed order of files, titles,
					            // descriptions and track types.
					            playlist = expander.expand(
					            		expandedFiles, 
					            		expandedTitles, 
					            		expandedDescriptions, 
					            		expandedTrackTypes)
					            	.build();
				        	}
				        } 
					}
		            
		            // Check whether expanding was cancelled
		            if (status == PlaylistStatus.CANCELLED_EXPANDING)
		            {
		            	// already reported above
		            }
		            else if (expander != null
		            	&& expander.isCancelled())
		            {
		            	// The expander's own cancelled state is checked so that a cancel arriving
		            	// during expand is reported rather than published.
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
		            else
		            {
		            
			            // notify that we've finished expanding the playlist
			            if (playlist != null) 
			            {
						    // EXPANDED is recorded and AudioService notified before the broadcast
						    // and any save.
						    setStatus(PlaylistStatus.EXPANDED);
		                    AudioService.onPlaylistExpanded(playlist);
		                    
		                    // indicate that we've finished expanding the playlist
		                    if (playlist != null) 
		                    {
		                        final Intent broadcastIntent = new Intent();
		                        broadcastIntent.setAction(Audio47377_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	            // The expanded playlist replaces the shared one, so a later SAVE
			    	            // writes the expanded version.
			    	            currentPlaylist = playlist;
			    	            broadcastIntent.putExtra(
			    	            		EXTRA_PLAYLIST_ID, playlist.id);
		                        broadcastManager.sendBroadcast(broadcastIntent);
		                    }
			            	// Saving here runs on the same worker thread, so the status moves from
			            	// EXPANDED through SAVING to SAVED or ERROR_SAVING.
			            	if (saveAfterExpanding) {
		            	        savePlaylist(playlist, 
		            	        		filename);
			            	}
			            }
			            else
			            {
			            	// Reached when no playlist was built, for example when getResources
			            	// returned null.
			            	setStatus(PlaylistStatus.ERROR_EXPANDING);
			            	broadcastError(null, playlistId);
			            }
		            }
		        }
			}
			else if (ACTION_SAVE.equals(action)) 
			{
	            // savePlaylist sets SAVING again. Setting it here first also covers its
	            // early-return paths.
	            setStatus(PlaylistStatus.SAVING);
	            
	            // SAVE always writes the shared current playlist; the intent carries only the
	            // filename.
	            final Playlist requestedPlaylist = getCurrentPlaylist();
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(requestedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would only see it
			// after the queued work it is meant to stop.
			if ((Audio47377_PlaylistManager.ACTION_CANCEL).equals(action)) 
			{
	        	// The flag is set before the loader and expander are marked, so the worker sees
	        	// cancellation even if neither object exists yet.
	        	cancelled = true;
		        if (loader != null)
	        	{
		        	loader.state = PlaylistLoader.LoaderState.CANCELLED;
	        	}
		        if (expander != null)
		        {
		        	expander.cancel();
		        }
		        // Asks the service to stop, which leads to onDestroy cancelling anything still
		        // pending or running.
		        stopSelf();
			}
        }
	    
		// The cancel intent is still passed to super, so it is queued and later reaches the empty
		// CANCEL branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
