/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports the results through local broadcasts. Progress is kept in the status field and
 * mirrored into a private SharedPreferences file, so the static isX helpers can read it without a
 * bound service. A load reads a file through PlaylistLoader, checks its age, notifies AudioService
 * and caches the result in the static currentPlaylist. An expand builds a new playlist from that
 * cached one plus four parallel string-array resources, caches it and can then save it. A cancel
 * is handled at once on the main thread in onStartCommand by setting flags that the worker checks
 * after each job.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * requests in a service on a separate handler thread.
 */
public class Audio48542_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * setStatus keeps it in step with the STATUS preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by ACTION_CANCEL in onStartCommand. Once set, every later load or expand handled by
     * this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recently created loader or expander, so that cancel and onDestroy on the main
     * thread can reach work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives each short-lived service instance. Load and expand write it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate. All broadcasts go through it, so they stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio48542_PlaylistManager() {

        super("Audio48542_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the preference file has no STATUS key. Stored values always come from
     * PlaylistStatus.name(), so valueOf maps them back, but any other stored string would make
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences p = context.getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        if (p != null) {

            if (p.contains("STATUS")) {

                String status = p.getString("STATUS",
                        "UNKNOWN");

                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    /**
     * True only while an expand request is being handled, judged from the persisted status.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid starting work that would clash with a save or an expand in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * Same check as the one above, but for LOADING instead of SAVING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status ==
                PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needs the service context, which exists only once super.onCreate has run.
        this.broadcaster = android.support
                .v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish so the file on disk is not left half written. Any
        // other active load or save is marked CANCELLED by writing the loader's state directly.
        if (this.status != PlaylistStatus.SAVING) {

            if (this.loader != null) {

                if (this.loader.isLoading() || this.loader.isSaving()) {

                    // Cancel the loading/saving.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled in every case, because expanding has no result that must
        // survive the service.
        if (this.expander != null) {

            if (this.expander.isPending() || this.expander.isRunning()) {

                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(Playlist p) {

        currentPlaylist = p;
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
     * worker is still busy with an earlier job instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;

                if (this.loader != null) {

                    this.loader.state = Playlist.PlaylistLoader
                            .LoaderState.CANCELLED;
                }

                if (this.expander != null) {

                    this.expander.cancel();
                }

                // Asks the service to stop once the queue has drained. onDestroy then cancels
                // whatever is still running.
                this.stopSelf();

            }
        }
        // super queues every intent, including CANCEL, which then reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intent to load the specified playlist.
     *
     * @param context  from which to create the intent.
     * @param filename of the playlist to load.
     * @return an intent to pass to startService to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // An explicit intent aimed at this class, so only this service handles it.
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audio48542_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);

        // No maximum age: load the file however old it is.
        result.putExtra(EXTRA_MAX_AGE, 0L);

        return result;
    }

    /**
     * @param filename        of the playlist to load.
     * @param maxAgeMilliSecs the maximum age of the playlist file.
     *                        If the file is older than
     *                        this, the playlist is not loaded.
     * @return the loaded playlist, or null if failure occurred.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs) {

        // The loader is stored in the field before loading starts, so a cancel from the main
        // thread can mark it while load is running. Returns null after a cancel, a failure, a
        // stale file or a missing file, and leaves the reason in status.
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {

                // The time is taken before reading, so the age is measured against when the
                // request started.
                final long t = System.currentTimeMillis();

                this.loader.load(this, filename);


                // When cancelled, this returns null and leaves the status at LOADING; a failed
                // read sets ERROR_LOADING. onHandleIntent decides what to report.
                if (this.loader.isCancelled()
                        || this.loader.hasFailed()) {

                    // Cancelled or failed.
                    if (!this.loader.isCancelled())
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                } else {

                    boolean stale = false;

                    // Example: t is 1,000,000 and the file timestamp is 900,000, so the age is
                    // 100,000 ms, which is within the one-day default and the file counts as
                    // fresh. A timestamp later than t gives a negative age, which is also treated
                    // as stale.
                    final long localAge = t - this.loader.timestamp;

                    // A maxAgeMilliSecs of 0, or any negative value, skips the age check entirely,
                    // which is how createLoadIntent loads files of any age.
                    if (maxAgeMilliSecs > 0L && (localAge < 0
                            || localAge > maxAgeMilliSecs)) {

                        stale = true;

                        this.setStatus(PlaylistStatus.STALE);
                    }

                    if (!stale) {

                        // AudioService receives the playlist here, before onHandleIntent caches it
                        // and sends the loaded broadcast.
                        result = this.loader.getPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }

            } catch (FileNotFoundException e) {

                // This catch must come before IOException, because FileNotFoundException is a
                // subclass of it and would otherwise be reported as ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist p,
                              String filename) {

        // Starts as true, so every path that does not reach the end of the try block counts as a
        // failure. That covers a null playlist, a null or empty filename and an IOException.
        boolean errored = true;
        if (p != null && filename != null && !"".equals(filename)) {

            this.setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader, so onDestroy sees a saving loader and, because status
            // is SAVING, leaves it running.
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader != null) {

                try {

                    this.loader.save(this, filename);

                    this.setStatus(PlaylistStatus.SAVED);

                    // SAVED is written before the broadcast, so receivers that query getStatus see
                    // the final state.
                    broadcastPlaylistSaved(filename);

                    errored = false;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        if (errored) {

            // When the filename is null or empty, the error broadcast carries no filename extra.
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Each status change goes both into the field used by this instance and into preferences read
     * by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        this.putStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent t = new Intent();
        t.setAction(BROADCAST_PLAYLIST_SAVED);
        t.addCategory(Intent.CATEGORY_DEFAULT);

        // Saved filename.
        t.putExtra(EXTRA_FILENAME, filename);

        this.broadcaster.sendBroadcast(t);
    }

    private void putStatusPreference(String name, PlaylistStatus status) {
        SharedPreferences p = this.getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        if (p != null) {

            SharedPreferences.Editor e = p.edit();

            if (e != null) {

                // Convert status to string.
                e.putString(name, status.name());

                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                e.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell which failure
     * or cancel occurred. The filename and id are added only when they are non-null.
     */
    private void broadcastError(String filenameOrNull, String id) {

        Intent t = new Intent();
        t.setAction(BROADCAST_ERROR);
        t.addCategory(Intent.CATEGORY_DEFAULT);

        // Status.
        t.putExtra(EXTRA_STATUS, this.status.name());

        if (filenameOrNull != null) {
            t.putExtra(EXTRA_FILENAME, filenameOrNull);
        }

        if (id != null) {
            t.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        this.broadcaster.sendBroadcast(t);
    }

    /**
     * Runs on the worker thread with one intent at a time, in arrival order. Each branch sets an
     * in-progress status first and ends with a broadcast or a status change.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(
                action)) {

                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                    .getStringExtra(
                        EXTRA_FILENAME);

                // Get the maximum age of the playlist file.
                final long maxAgeMilliSecs = intent
                    .getLongExtra(
                            EXTRA_MAX_AGE,
                            86400000L);

                // An empty filename is rejected before any loader is created, so loader may still
                // refer to an earlier request.
                if (filename == null || "".equals(filename)) {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);

                    this.broadcastError(filename, null);

                } else {

                    Playlist result = this.loadPlaylist(
                        filename, maxAgeMilliSecs);

                    // On a cancel, loadPlaylist leaves status at LOADING. This check turns that
                    // into CANCELLED_LOADING, and it also catches a cancel that arrives after
                    // loading has finished.
                    if (this.cancelled || (this.loader != null
                        && this.loader.isCancelled())
                        || (this.expander != null
                            && this.expander.isCancelled())) {

                        this.setStatus(PlaylistStatus
                            .CANCELLED_LOADING);

                        this.broadcastError(filename, null);
                    } else {

                        if (result != null) {

                            if (result != null) {
                                // currentPlaylist is set before sending, so receivers that call
                                // getCurrentPlaylist on this broadcast see the new playlist.
                                final Intent t = new Intent();
                                t.setAction(BROADCAST_PLAYLIST_LOADED);
                                t.addCategory(Intent.CATEGORY_DEFAULT);


                                // Cache the loaded playlist.
                                currentPlaylist = result;

                                // Load filename.
                                t.putExtra(EXTRA_FILENAME, filename);

                                // Load playlist ID
                                t.putExtra(EXTRA_PLAYLIST_ID,
                                        result.id);

                                // Send the broadcast:
                                this.broadcaster.sendBroadcast(t);
                            }
                        } else {

                            // Send broadcast with the error:
                            Intent t = new Intent();
                            // Here the result is null after STALE, NOT_FOUND or ERROR_LOADING.
                            // EXTRA_STATUS tells these cases apart.
                            t.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            t.addCategory(Intent.CATEGORY_DEFAULT);

                            // Status.
                            t.putExtra(EXTRA_STATUS, this.status.name());

                            // Load filename.
                            t.putExtra(EXTRA_FILENAME, filename);

                            // Only the STATALE-free failure cases reach here, and this is the only
                            // branch that reports them with BROADCAST_PLAYLIST_NOT_LOADED instead
                            // of BROADCAST_ERROR.
                            this.broadcaster.sendBroadcast(t);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // A snapshot of currentPlaylist is taken, so a concurrent setCurrentPlaylist does
                // not change the playlist being expanded.
                this.setStatus(PlaylistStatus.EXPANDING);

                String id = null;

                // Get the current playlist.
                Playlist oldPlaylist = currentPlaylist;

                // Without a cached playlist there is nothing to expand, so the else branch reports
                // ERROR_EXPANDING with neither a filename nor an id.
                if (oldPlaylist != null) {

                    id = oldPlaylist.id;

                    // Extract the resource ids of the 4 string arrays
                    // representing parallel lists for entries:
                    //  Files
                    //  Titles
                    //  Descriptions
                    //  Types
                    final int filesResId = intent
                            .getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0);
                    // Each id defaults to 0 when its extra is missing. All four are passed to
                    // getStringArray, so callers must supply real string-array ids.
                    final int titlesResId = intent
                            .getIntExtra(
                                    EXTRA_TITLES_RES_ID,
                                    0);
                    final int descriptionsResId = intent
                            .getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId = intent
                            .getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);

                    // Filename may be "".
                    final String filename = intent
                            .getStringExtra(
                                    EXTRA_FILENAME);

                    // Saving requires the flag and a filename that is not empty. A null filename
                    // passes this test and then fails in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            "".equals(filename) == false
                                    && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist newPlaylist = null;

                    // A cancel received before this point skips the expansion and is reported
                    // here. The check further down then sees CANCELLED_EXPANDING and does not
                    // report it a second time.
                    if (this.cancelled) {

                        this.setStatus(
                                PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null,
                                oldPlaylist.id);

                    } else {

                        if (oldPlaylist != null) {

                            // Get resources.
                            android.content.res.Resources r =
                                    this.getResources();

                            if (r != null) {

                                // Create an expander.
                                this.expander = new Playlist.PlaylistExpander(this,
                                        oldPlaylist.id,
                                        oldPlaylist.name);

                                // The expander is stored in the field before expand runs, so
                                // onStartCommand or onDestroy can cancel it midway.
                                if (this.expander != null) {

                                    // The four arrays are parallel, so the same index in each
                                    // describes one entry.
                                    String[] files = r.getStringArray(
                                            filesResId);
                                    String[] titles = r.getStringArray(
                                            titlesResId);
                                    String[] descriptions = r.getStringArray(
                                            descriptionsResId);
                                    String[] types = r.getStringArray(
                                            trackTypesResId);

                                    // Category, user agent, default file and album art are copied
                                    // from the old playlist. The id and name go in through the
                                    // constructor.
                                    this.expander.category =
                                            oldPlaylist.category;

                                    this.expander.userAgent =
                                            oldPlaylist.userAgent;

                                    this.expander.defaultFile =
                                            oldPlaylist.defaultFile;

                                    this.expander.imageUrl =
                                            oldPlaylist.imageUrl;

                                    // build runs on whatever expand returns. The result may be
                                    // null, which is reported as ERROR_EXPANDING further down.
                                    newPlaylist = this.expander.expand(files,
                                            titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Covers a cancel that arrived during expand, including one that only set the
                    // flag after the expander had been created.
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {

                        // Keeps a cancel that was already reported before expanding from being
                        // broadcast twice.
                        if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {

                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            this.broadcastError(null, id);
                        }
                    } else {

                        if (newPlaylist != null) {

                            // AudioService receives the new playlist before it is cached and
                            // broadcast.
                            this.setStatus(PlaylistStatus.EXPANDED);

                            // Update the playlist in the audio service.
                            AudioService.onPlaylistExpanded(newPlaylist);

                        } else {

                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                            this.broadcastError(null, id);
                        }

                        // The expanded broadcast carries only the id. Receivers read the playlist
                        // itself through getCurrentPlaylist.
                        if (newPlaylist != null) {
                            final Intent t = new Intent();
                            t.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            t.addCategory(Intent.CATEGORY_DEFAULT);

                            // Cache newly loaded playlist.
                            currentPlaylist = newPlaylist;

                            // Save playlist ID
                            t.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            // Send the broadcast:
                            this.broadcaster.sendBroadcast(t);
                        }

                        // Saving happens after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (newPlaylist != null && saveAfterExpanding) {

                            this.savePlaylist(newPlaylist,

                                    filename);
                        }
                    }
                } else {
                    // oldPlaylist is null
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again. If currentPlaylist is null, it ends at
                // ERROR_SAVING with an error broadcast.
                this.setStatus(PlaylistStatus.SAVING);

                // Get the specified output file name.
                final String filename = intent
                    .getStringExtra(
                            EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist,
                        filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // The work of this handler is done in onStartCommand
                // when the command is received... so service can be
                // cancelled immediately.
            }
        }
    }

    /**
     * Load a playlist.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.action.LOAD";

    /**
     * Expand a playlist.
     */
    private static final String ACTION_EXPAND =
            "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.action.EXPAND";

    /**
     * Save a playlist.
     */
    private static final String ACTION_SAVE =
            "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.action.SAVE";

    /**
     * Cancel any action
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.action.CANCEL";

    /**
     * Broadcast action: playlist saved.
     * <p>
     * Broadcasts the filename of the saved playlist.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast." +
                    "PLAYLIST_SAVED";

    /**
     * Broadcast action: playlist loaded.
     * <p>
     * Broadcasts the filename of the loaded playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast." +
                    "PLAYLIST_LOADED";

    /**
     * Broadcast action: playlist expanded.
     * <p>
     * Broadcasts the id of the expanded playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast." +
                    "PLAYLIST_EXPANDED";

    /**
     * Broadcast action: playlist not loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast." +
                    "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: error
     * <p>
     * Broadcasts the ID of the current playlist
     *
     * @see Playlist#id
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast."
            + "ERROR";

    /**
     * Every action and broadcast string above starts with this prefix, so receivers can match
     * them. The extra keys use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.";
    }

    // String extras - Result
    private final static String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra." +
                    "PLAYLIST_ID";


    // String extras - Arguments

    private final static String EXTRA_FILENAME =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra." + "FILENAME";

    /**
     * A boolean extra that is read only for expand requests.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra." +
                    "SAVE_AFTER_EXPANDING";


    // String extras - Broadcast

    private final static String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra." + "STATUS";


    // Numeric extras - Arguments

    /**
     * The maximum age of a playlist file. An intent with
     * this extra will not load a file older than the age
     * specified.
     */
    private final static String EXTRA_MAX_AGE = "com.mivorio.dev341420.app415676.PlaylistManager.extra." + "MAX_AGE_MILLISECS";

    /**
     * The four resource-id extras below must name string arrays of equal length, one per entry
     * field.
     */
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra." + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra." + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra." + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra." + "TRACK_TYPES_RES_ID";

    /**
     * The same file name is used by the static getStatus and by putStatusPreference, which is what
     * lets the helpers see status changes made by the service.
     */
    private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev341420.app415676.Audio48542.PlaylistManager";

}
