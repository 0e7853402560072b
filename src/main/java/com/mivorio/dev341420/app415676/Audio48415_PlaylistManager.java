/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist with an age check, saving writes the static current
 * playlist, and expanding builds a new playlist from four string-array resources and can save it
 * afterwards. Every status change goes through setStatus, which keeps it in a field for broadcasts
 * and commits it to shared preferences so the static readStatus helpers work from other
 * components. Cancellation arrives through onStartCommand on the main thread and reaches the
 * worker through volatile fields.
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
 * Background service that loads, expands and saves playlists and reports the
 * outcome through local broadcasts.
 */
public class Audio48415_PlaylistManager extends IntentService {
    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio48415_PlaylistManager() {
        super("Audio48415_PlaylistManager");
    }

    /**
     * Last value written by setStatus; volatile because the main thread reads it in onDestroy
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by all instances and by callers of getCurrentPlaylist and setCurrentPlaylist; it is
     * the input to save and expand and is replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Hold the job in progress so onStartCommand and onDestroy, on the main thread, can cancel it;
     * each load or save replaces loader and each expand replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and not cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the persisted status rather than the field, so it needs only a context and reflects
     * the last committed value, which may come from an earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * broadcastManager must exist before any broadcast; onCreate runs before the first
     * onHandleIntent call.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked cancelled only when the status is not SAVING,
        // so a save in progress is not cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs requests one after another, so a cancel intent would reach
        // onHandleIntent only after the current job; handling it here on the main thread lets it
        // act on the running loader or expander at once.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass and later reaches the empty
        // ACTION_CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an intent that loads the given playlist file without any limit
     * on its age.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist; intents that omit the extra get
        // one day instead.
        Intent intent = new Intent(ACTION_LOAD, null,
                context,
                Audio48415_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load is neither cancelled nor failed and its age is
     * within maxAge; every other path returns null with the status set to say why. Example: maxAge
     * 86400000 and a timestamp two days before now gives loaderAge 172800000, which is greater, so
     * the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Taken before load is called; a timestamp later than this gives a negative age,
                // which also counts as stale when maxAge is positive.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the status stays LOADING, on error it is ERROR_LOADING; null is
                // returned. The caller then decides between CANCELLED_LOADING and a not-loaded
                // broadcast.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loaderAge = now - loader.timestamp;
                    // a non-positive max age disables the staleness check
                    if (maxAge > 0 &&
                            (loaderAge < 0 || loaderAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the loaded broadcast is sent by
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast; so does an IOException. Success returns early, so the error lines run only on
     * failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load, so later cancel requests reach this
            // save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_IN_A_DAY);
                // LOADING is committed first, so receivers briefly see it even for a request
                // rejected here.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so a cancel that arrived during the load
                // overrides whatever status loadPlaylist set.
                if ((cancelled) ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist to the filename from the intent; savePlaylist
                // sets the final status.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // A local copy, so a setCurrentPlaylist call during the expand does not change
                // which playlist is expanded.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlistToExpand.id;
                // A missing extra gives 0, which is not a valid resource id for getStringArray, so
                // all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveExpandedPlaylist = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before this request started stops it before any resource
                // is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    playlist = null;
                    return;
                } else {
                    if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Id and name go to the constructor; the other metadata is copied from
                            // the source playlist below.
                            expander = new Playlist
                                    .PlaylistExpander(this, playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.link = playlistToExpand.link;
                                playlist = expander.expand(
                                        filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked after expand returns, so a cancel during the expand reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the built playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one, so a later save
                            // request writes it.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // readStatus no longer reports EXPANDED afterwards.
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; otherwise parses the enum name written by
     * saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(
                        sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * commit writes synchronously, so the value is stored before setStatus returns and before the
     * broadcast that usually follows; a receiver calling readStatus then sees it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPrefs = this
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates the field used in broadcasts and the persisted copy used by readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the current status field in the broadcast, so callers must call setStatus first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the prefix shared by the ACTION_ and BROADCAST_ constants below.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager.";
    }

    /**
     * Protected, while the other three actions are public.
     */
    protected static final String ACTION_CANCEL = "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager.action.CANCEL";

    public static final String ACTION_LOAD = "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager.action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys are used both in request intents and in result broadcasts; EXTRA_FILENAME appears
     * in both.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Shared-preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev341420.app415676.Audio48415.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86400000 milliseconds, the default max age for loads.
     */
    private static final long MILLIS_IN_A_DAY = 24 * 60 * 60 * 1000L;
}
