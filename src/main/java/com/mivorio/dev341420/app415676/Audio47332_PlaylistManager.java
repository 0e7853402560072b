/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step goes through setStatus, which keeps the
 * status in a volatile field and also writes it to private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any ContextWrapper. The static
 * currentPlaylist ties the actions together: a successful load stores it, expand reads it and
 * replaces it with the expanded result, and save writes whatever it holds. Cancel requests are
 * caught in onStartCommand on the main thread and flagged through volatile fields that the worker
 * checks.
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

public class Audio47332_PlaylistManager extends IntentService {

  // actions
  public static String getActionPrefix() {
    // Prefix for the broadcast actions below; the request actions repeat the same text literally
    // with "action." appended, so the two must be changed together.
    return "com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.";
  }
  private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.action.CANCEL";
  private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.action.SAVE";

  // broadcast actions
  protected static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  protected static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  protected static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  /**
   * Error broadcasts carry the status name in EXTRA_STATUS and, when known, the filename or the
   * playlist id.
   */
  protected static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  // extra params
  protected static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Load age limit in milliseconds; 0 turns the check off, and an intent without this extra gets a
   * one-day default (1000*60*60*24 = 86,400,000).
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";

  // properties
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel request in onStartCommand and never cleared in this class, so it stays
   * true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Replaced on each load or save and kept here so onStartCommand and onDestroy, which run on the
   * main thread, can mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Created for each expand request; the main-thread cancel and destroy paths call cancel() on it.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives a single service instance; it is read and written both from
   * the worker thread and through the static accessors.
   */
  private static Playlist currentPlaylist;

  /**
   * Set in onCreate, before any intent is handled; every broadcast goes through it, so results
   * stay inside the app's process.
   */
  private LocalBroadcastManager broadcaster;

  public Audio47332_PlaylistManager() {
    super(Audio47332_PlaylistManager.class.getSimpleName());
  }

  /**
   * Builds a load request with a max age of 0, so the file is accepted however old its timestamp
   * is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio47332_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader reports
   * cancellation or an error; the status is set for all but cancellation (an error gives
   * ERROR_LOADING).
   */
  private Playlist load(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long startTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Age is measured from just before the load started; for example, a start of 10,000 and
          // a timestamp of 4,000 give 6,000, which is STALE with a maxAge of 5,000, and a
          // timestamp of 12,000 gives -2,000, which is STALE as well.
          long ageMillis = startTime - loader.timestamp;
          // a positive max age rejects playlists that are too old or dated in the future
          if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent broadcasts the result.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must stay before the IOException one; Java rejects a subclass catch placed
        // after its superclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private static String getPrefsKey() {
    return "com.mivorio.dev341420.app415676.Audio47332.PlaylistManager";
  }

  /**
   * Returns UNKNOWN when nothing has been persisted yet; a stored name that matches no
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    String key = getPrefsKey();
    SharedPreferences pref = context.getSharedPreferences(key, Context.MODE_PRIVATE);
    if (pref != null && pref.contains("STATUS")) {
      status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Lets callers seed the shared playlist, so expand and save can work without a prior load
   * request.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
   * broadcast, the same ending an IOException from the loader reaches.
   */
  private void save(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          // Returning here keeps the success path from falling into the error status below.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Each change is written to preferences at once, so status readers elsewhere see the same
   * sequence the worker goes through.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void persistStatus(String key, PlaylistStatus status) {
    String prefsKey = getPrefsKey();
    SharedPreferences pref = getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor e = pref.edit();
      if (e != null) {
        e.putString(key, status.name());
        // commit writes synchronously, on the worker thread during request handling.
        e.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone, so a save in progress is not cut short; any other
    // pending or running loader is marked cancelled, and an active expander is always cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Called on the worker thread for one queued intent at a time; the cancel action has no branch
   * here and passes through without effect.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        // LOADING is persisted before the filename is checked, so isLoading reports true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        Playlist loadedPlaylist = null;
        if (filename != null && !"".equals(filename)) {
          loadedPlaylist = load(filename, maxAge);
          // A set cancel flag, a cancelled loader, or an expander still marked cancelled from an
          // earlier expand each end the request as CANCELLED_LOADING, even when a playlist was
          // loaded.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (loadedPlaylist != null) {
              if (loadedPlaylist != null) {
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only when the load succeeded and was not
                // cancelled.
                currentPlaylist = loadedPlaylist;
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcaster.sendBroadcast(intentBroadcast);
              }
              return;
            } else {
              // The status carries what load set, such as STALE, NOT_FOUND or ERROR_LOADING, so
              // receivers can tell why nothing was loaded.
              Intent intentBroadcast = new Intent();
              intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              intentBroadcast.putExtra(EXTRA_STATUS, status.name());
              intentBroadcast.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(intentBroadcast);
              return;
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
        }

        // Reached only when the filename extra is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on the shared playlist, so a load or setCurrentPlaylist must have run first;
        // otherwise the request ends as ERROR_EXPANDING with no id.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          // All four resource ids are needed: a missing extra gives 0, which names no resource,
          // and getStringArray then throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes the empty-string check, so with the flag set save runs
          // and ends in ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources r = getResources();
            if (r != null) {
              expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.name);
              if (expander != null) {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                // The metadata is copied onto the expander so the built playlist keeps the
                // source's description, image, author and link.
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.author = playlist.author;
                expander.link = playlist.link;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expand returns, so a cancel that arrived during expansion drops the
          // result instead of publishing it.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent intentBroadcast = new Intent();
              intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the shared playlist here means a later save action writes the expanded
              // version.
              currentPlaylist = expandedPlaylist;
              intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(intentBroadcast);
            }
            if (saveAfterExpanding) {
              // The save runs in the same worker call, taking the status from EXPANDED to SAVING
              // and then to SAVED or ERROR_SAVING.
              save(expandedPlaylist, filename);
            }
            return;
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // save sets SAVING again itself; a null current playlist or filename ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is whatever the caller set just before, and that is how receivers learn which
    // kind of error occurred.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
   * expander while the worker is still busy with them; the cancel intent is still passed to super
   * afterwards.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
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

    return super.onStartCommand(intent, flags, startId);
  }

  static boolean isExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading too.
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as saving too; an expand request can end with a save when
    // SAVE_AFTER_EXPANDING is set.
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }

}
