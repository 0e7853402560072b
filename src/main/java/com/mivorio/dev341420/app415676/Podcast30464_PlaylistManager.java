/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports progress as a status value that is kept both in a field and in private shared
 * preferences, so other components can query it through the static readers. LOAD reads a saved
 * playlist through a PlaylistLoader, rejects it when it is older than the allowed age, and stores
 * it in a static current-playlist slot. EXPAND builds a new playlist from that slot plus four
 * string-array resources and can save the result, while SAVE writes the slot to a file. Outcomes
 * go out as local broadcasts, and a CANCEL intent is acted on in onStartCommand so it can stop
 * work already running.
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

public class Podcast30464_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * setCurrentPlaylist/getCurrentPlaylist; EXPAND and SAVE read it, and the service replaces it
     * only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it; savePlaylist also reuses this field for its loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted "STATUS" preference; sendError and the not-loaded broadcast read this
     * field, while the static readers read the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * have no Podcast30464 segment.
     */
    public static String getKeyPrefix()
    {
        return "com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.";
    }

    public Podcast30464_PlaylistManager()
    {
        super("Podcast30464_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf needs the stored text to be an exact
     * constant name, which holds for values written by putStatus via name().
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This file name must stay identical to the one in putStatus, or readers and writers see
        // different stores.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other status checks, this reads the persisted value on each call rather than this
     * instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so a save already in progress is not marked
        // cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isRunning() || loader.isPending())
            {            
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for each queued intent in arrival order, so
     * load, expand and save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) { return; }

        final String action = intent.getAction();

        if ("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.action.LOAD".equals(action))
        {
            // Status is set first so readers see LOADING even when the filename is then rejected.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME");
            // When the extra is absent the limit is 1000*60*60*24 = 86,400,000 ms;
            // createLoadIntent passes 0, which turns the age check off.
            long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

            if ((filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }

            // Returns null on every failure path and has already set the matching status (STALE,
            // NOT_FOUND or ERROR_LOADING).
            Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

            // A CANCEL that arrives during the load discards even a successful result and
            // overwrites the status set by loadPlaylist; the expander test also covers an expander
            // left in the field by an earlier request.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared slot is replaced only on success, so later EXPAND and SAVE
                    // requests work on this playlist.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filename);
                    playlistLoadedIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }
            else
            {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries the reason from loadPlaylist, e.g. STALE when the file is older than the
                // limit or NOT_FOUND when it does not exist.
                playlistNotLoadedIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoadedIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
        }
        else if ("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied to a local so that a setCurrentPlaylist call from another thread cannot
            // change which playlist this request expands.
            Playlist playlistToExpand = currentPlaylist;
            String playlistId = null;

            if (playlistToExpand != null)
            {
                playlistId = playlistToExpand.id;
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
                return;
            }

            // Callers must supply all four IDs; a missing extra leaves 0, which is not a valid
            // resource ID, so getStringArray would throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off here; a null filename still passes, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterwards = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistToExpand.id);
                return;
            }
            else if (playlistToExpand != null)
            {
                Resources resources = getResources();

                if (resources != null)
                {
                    // Stored in the field before expanding so onStartCommand and onDestroy can
                    // call cancel() on it from the main thread while expand runs here.
                    expander = new Playlist.PlaylistExpander(this, playlistToExpand.id, playlistToExpand.name);

                    if (expander != null)
                    {
                        final String[] filesArray = resources.getStringArray(filesResId);
                        final String[] titlesArray = resources.getStringArray(titlesResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                        // The new playlist takes its author, image and category from the source
                        // playlist.
                        expander.author = playlistToExpand.author;
                        expander.imageUrl = playlistToExpand.imageUrl;
                        expander.category = playlistToExpand.category;
                        playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();  
                    }
                }
            }       

            // True when expander.cancel() was called during expand, in which case the built
            // playlist is thrown away.
            if ((expander != null) && (expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            }

            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // The audio service is told about the new playlist before listeners receive the
                // broadcast.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    playlistExpandedIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }

                // Saving runs after the EXPANDED broadcast, so savePlaylist changes the persisted
                // status to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterwards)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
        }
        else if ("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // savePlaylist sets the status itself and reports a null current playlist or a bad
            // filename as ERROR_SAVING.
            String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);

            return;
        }
        else if ("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.action.CANCEL".equals(action))
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        boolean cancelling = false;

        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelling = true;
            }
        }

        if (cancelling)
        {
            cancelled = true;

            if (loader != null)
            {
                // Unlike onDestroy, this does not check for SAVING, so a loader created by
                // savePlaylist is also marked; loadPlaylist and onHandleIntent see it through
                // isCancelled().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancellation on whatever
            // loader and expander remain.
            stopSelf();
        }

        // The intent is still passed on to be queued, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates a fresh loader in the field so a CANCEL can reach it, loads the file, then applies
     * the age limit before accepting the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null)
        {
            return playlist;
        }

        try
        {
            // Captured before the load so age is measured from the start of the request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled load that has not failed returns null with the status still LOADING;
            // onHandleIntent then changes it to CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: now = 200,000,000 and timestamp = 100,000,000 give age 100,000,000, which
            // is above the 86,400,000 default, so the playlist is STALE.
            long age = now - loader.timestamp;

            // A limit of zero or less skips the check; a timestamp later than now gives a negative
            // age and also counts as stale.
            if (maxAgeInMilliseconds > 0)
            {
                if ((age < 0) || (age > maxAgeInMilliseconds))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // The audio service is notified only for a fresh playlist, never for a stale or failed
            // one.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fileNotFoundException)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; an invalid argument or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename)))
        {
            Playlist playlist = playlistToSave;

            setStatus(PlaylistStatus.SAVING);

            // Reassigning the shared loader field is why onDestroy checks for SAVING before
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                // Returning here skips the error reporting at the end.
                return;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Updates the field and the preference together, so in-process code and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        putStatus("STATUS", status);
    }

    private void sendPlaylistSaved(String filename)
    {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first; the filename and playlist id
     * are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            error.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            error.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, so a saved playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent expandIntent = new Intent("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.action.LOAD", null, context, Podcast30464_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filename);
        expandIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return expandIntent;
    }
}
