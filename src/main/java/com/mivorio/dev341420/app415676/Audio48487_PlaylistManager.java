/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. A load reads a stored playlist through
 * PlaylistLoader, rejects it if too old, and makes it the shared static current playlist. An
 * expand builds a larger playlist from that current playlist plus four string-array resources
 * through PlaylistExpander, and can then save it. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can report progress to other
 * components. Cancel intents are caught in onStartCommand on arrival, ahead of the queue, and flag
 * the running loader or expander.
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

public class Audio48487_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by the static accessors; replaced only by a successful load, a
     * successful expand or setCurrentPlaylist, and read as the base for expand and the source for
     * save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written to preferences by setStatus, and its name is sent as
     * EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent, and read by the load path after loading and by the expand path
     * before expanding.
     */
    private volatile boolean cancelRequested = false;

    public static final String ACTION_LOAD = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less disables the age check in loadPlaylist; when the extra is absent the
     * one-day default applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_PREFIX = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager.";
    private static final String PREFS_FILE = "com.mivorio.dev341420.app415676.Audio48487.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Audio48487_PlaylistManager()
    {
        super("Audio48487_PlaylistManager");
    }

    /**
     * Puts a max age of 0L, so playlists loaded through this intent are accepted at any age, and
     * the one-day default only affects load intents that omit the extra.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audio48487_PlaylistManager.class
        );
        intent.putExtra(
            EXTRA_FILENAME,
            filename
        );
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast, since every result path sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any work so isLoading reports true to other components for the
                // whole load.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails at once; with null the error broadcast carries
                // no filename extra, while an empty string is still included.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                } else {
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns and wins over any
                    // result, so a playlist loaded during a cancel is dropped and currentPlaylist
                    // stays as it was.
                    if (this.cancelRequested || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent bc = new Intent();
                            bc.setAction(BROADCAST_PLAYLIST_LOADED);
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending so receivers that call getCurrentPlaylist on
                            // this broadcast see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            bc.putExtra(EXTRA_FILENAME, filename);
                            bc.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(bc);
                        }
                    } else {
                        // Reached for stale, missing or failed loads; the status name tells
                        // receivers which one, e.g. STALE versus NOT_FOUND.
                        Intent bc = new Intent();
                        bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        bc.putExtra(EXTRA_STATUS, this.status.name());
                        bc.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bc);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field so the whole expansion works from one base even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist basePlaylist = currentPlaylist;

                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // All four resource IDs are needed: each falls back to 0, which names no
                    // resource for getStringArray below.
                    int filesResId = intent.getIntExtra(Audio48487_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio48487_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio48487_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio48487_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the extra and a non-empty filename; a null filename gets
                    // past this check but then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Audio48487_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends the intent here, without
                    // building anything.
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the base playlist's id and name, and the lines
                            // below copy its load, shuffle and repeat modes and detail activity
                            // class so the expanded playlist keeps them.
                            this.expander = new PlaylistExpander(this, basePlaylist.id, basePlaylist.name);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.loadMode = basePlaylist.loadMode;
                                this.expander.detailClassName = basePlaylist.activityClassName;
                                this.expander.shuffleMode = basePlaylist.shuffleMode;
                                this.expander.repeatMode = basePlaylist.repeatMode;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand wins over any built result, so currentPlaylist is
                    // left as the base.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, basePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist before currentPlaylist is
                            // replaced by it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent bc = new Intent();
                                bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bc.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                bc.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(bc);
                            }
                            // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                            // ERROR_SAVING, and sends its own broadcast after the expanded one.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.sendErrorBroadcast(null, basePlaylistId);
                        }
                    }
                } else {
                    // Expanding needs a prior successful load or setCurrentPlaylist; otherwise the
                    // error broadcast carries neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist toSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(toSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, so it can flag work already
        // running on the worker thread; the cancel intent is still handed to super and queued,
        // where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                // The loader is cancelled by setting its state directly, while the expander has
                // its own cancel method.
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while status is SAVING, so a save running through the loader
        // is not marked cancelled; the expander is cancelled in any status if it is pending or
        // running.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the status persisted by putStatus, so any component can ask without binding to the
     * service; returns UNKNOWN if no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (
            readStatus(context) == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Counts EXPANDING as loading too, so callers treat both phases as busy.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (
            status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (
            status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING
        );
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio48487_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns null for stale, failed, cancelled or missing files and sets the status to match,
     * except that a cancelled load leaves it at LOADING for the caller's cancel check. The clock
     * is read before load, so age is measured from the start of loading; with timestamp 1,000 and
     * now 90,000,000, age is 89,999,000, over the one-day default, giving STALE. A timestamp in
     * the future gives a negative age, which is rejected whenever max age is positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                long age;
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    age = now - this.loader.timestamp;
                    // a non-positive max age accepts playlists of any age
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists, before onHandleIntent
                        // makes the playlist current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so a later cancel or onDestroy
     * targets this save. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING plus an error broadcast; only success returns early with a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(filename, null);
    }

    /**
     * Updates both copies; commit writes synchronously, so readStatus in another component sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        this.putStatus(PREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent bc = new Intent();
        bc.setAction(BROADCAST_PLAYLIST_SAVED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bc);
    }

    /**
     * The status name is always included, but filename and playlist id only when non-null, so
     * receivers must allow either extra to be absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent bc = new Intent();
        bc.setAction(BROADCAST_ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            bc.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(bc);
    }
}
