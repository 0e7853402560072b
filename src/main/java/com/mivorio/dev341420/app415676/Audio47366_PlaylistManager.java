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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step writes
 * its status to SharedPreferences, where getStatus can read it, and reports the outcome with a
 * local broadcast.
 */
public class Audio47366_PlaylistManager extends IntentService
{
    // Prefs
    private static final String PREFS_NAME = "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    // Actions
    public static final String ACTION_LOAD = "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager.action.CANCEL";
    
    // Extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app415676.Audio47366.PlaylistManager.broadcast.ERROR";
    
    // Extras for broadcasts
    public static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Static so the playlist outlives this service instance. LOAD and EXPAND replace it, EXPAND
     * and SAVE read it, and setLoadedPlaylist and getLoadedPlaylist give outside access.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * These fields are written on the main thread in onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this is never cleared, so every later intent handled by this instance sees the
     * cancellation.
     */
    private volatile boolean cancelled;
    
    public Audio47366_PlaylistManager()
    {
        super("Audio47366_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            
            // This runs on the main thread, so it can flag the loader and expander while
            // onHandleIntent is still busy. A queued intent would only run after the current work
            // finished.
            if(ACTION_CANCEL.equals(action))
            {
                // Set the cancel flag
                cancelled = true;
                
                // Cancel the PlaylistLoader and PlaylistExpander, if there are any
                if(store != null)
                {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if(expander != null)
                {
                    expander.cancel();
                }
                
                // Stop the service
                stopSelf();
            }
        }
        
        // CANCEL is still passed to super and queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        // Don't cancel a save in progress
        if(status != PlaylistStatus.SAVING)
        {
            if(store != null)
            {
                if(store.isLoading() || store.isSaving())
                {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        // Unlike the loader above, the expander is cancelled whatever the status is.
        if(expander != null)
        {
            if(expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            
            if(ACTION_LOAD.equals(action))
            {
                // Set the status to LOADING
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 86400000 ms, which is 24 hours. A value of 0 or less
                // turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // The filename may be null here, and broadcastError then leaves EXTRA_FILENAME
                // out.
                if((filename == null) || ("".equals(filename)))
                {
                    // No filename, set the status to ERROR_LOADING
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    // Broadcast an error
                    broadcastError(filename, null);
                    
                    return;
                }
                
                // Load the playlist
                final Playlist playlist = loadPlaylist(filename, maxAge);
                
                // If we were cancelled, or the PlaylistLoader or PlaylistExpander was cancelled...
                if(cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    // Set the status to CANCELLED_LOADING
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    
                    // Broadcast an error
                    broadcastError(filename, null);
                    
                    return;
                }
                
                if(playlist != null)
                {
                    // Broadcast that the playlist has been loaded
                    if(playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so that receivers calling
                        // getLoadedPlaylist already get it.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Broadcast that the playlist couldn't be loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This holds the status loadPlaylist left behind: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                
                // Set the status to EXPANDING
                setStatus(PlaylistStatus.EXPANDING);
                
                // Check if we have a playlist already loaded
                final Playlist currentPlaylist = loadedPlaylist;
                final String playlistId;
                
                // currentPlaylist is a local copy of the static field, so a setLoadedPlaylist call
                // from elsewhere cannot swap it partway through.
                if(currentPlaylist != null)
                {
                    // Get the playlist ID
                    playlistId = currentPlaylist.id;
                }
                else
                {
                    // No playlist ID
                    playlistId = null;
                    
                    // Set the status to ERROR_EXPANDING
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // Broadcast an error
                    broadcastError(null, playlistId);
                    
                    return;
                }
                
                // Get the extras
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving here. A null filename passes this test and
                // later ends as ERROR_SAVING in savePlaylist.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Get a reference to our resources
                final Resources resources;
                
                // If we were cancelled
                if(cancelled)
                {
                    // Set the status to CANCELLED_EXPANDING
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    // Broadcast an error
                    broadcastError(null, playlistId);
                    
                    return;
                }
                else if((currentPlaylist != null) && ((resources = getResources()) != null))
                {
                    // Get a PlaylistExpander
                    expander = new Playlist.PlaylistExpander(this, currentPlaylist.id, currentPlaylist.name);
                    
                    // The expander was stored in the field before expanding, so a CANCEL arriving
                    // in onStartCommand can stop it.
                    if(expander != null)
                    {
                        // Get arrays from the resources
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descsId);
                        final String[] trackTypes = resources.getStringArray(typesId);
                        
                        // Transfer information from currentPlaylist
                        expander.author = currentPlaylist.author;
                        expander.imageUrl = currentPlaylist.imageUrl;
                        expander.category = currentPlaylist.category;
                        
                        // Expand the playlist
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                
                // If the PlaylistExpander was cancelled
                if((expander != null) && expander.isCancelled())
                {
                    // Set the status to CANCELLED_EXPANDING
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    // Broadcast an error
                    broadcastError(null, playlistId);
                    
                    return;
                }
                
                if(playlist != null)
                {
                    // Set the status to EXPANDED
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Notify the AudioService
                    AudioService.onPlaylistExpanded(playlist);
                    
                    // Broadcast that the playlist has been expanded
                    if(playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This replaces the static playlist with the expanded one, so a later SAVE
                        // writes the expanded version.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    
                    // Save the playlist
                    if(saveAfterExpanding)
                    {
                        // Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    // Set the status to ERROR_EXPANDING
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // Broadcast an error
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Set the status to SAVING
                setStatus(PlaylistStatus.SAVING);
                
                // Get the Playlist and filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever the static field holds. If nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Writes the playlist through a new PlaylistLoader held in store. While status is SAVING,
     * onDestroy leaves that loader alone. It ends with SAVED and a saved broadcast, or with
     * ERROR_SAVING and an error broadcast for bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // If playlist is null, or filename is null or empty...
        if((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            // Set the status to ERROR_SAVING
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            // Broadcast an error
            broadcastError(filename, null);
            
            return;
        }
        
        // Set the status to SAVING
        setStatus(PlaylistStatus.SAVING);
        
        // Get a PlaylistLoader
        store = new Playlist.PlaylistLoader(playlist);
        
        // If we couldn't get one
        if(store == null)
        {
            return;
        }
        
        try
        {
            // Save the Playlist to the filename
            store.save(this, filename);
            
            // Set the status to SAVED
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that the playlist has been saved
            broadcastPlaylistSaved(filename);
            
            // Returning here skips the error reporting below, which only an IOException reaches.
            return;
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        
        // Set the status to ERROR_SAVING
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        // Broadcast an error
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // Broadcast that the playlist has been saved
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * EXTRA_STATUS comes from the current status, so callers must set the error status before
     * calling this. A null filename or playlistId is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast an error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if(filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if(playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * Returns the stored playlist, or null when it is missing, failed, cancelled or older than
     * maxAge. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves the status unchanged
     * when the loader reports cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Create a PlaylistLoader
        store = new Playlist.PlaylistLoader();
        
        // If we got one
        if(store != null)
        {
            // FileNotFoundException is caught before its superclass IOException so that NOT_FOUND
            // is reported separately. Any other IOException becomes ERROR_LOADING.
            try
            {
                final Playlist result;
                
                // Record the system time
                final long systemTimeOnStart = System.currentTimeMillis();
                
                // Load the playlist
                store.load(this, filename);
                
                // If the PlaylistLoader was cancelled or encountered an error
                if(store.isCancelled() || store.hasFailed())
                {
                    // A failure without a throw sets ERROR_LOADING
                    if(!store.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    
                    // Return nothing
                    result = null;
                }
                else
                {
                    // Get the timestamp of the stored playlist
                    long lastModifiedMs = store.timestamp;
                    
                    // Check the age of the playlist
                    final long timeDiff = systemTimeOnStart - lastModifiedMs;
                    
                    // Age is measured from before the load started, so load time does not count
                    // toward it. With maxAge 86400000, a timestamp 90000000 ms before the start is
                    // stale. A timestamp in the future, giving a negative timeDiff, is stale too.
                    if((maxAge > 0) && ((timeDiff < 0) || (timeDiff > maxAge)))
                    {
                        // Playlist is too old, don't return it
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    
                    // Get the playlist
                    result = store.getPlaylist(this);
                    
                    // Set the status to FRESH
                    setStatus(PlaylistStatus.FRESH);
                    
                    // Send the playlist to the AudioService
                    AudioService.onPlaylistLoaded(result);
                }
                
                // Return the playlist
                return result;
            }
            catch(FileNotFoundException ex)
            {
                // Set the status to NOT_FOUND
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                
                // Set the status to ERROR_LOADING
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return null;
    }
    
    /**
     * Keeps the field and the stored preference in step, since broadcasts read the field and
     * getStatus reads the preference.
     */
    private void setStatus(PlaylistStatus status)
    {
        // Save the status
        this.status = status;
        this.putStatusPref(PREF_STATUS, status);
    }
    
    private void putStatusPref(String key, PlaylistStatus status)
    {
        // Save a PlaylistStatus to SharedPreferences
        SharedPreferences prefs;
        if((prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null)
        {
            SharedPreferences.Editor ed;
            if((ed = prefs.edit()) != null)
            {
                ed.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows most setStatus calls.
                ed.commit();
            }
        }
    }
    
    /**
     * The result is PREFS_NAME with a trailing dot, not the exact name passed to
     * getSharedPreferences here.
     */
    public static String getPrefsName()
    {
        // Return the shared prefs name, followed by a dot
        return PREFS_NAME + ".";
    }
    
    static Intent newLoadIntent(Context context, String filename)
    {
        // Create an Intent to load a playlist
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio47366_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a stored playlist of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads the persisted status, which outlives the service instance. It reflects the last
     * setStatus call, not whether work is running now, and is UNKNOWN when nothing is stored.
     * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // By default return UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // If we've got preferences and it contains a status...
        if((prefs != null) && prefs.contains(PREF_STATUS))
        {
            // Use it
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static void setLoadedPlaylist(Playlist playlist)
    {
        // Set the playlist
        loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist()
    {
        // Get a playlist
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        // Return if we're expanding a playlist
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Return if we're loading or expanding a playlist
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        // Return if we're saving or expanding a playlist
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
