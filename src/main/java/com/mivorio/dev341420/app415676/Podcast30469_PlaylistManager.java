/*
 * Runs playlist loading, expansion from string-array resources and saving on the single worker
 * thread of an IntentService, and reports each outcome through local broadcasts. Each request sets
 * a PlaylistStatus. The status is kept both in a field and in private SharedPreferences, so static
 * helpers such as readStatus and isLoadingOrExpanding let other components check progress from any
 * context. A static current playlist links the actions: a successful load or expansion stores it,
 * and expand and save read it back, so an expansion needs an earlier load. Cancel requests skip
 * the queue in onStartCommand and flag the loader and expander that the worker thread checks.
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
 * <p/>
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Podcast30469_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; every ACTION_ constant below begins with this string, so a
     * receiver can recognise this service's actions by the prefix.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key;
     * putStatus writes it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager";

    /**
     * Request actions. The worker thread handles load, expand and save, while onStartCommand acts
     * on cancel at once.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager. ERROR covers every failed or
     * cancelled request and carries the status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.ERROR";

    /**
     * Same string as Intent.CATEGORY_DEFAULT. Every broadcast adds it, so a receiver's intent
     * filter must list this category to match.
     */
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
    /**
     * Largest accepted age of the stored playlist. Zero or a negative value turns off the
     * staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of four parallel string arrays used during expansion; a missing extra reads as
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day.
    private static final long DEFAULT_MAX_AGE_IN_MS = 86400000L;

    private static final String STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance. Load and expand replace it through
     * setCurrentPlaylist; expand and save read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    public Podcast30469_PlaylistManager() {
        super("Podcast30469_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check, so the
     * stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30469_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the playlist is stale, missing, unreadable or
     * cancelled; the reason is left in status. A load that was cancelled without failing leaves
     * status at LOADING, and onHandleIntent then turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMs) {
        Playlist result = null;

        long now;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the time spent loading does not add to the playlist's
                // age.
                now = System.currentTimeMillis();

                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with a limit of 86400000 and a timestamp two days before now, age
                    // is 172800000, which is above the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative age, which is also STALE.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeInMs > 0 && (age < 0 || age > maxAgeInMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears only about a fresh playlist, and before
                        // onHandleIntent publishes it as the current one.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnex) {
                // Caught before IOException because FileNotFoundException is a subclass of it;
                // otherwise a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status stored by putStatus and returns UNKNOWN when nothing is stored. The stored
     * string must be an enum constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                result = PlaylistStatus.valueOf(preferences.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() { return PLAYLIST_MANAGER_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename fails with ERROR_SAVING before any storage
        // is touched; in that case the error broadcast may carry no filename.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a loader used for writing. Keeping it in the field makes it
        // visible to onDestroy, which does not cancel it while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                // sees the matching status.
                broadcastSaved(playlistFilename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus(STATUS, playlistStatus);
    }

    private void broadcastSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit blocks the worker thread until the value is written to storage, so the
                // status is on disk before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        // Uses the current status field, so callers must call setStatus before this to report the
        // right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Based only on the persisted status. If the process ends in the middle of a request, this
     * stays true until another status is stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Same persisted check as above, used to tell whether a save or an expansion is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, so it must be set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished loader work unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state field directly; the expander below uses
            // its cancel method instead.
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the current status is, unlike the loader above.
        if (playlistBuilder != null &&
                (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action. Load, expand and save each end with at least one broadcast,
        // while a cancel intent does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports the request at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day, but createLoadIntent always supplies 0.
                final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_IN_MS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMS);

                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // instead of NOT_LOADED. The expander check also catches a cancel that reached
                    // an earlier expansion in this instance.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist == null) {
                        // The NOT_LOADED broadcast carries the status that loadPlaylist left
                        // behind, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    } else if (loadedPlaylist != null) {
                        // Broadcast the new playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(CATEGORY_DEFAULT);
                        // Stored as current before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        Podcast30469_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String expandedPlaylistId = null;
                Playlist playlist = null;
                // Expansion starts from the playlist stored by an earlier load or expansion.
                // Without one, it fails with ERROR_EXPANDING and no playlist id.
                Playlist savedPlaylist = getCurrentPlaylist();

                if (savedPlaylist != null) {
                    expandedPlaylistId = savedPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Example: a missing filename extra is null, which is not the empty string, so
                    // the save flag is still read; savePlaylist then fails with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel already received by this instance ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;

                    } else if (savedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts with the saved playlist's id and name and copies
                            // its other metadata below, so the result keeps the same identity.
                            playlistBuilder = new Playlist.PlaylistExpander(this,
                                    savedPlaylist.id, savedPlaylist.name);
                            if (playlistBuilder != null) {
                                // The four arrays are parallel. getStringArray throws
                                // Resources.NotFoundException for an id that is not a string-array
                                // resource, 0 included.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistBuilder.description = savedPlaylist.description;
                                playlistBuilder.link = savedPlaylist.link;
                                playlistBuilder.author = savedPlaylist.author;
                                playlistBuilder.imageUrl = savedPlaylist.imageUrl;

                                playlist = playlistBuilder
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander wins even when a playlist was built.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears about the expansion before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        // NOTE: playlist (rather than currentPlaylist) should be
                        // non-null here.
                        if (playlist != null) {
                            // Broadcast the new playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(CATEGORY_DEFAULT);
                            Podcast30469_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion even if the save then fails and sends ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted at once; savePlaylist sets it again after its checks pass.
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist, so a null current playlist ends in
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles cancel requests right away instead of queueing them for the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches the running request
        // instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast30469_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel any loading, saving or expanding of a playlist.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // stopSelf leads to onDestroy, which also cancels loader and expander work that is
                // still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and it reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
