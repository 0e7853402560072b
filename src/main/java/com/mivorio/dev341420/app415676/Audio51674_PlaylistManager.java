/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, while
 * cancel requests are handled at once in onStartCommand on the main thread. Each job moves a
 * PlaylistStatus that is kept both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static readStatus helpers. Results reach listeners as local
 * broadcasts, and a loaded or expanded playlist becomes the static currentPlaylist, which a later
 * expand or save then reads. The volatile loader and expander references let the main thread
 * cancel work that is still running on the worker.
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

public class Audio51674_PlaylistManager extends IntentService {

    /**
     * Intent actions accepted by this service; CANCEL is acted on in onStartCommand, and the other
     * three in onHandleIntent.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to listeners; every one of them carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts; the four resource-id extras
     * must each name a string-array resource for an expand.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 86,400,000 ms; it is also the max age used when a load intent lacks EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 1000L*60*60*24;

    /**
     * Static, so it outlives each short-lived service instance; it is replaced on a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value last written to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker and read by onStartCommand and onDestroy on the main thread, which mark it
     * CANCELLED to stop a load or save in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent it stays true for this instance, so any job still queued on the
     * same instance reports itself as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Null until onCreate runs, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    private static final String PREFS_NAME = "com.mivorio.dev341420.app415676.Audio51674.PlaylistManager";

    public Audio51674_PlaylistManager() {
        super("Audio51674_PlaylistManager");
    }

    /**
     * The max age is 0 here, and loadPlaylist skips the age test for any non-positive value, so a
     * playlist loaded through this intent is never marked STALE.
     */
    static  Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio51674_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY * 0);
        return intent;
    }

    /**
     * Returns the playlist only when the load finishes without cancel or failure and passes the
     * age test; every other path returns null after setting a status, and a cancelled load leaves
     * the status at LOADING for the caller to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;

                    // Example: with a max age of 86,400,000 and a saved timestamp 90,000,000 ms
                    // old, the playlist is STALE and null is returned; a negative age, meaning a
                    // timestamp later than now, is stale as well.
                    if ((maxAgeInMillis > 0) && ((age < 0 || age > maxAgeInMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any component that has a
     * Context, not only inside this service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if ((settings != null) && settings.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * The returned string is PREFS_NAME with a '.' appended, which is not the exact file name that
     * saveStatus and readStatus open.
     */
    public static String getPreferencesName() {
        return PREFS_NAME + '.';
    }

    /**
     * Replaces the playlist that a later SAVE or EXPAND intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and falls through to the
     * ERROR_SAVING branch, just as an IOException from save does.
     */
    private void savePlaylist(Playlist playlist,  String fileName) {
        boolean success = false;
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    success = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        // setStatus runs before broadcastError so that the error broadcast carries ERROR_SAVING in
        // EXTRA_STATUS.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes to both the field and preferences, which keeps readStatus and
     * this.status in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }


    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because callers run on the
                // worker thread, and it means readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from this.status, so callers must set the failure status before
     * calling; the file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These three helpers read the persisted status rather than the field, so they answer
     * correctly from outside any running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers need a Context, which is not available in the
        // constructor.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while an active load is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expander that is running or pending is cancelled whatever the status.
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch sets a status first so that
     * polling components see the job as started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is one day, unlike createLoadIntent, which always
                // puts 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if ( (fileName != null) && !"".equals(fileName) ) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is thrown away and reported as CANCELLED_LOADING.
                    if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        broadcastPlaylistNotLoaded(fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot is taken because broadcastPlaylistExpanded replaces the static field.
                // AudioService below receives the expanded playlist, not this snapshot.
                Playlist currentPlaylist = Audio51674_PlaylistManager.currentPlaylist;
                // Expanding needs a playlist that a load, expand or setCurrentPlaylist put in
                // place first; without one it fails at once.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty file name turns the save off; a null name with the flag set still
                // leads to savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrives before expanding begins is reported without building an
                // expander.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(this, currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = currentPlaylist.description;
                            this.expander.imageUrl = currentPlaylist.imageUrl;
                            this.expander.author = currentPlaylist.author;
                            this.expander.category = currentPlaylist.category;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander wins even if expand returned a playlist, so a late cancel
                // throws away the result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then broadcastPlaylistExpanded makes the result
                    // the current playlist, and only after that is the optional save run with the
                    // expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // This uses the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * Nothing happens for a null playlist; otherwise the playlist becomes current before listeners
     * hear of it, and the broadcast carries only its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }



    /**
     * The playlist becomes current before the broadcast is sent, so a receiver that calls
     * getCurrentPlaylist gets this playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * EXTRA_STATUS tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, which is what lets a cancel reach a job
     * already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i1) {
        if (intent != null) {
            final String action = intent.getAction();
            // The flag, the loader state and the expander are all set so that whichever stage the
            // worker is in sees the cancel; stopSelf then asks the system to stop the service.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                this.cancelRequested = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent has no branch
        // for it and ignores it.
        return super.onStartCommand(intent, i, i1);
    }
}
