/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving a playlist to a file. Each step
 * records its progress as a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so any context can poll it through the static readStatus, isLoading, isExpanding and isSaving
 * helpers. Outcomes go out as local broadcasts carrying the filename, playlist id or status name.
 * The playlist produced by a load or expand is kept in a static field, which later expand and save
 * requests read. Cancellation arrives on the main thread through onStartCommand, which sets a flag
 * and marks the active loader or expander; onHandleIntent checks both after the work returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio46800_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds the last status under KEY_STATUS; putStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager";

    /**
     * Load, expand and save are dispatched in onHandleIntent; cancel takes effect earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app415676.Audio46800.PlaylistManager.broadcast.ERROR";

    public static final String KEY_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so the broadcast helpers
     * can use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written by updateStatus; error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives the service instance that loaded it and stays available to
     * later expand and save requests in the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by ACTION_CANCEL; the load and expand branches check it after their work returns.
     */
    private volatile boolean cancelled;

    public Audio46800_PlaylistManager() {
        super("Audio46800_PlaylistManager");
    }

    /** Constructs an intent for loading a Playlist.
     *
     * @param context
     * @param filename The full filename of the XML to load
     * @return A new Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; a max age of 0 turns off the staleness check in
        // loadPlaylist, so any file timestamp is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio46800_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Keeps the in-memory status and the stored status in step; putStatus commits synchronously,
     * so the value is visible to readStatus once this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, status);
    }

    /**
     * Loads an XML playlist
     *
     * @param filename The full file name (i.e. path + file name)
     * @param maxAge The maximum acceptable age in milliseconds for the XML file. So,
     * for example, if this value is set to one day, and the file was modified on the
     * device more than 24 hours ago, the load will be skipped.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null when the file is stale, missing, fails to load or the load is cancelled;
        // onHandleIntent uses null to choose the not-loaded broadcast.
        Playlist loadedPlaylist = null;

        // Held in a field so a cancel on the main thread can mark this loader while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before loading, so the file's age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load sets no status here; onHandleIntent sees the cancellation and
                // records CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {

                        long diff = now - loader.timestamp;
                        // With maxAge 86400000 and a timestamp 30 hours old, diff is 108000000,
                        // which is above maxAge, so the result is STALE; a timestamp in the future
                        // also counts as stale. A maxAge of 0 or less never marks a file stale.
                        boolean tooOld = maxAge > 0 && (diff < 0 || diff > maxAge);

                        if (tooOld) {
                            updateStatus(PlaylistStatus.STALE);
                        } else {
                            loadedPlaylist = loader.getPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // AudioService is told only about a fresh playlist, never a stale one.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /** Sets the current playlist to the provided playlist.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist.
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist for writing and is kept in the shared field, so
            // onStartCommand can mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    // Status is set to SAVED before the broadcast, so a receiver that calls
                    // readStatus sees SAVED.
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached both for rejected arguments and for an IOException thrown by save.
        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Reads the last known status of any loads or saves for the specified context.
     *
     * @param context
     * @return The status of the last known load or save for the specified context.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusToCheck = PlaylistStatus.UNKNOWN;
        // Same preferences file that putStatus writes, so this sees status written by the service
        // from any context.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
            // The stored value is an enum constant name; Enum.valueOf throws
            // IllegalArgumentException for a string that is not one.
            String flag = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            statusToCheck = Enum.valueOf(PlaylistStatus.class, flag);
        }

        return statusToCheck;
    }

    /** Tells the caller whether a specified context is currently loading a file.
     *
     * @param context
     * @return true if the specified context is currently loading a file; false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus statusToCheck = readStatus(context);
        // EXPANDING counts as loading as well.
        boolean loading = (statusToCheck == PlaylistStatus.LOADING || statusToCheck == PlaylistStatus.EXPANDING);
        return loading;
    }

    /** Tells the caller whether a specified context is currently expanding the playlist.
     *
     * @param context
     * @return true if the specified context is currently expanding the playlist; false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Tells the caller whether a specified context is currently saving a playlist.
     *
     * @param context
     * @return true if the specified context is currently saving a playlist; false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus statusToCheck = readStatus(context);
        // EXPANDING counts as saving as well.
        boolean saving = (statusToCheck == PlaylistStatus.SAVING || statusToCheck == PlaylistStatus.EXPANDING);
        return saving;
    }

    /** Returns the preferences name followed by a period.
     *
     * @return The preferences name with a trailing period.
     */
    public static String getPrefsName() {
        // Example: returns PREFS_NAME with one "." appended.
        return PREFS_NAME + ".";
    }

    /** Stores the specified status flag and value to a shared preferences store so that
     * any available context can be notified of the value.
     *
     * @param flag
     */
    private void putStatus(String flag, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(flag, value.name());
                // commit writes synchronously, unlike apply, so the status is on disk before the
                // worker moves on.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio46800_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Either argument may be null and is then left out; the status name is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio46800_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread while onHandleIntent may be busy on the worker thread, which
        // lets a cancel reach a running job instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel any running load, save or expansion
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Marks the loader directly; loadPlaylist and onHandleIntent see this later
                    // through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, including ACTION_CANCEL, which is a
        // no-op there.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A load is cancelled on destroy, but a loader working while the status is SAVING is left
        // alone.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isLoading() || loader.isSaving()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Starts empty, so error broadcasts still have a filename when the extra is missing.
            String filename = "";
            boolean expand, success = false;

            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check off.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // Go get it!
                if (!(filename == null || "".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);

                    // The cancel flag wins over any result loadPlaylist returned.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        if (!((loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled()))) {
                            // A null result (stale, not found or load error) still counts as
                            // handled: NOT_LOADED carries the status name, for example STALE, and
                            // success is set either way.
                            if (playlist != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(Audio46800_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                successIntent.putExtra(EXTRA_FILENAME, filename);
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(successIntent);
                            } else {
                                Intent failureIntent = new Intent();
                                failureIntent.setAction(Audio46800_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                                failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                failureIntent.putExtra(EXTRA_STATUS, status.name());
                                failureIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(failureIntent);
                            }

                            success = true;
                        } else {
                            updateStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }
                    }
                }

                if (!success) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Snapshot of the shared playlist; its id, name and prefixes seed the expander.
                Playlist preExpandPlaylist = currentPlaylist;

                if (preExpandPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = preExpandPlaylist.id;

                // Retrieve the given ids. If none were provided, they will be zero.
                int filesId = intent.getIntExtra(EXTRA_FILES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                expand = false;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                success = false;

                // The save-after-expanding flag is read only when the filename is not empty.
                if (!("".equals(filename))) {
                    expand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Create an expander and fill it from the resource arrays.
                        expander = new Playlist.PlaylistExpander(this, preExpandPlaylist.id, preExpandPlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.filesPrefix = preExpandPlaylist.filesPrefix;
                            expander.titlesPrefix = preExpandPlaylist.titlesPrefix;
                            expander.descriptionsPrefix = preExpandPlaylist.descriptionsPrefix;
                            expander.trackTypesPrefix = preExpandPlaylist.trackTypesPrefix;
                            // expand fills the expander from the four arrays, and build produces
                            // the new playlist that replaces the current one.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrived during expand discards the result, even if build returned
                // a playlist.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    success = true;
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and the expanded
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(Audio46800_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(successIntent);
                    }

                    // savePlaylist then moves the status to SAVING and then SAVED or ERROR_SAVING,
                    // so the final stored status reflects the save rather than EXPANDED.
                    if (expand) {
                        savePlaylist(playlist, filename);
                    }

                }

                if (!success) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expand stored; a null playlist or filename ends
                // in ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}
