/*
 * An IntentService that loads, expands and saves a playlist on one worker thread, one intent at a
 * time, and reports each outcome by local broadcast. Every step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so the static readStatus, isLoading,
 * isExpanding and isSaving helpers can check progress from any context. A loaded or expanded
 * playlist is kept in a static field that later expand and save intents read, so those need a
 * prior load or setCurrentPlaylist. A cancel intent is handled at once in onStartCommand: it sets
 * a flag, cancels the active loader or expander and stops the service.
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
 * PlaylistManager handles loading of {@link Playlist}s asynchronously, expanding
 * the track list, and saving it. Loading and expanding may be cancelled early.
 * 
 * Uses the {@link IntentService} class to do the work in a worker thread. 
 */
public class Audio47040_PlaylistManager extends IntentService {
  /**
   * Returns the same text as ACTION_PLAYLIST_MANAGER_PREFIX, so action names built from it match
   * the ones this service broadcasts.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev341420.app415676.Audio47040.PlaylistManager.";
  }
  
  /**
   * Static, so it outlives the service instance; it is set after a successful load or expansion,
   * and expand and save intents read it.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * works on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  /**
   * Kept beside the stored copy so broadcasts can put the latest status name into EXTRA_STATUS
   * without reading preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private LocalBroadcastManager broadcastManager;

  public Audio47040_PlaylistManager() {
    super("Audio47040_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Build an Intent to start this service, loading playlist in the background.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // A max age of 0 turns off the staleness check; the one-day default in onHandleIntent applies
    // only when this extra is missing.
    Intent playlistMgrIntent = new Intent(ACTION_LOAD, null, context, Audio47040_PlaylistManager.class);
    playlistMgrIntent.putExtra(EXTRA_FILENAME, filename);
    playlistMgrIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return playlistMgrIntent;
  }

  /**
   * Loads the playlist from the given file.
   * @param filename Filename of the playlist
   * @param maxAge Milliseconds (>= 0) of how old the file can be before it is stale, or 0 if no max age.
   * @return The loaded playlist, or <B>null</B> if the playlist is stale, cancelled or if there is an error
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // The time is taken before the read starts, so age counts from the request. Example: with
        // maxAge 86400000 and a file timestamp 90000000 ms older, age exceeds maxAge and the
        // result is STALE; a timestamp in the future gives a negative age and is also STALE.
        long newestTime = System.currentTimeMillis();
        loader.load(this, filename);
        // Returns null; a failed read sets ERROR_LOADING. The caller then reports the cancel or
        // reports NOT_LOADED.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        long age = newestTime - loader.timestamp;
        // Check for stale playlist
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        // AudioService is told about the new playlist before the caller sends its PLAYLIST_LOADED
        // broadcast.
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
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
   * commit writes synchronously, so a readStatus call made right after this returns sees the new
   * value.
   */
  private void writeStatus(String statusKey, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putString(statusKey, status.name());
    editor.commit();
  }

  /**
   * Updates the field and the stored copy together, so both always hold the same status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatus(PREF_STATUS, status);
  }
  
  /**
   * @return The currently recorded status of the playlist manager,
   *          as last stored in its shared preferences.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Stays UNKNOWN when nothing is stored; a stored name that is not an enum constant makes
    // valueOf throw IllegalArgumentException.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
    if (prefs != null &&  prefs.contains(PREF_STATUS)) {
      String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusString);
    }
    return result;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus loadingStatus = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, because an expansion may be
    // followed by a save.
    return ((loadingStatus == PlaylistStatus.LOADING)
        || (loadingStatus == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus loadingStatus = readStatus(context);
    return ((loadingStatus == PlaylistStatus.SAVING)
        || (loadingStatus == PlaylistStatus.EXPANDING));
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();  // Create a new Intent object
    intent.setAction(ACTION_PLAYLIST_SAVED);  // Set the action
    intent.addCategory(Intent.CATEGORY_DEFAULT);  // Add a category
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();  // Create a new Intent object
    intent.setAction(ACTION_ERROR);  // Set the action
    intent.addCategory(Intent.CATEGORY_DEFAULT);  // Add a category
    // Reads the status field, so setStatus must be called before this to report the right cause.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set here, before any intent is handled, since every broadcast helper relies on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader holds the save job, so it is not marked cancelled; only a pending
    // or running load is cut short.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning()))
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
        expander.cancel();
    super.onDestroy();
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field with a loader that wraps the playlist for writing; onDestroy leaves it
      // alone because the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) return;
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
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day (86400000 ms) when the intent has no max-age extra.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation is checked before the null result, so a cancelled load goes out as an ERROR
      // broadcast with CANCELLED_LOADING, not as NOT_LOADED.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The broadcast carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
      if (playlist == null) {
        Intent resultsIntent = new Intent();  // Create a new Intent object
        resultsIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);  // Set the action
        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);  // Add a category
        resultsIntent.putExtra(EXTRA_STATUS, status.name());
        resultsIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultsIntent);
        return;
      }
      if (playlist != null) {
        Intent resultsIntent = new Intent();  // Create a new Intent object
        resultsIntent.setAction(ACTION_PLAYLIST_LOADED);  // Set the action
        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);  // Add a category
        // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
        // playlist.
        currentPlaylist = playlist;
        resultsIntent.putExtra(EXTRA_FILENAME, filename);
        resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(resultsIntent);
      }
      return;
    }
    if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // A missing resource id extra reads as 0; all four arrays are read from resources by id.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving needs the flag and a filename that is not empty; a null filename passes this test
      // and savePlaylist then reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      // Do the expansion
      Playlist newPlaylist = null;
      // A cancel that came in before this point stops the expansion before any resources are read.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        Resources res = getResources();
        if (res != null) {
          expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.name);
          if (expander != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            // The expander is built only from id and name, so the other metadata is copied over
            // from the current playlist.
            expander.description = playlist.description;
            expander.copyright = playlist.copyright;
            expander.author = playlist.author;
            expander.imageUrl = playlist.imageUrl;
            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Pick up the result
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (newPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService gets the expanded playlist before the broadcast goes out.
      AudioService.onPlaylistExpanded(newPlaylist);
      if (newPlaylist != null) {
        Intent resultsIntent = new Intent();  // Create a new Intent object
        resultsIntent.setAction(ACTION_PLAYLIST_EXPANDED);  // Set the action
        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);  // Add a category
        currentPlaylist = newPlaylist;
        resultsIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(resultsIntent);
      }
      // The save runs on the same worker thread, after the EXPANDED broadcast.
      if (saveAfterExpanding)
        savePlaylist(newPlaylist, filename);
      return;
    }
    if (ACTION_SAVE.equals(action)) {
      // SAVING is recorded before the checks in savePlaylist, which may then replace it with
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
      return;
    }
    if (ACTION_CANCEL.equals(action)) {
      // Actual work is done in onStartCommand
      return;
    }
  }
  
  /**
   * Handle cancelling immediately. The onHandleIntent method of IntentService does
   * not get called while some other Intent is being processed, so the
   * cancellation is done here.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The cancelled flag belongs to this instance and is never reset; stopSelf brings on
    // onDestroy, which cancels again.
    if (intent != null) {
      final String command = intent.getAction();
      if (ACTION_CANCEL.equals(command)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    // The superclass call still queues the intent, so a cancel also reaches onHandleIntent, which
    // does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  // Intent actions
  private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev341420.app415676.Audio47040.PlaylistManager.";

  /**
   * Request actions that onHandleIntent handles.
   */
  private static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

  /**
   * Broadcast actions sent through the local broadcast manager.
   */
  private static final String ACTION_PLAYLIST_LOADED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

  // Intent extras
  private static final String EXTRA_EXTRAS_PREFIX = "com.mivorio.dev341420.app415676.PlaylistManager.extra.";
  
  /**
   * Extras use their own prefix, which differs from the action prefix.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_EXTRAS_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_EXTRAS_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = EXTRA_EXTRAS_PREFIX + "FILENAME";
  private static final String EXTRA_STATUS = EXTRA_EXTRAS_PREFIX + "STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_EXTRAS_PREFIX + "PLAYLIST_ID";

  // Shared Preferences
  private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev341420.app415676.Audio47040.PlaylistManager";
  /**
   * Key under which setStatus stores the status enum name.
   */
  private static final String PREF_STATUS = "STATUS";

}
