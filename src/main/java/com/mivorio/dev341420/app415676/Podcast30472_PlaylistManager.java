/*
 * Runs playlist load, expand and save requests one at a time on the background worker thread of an
 * IntentService, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the intent action: a load reads a playlist file through a PlaylistLoader and checks its age, an
 * expand rebuilds the held playlist from four string-array resources through a PlaylistExpander
 * and may then save it, and a save writes the held playlist out. Each status change is kept both
 * in a field and in shared preferences, so the static helpers can report it to other components.
 * The static loadedPlaylist passes the result of a load or expand on to later expand and save
 * requests.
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

public class Podcast30472_PlaylistManager extends IntentService {

    /**
     * Also names the shared preferences file (PACKAGE_NAME + ".PlaylistManager") that getStatus
     * reads and writeStatus writes, so both must build the same string.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev341420.app415676.Podcast30472";
    private static final String ACTION_LOAD   = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED     =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      =
        PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               =
        PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    /**
     * Unlike the action and broadcast names, the extra keys lack the Podcast30472 segment, so they
     * do not start with getPrefix().
     */
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS      =
        "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key under which setStatus stores the enum constant's name().
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance, which is destroyed once its queue drains; other
     * classes reach it through setLoadedPlaylist and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate, and every broadcast method dereferences it, so none may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status   = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request sets it and nothing clears it, so any later load or expand handled by
     * this same instance is reported as cancelled.
     */
    private volatile boolean        cancelled;

    public Podcast30472_PlaylistManager() {
        super("Podcast30472_PlaylistManager");
    }

    /**
     * Common start of every action and broadcast name, so a receiver can match any of them by this
     * prefix.
     */
    public static String getPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise valueOf maps the stored name
     * back, and would throw IllegalArgumentException for a string that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", 0);

        if (null != prefs && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(
                prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any successfully read file
     * is accepted; leaving the extra out would instead give the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String asset) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30472_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, asset);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * True while either step that produces loadedPlaylist is in progress, as last persisted by
     * setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (PlaylistStatus.LOADING == playlistStatus) ||
            (PlaylistStatus.EXPANDING == playlistStatus);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (PlaylistStatus.SAVING == playlistStatus) ||
            (PlaylistStatus.EXPANDING == playlistStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels in-flight work when the service is torn down, for example after stopSelf from a
     * cancel. The loader is left alone while SAVING so a save in progress is not flagged; the
     * expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        if ((PlaylistStatus.SAVING != status) && (null != loader) &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the playlist only when the read succeeds and is fresh enough. Example with
     * maxAgeMillisecs 86,400,000: a timestamp one hour old gives age 3,600,000, so the playlist is
     * returned with FRESH; a timestamp two days old gives 172,800,000, so STALE is set and null
     * returned. A timestamp later than now gives a negative age, which is STALE unless
     * maxAgeMillisecs is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // Taken before the load, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the load is cancelled, the status set by the caller is kept; a failed load
                // sets ERROR_LOADING. Either way null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads, never about stale or failed
                        // ones.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
     * Otherwise the playlist is wrapped in a new loader stored in the field, so a cancel or
     * onDestroy can reach it. SAVING is set first so onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (((null == playlist) || (null == filename)) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() in writeStatus is synchronous, so once this returns, getStatus on any thread sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", 0);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so setStatus must run before this call; receivers
     * tell the failure kind from it. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy on the worker thread. The cancel intent is still handed to
     * super, which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent at a time on the worker thread; the branch is chosen by the action
     * string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is missing: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load and overrides whatever status loadPlaylist set; the
                    // expander is checked too because a cancel flags both.
                    if (cancelled || ((null != loader) && loader.isCancelled()) ||
                        ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else if (null != playlist) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                        // sees the new playlist.
                        loadedPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load or setLoadedPlaylist;
                // without one it fails at once.
                Playlist playlist = loadedPlaylist;

                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Each resource-id extra must be supplied: with the default 0, getStringArray
                // throws Resources.NotFoundException, which this method does not catch.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean savePlaylistAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources resources = getResources();

                    if (null != resources) {
                        // Id and name go to the constructor and the other metadata is copied
                        // below, so the expanded playlist keeps the source playlist's details.
                        this.expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.name);

                        if (null != this.expander) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.author = playlist.author;
                            this.expander.link = playlist.link;
                            this.expander.description = playlist.description;
                            this.expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes)
                                                            .build();
                        }
                    }
                }

                // A cancel that reached the expander wins over any result it returned.
                if ((null != this.expander) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (null != expandedPlaylist) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the held playlist, so a later save request writes the expanded
                        // version.
                        loadedPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // The save runs within this same request, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING if there is no
                // loaded playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
