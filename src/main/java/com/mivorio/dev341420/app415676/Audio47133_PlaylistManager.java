/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a stored playlist, rejects it if
 * it is too old, and keeps it in a static slot. An expand uses that kept playlist as a template,
 * fills its tracks from four string-array resources, and can then save the result. A save writes
 * the kept playlist to a file. Each setStatus call also persists the status to shared preferences,
 * so the static query methods can read it without a service instance. Cancel requests skip the
 * queue in onStartCommand and set flags that the worker checks between steps.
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
 * Work state lives in volatile fields because onStartCommand writes them on the main thread while
 * onHandleIntent reads them on the worker thread.
 */
public class Audio47133_PlaylistManager extends IntentService {
    /**
     * Mirrors the value persisted under STATUS; it starts as UNKNOWN, which the constructor does
     * not persist.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel request and not cleared afterwards; stopSelf then ends this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance: load and expand replace it, expand reads it as
     * its template, and save writes it out.
     */
    private static Playlist lastPlaylist;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    public Audio47133_PlaylistManager() {
        super("Audio47133_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    /**
     * Builds an explicit LOAD intent for this service; the filename must be non-empty or the load
     * fails at once with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Audio47133_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here rather than in the constructor because the service has no attached context
        // until onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String action = intent.getAction();
        if((getPackagePrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME");
            // Without the extra, the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
            // createLoadIntent always sets 0 instead.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            // Null and empty names share one path; broadcastError then omits the filename for null
            // but sends the empty string.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any of three cancel signals discards the result, even a playlist that loaded fully,
            // because the cancel request may have reached only the flag, the loader or the
            // expander.
            if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null) {
                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver that calls getLastPlaylist sees
                    // the new playlist.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING. It stays LOADING if the read was cancelled.
                broadcastIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if((getPackagePrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a prior load or setLastPlaylist; without one it fails with
            // ERROR_EXPANDING and a broadcast that has no filename or id.
            Playlist template = lastPlaylist;
            if(template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            // Callers must supply all four resource ids; the 0 default names no resource, and
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveAsFilename = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME");
            // Saving needs the flag set and a filename other than the empty string; a null
            // filename passes this test, but savePlaylist then reports ERROR_SAVING.
            boolean saveIt = !"".equals(saveAsFilename) && intent.getBooleanExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            }
            else {
                Playlist thisPlaylist = template;
                if(thisPlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expanded playlist keeps the template's id and name, and the lines
                        // below copy its other metadata.
                        playlistExpander = new Playlist.PlaylistExpander(this, template.id, template.name);
                        if(playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = template.description;
                            playlistExpander.author = template.author;
                            playlistExpander.imageUrl = template.imageUrl;
                            playlistExpander.link = template.link;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // The expander's own flag is checked after build, so a cancel that arrives during
            // expand discards the result.
            if((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            }
            if(playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast, and lastPlaylist is replaced so that
                // a later SAVE writes the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Runs on the same worker thread, so status moves from EXPANDED to SAVING, then to
                // SAVED or ERROR_SAVING, each with its own broadcast.
                if(saveIt) {
                    savePlaylist(playlist, saveAsFilename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, template.id);
            }
        }
        else if((getPackagePrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever lastPlaylist holds; if it is null, or no filename is given,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME"));
        }
        else if((getPackagePrefix() + "action.CANCEL").equals(action)) {
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they reach the work queue.
        if(intent != null) {
            String action = intent.getAction();
            // Running on the main thread, this can reach a load or expand that the worker is in
            // the middle of; super still queues the intent afterwards, and its branch in
            // onHandleIntent takes no further action.
            if((getPackagePrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        // When status is SAVING the loader is left alone; otherwise a loader still loading or
        // saving is marked cancelled.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Reads the persisted status, so any component with a context can query it without a service
     * instance, and gets UNKNOWN if nothing has been written yet. The value is the last one
     * written, even if the service has since stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * Like the two checks below, it goes through getStatus and so reads shared preferences on
     * every call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Prefix for action and broadcast names only; extra keys use a different string and are
     * spelled out in full, so they must not be built from this.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.";
    }
    /**
     * Replaces playlistLoader so that cancel requests reach this load. Returns null on cancel,
     * failure, staleness or a missing file, leaving the matching status for onHandleIntent to
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before reading, so time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled read returns without changing status; a failed read sets ERROR_LOADING.
            if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if(!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: with the one-day limit, a file stamped 90,000,000 ms ago gives age
            // 90,000,000 > 86,400,000, so STALE; a stamp in the future gives a negative age, which
            // is also STALE.
            long age = now - playlistLoader.timestamp;
            if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * Any path that does not reach the return after a successful save falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist thisPlaylist, String filename) {
        if(thisPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist to write; assigning the field lets onDestroy and
            // cancel requests see it.
            playlistLoader = new Playlist.PlaylistLoader(thisPlaylist);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Static access lets other components read or seed the expand template without a service
     * instance.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    /**
     * Each change is written through at once so that getStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, blocking the worker thread until the value is
                // stored.
                prefsEditor.commit();
            }
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * The status extra comes from the current field, so callers set the failure status first; the
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
