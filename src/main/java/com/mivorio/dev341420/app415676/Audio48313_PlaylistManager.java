/*
 * Runs playlist work on a background worker thread, one request at a time: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it back to a file.
 * Each step records a status value both in memory and in shared preferences, and reports its
 * outcome through local broadcasts. A loaded or expanded playlist becomes the static current
 * playlist, which later expand and save requests read. A cancel request is caught in
 * onStartCommand on the main thread, so it can flag the loader or expander that onHandleIntent is
 * still running. Static helpers let other components read the persisted status.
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

public class Audio48313_PlaylistManager extends IntentService
{
	/**
	 * Without its trailing dot, this prefix also names the shared preferences file that holds the
	 * status.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev341420.app415676.Audio48313.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These two keys are only put on outgoing broadcasts and are never read from incoming intents.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives the service instance between requests; expand and save
	 * requests read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand cancels these on the main thread while the worker thread is
	 * using them.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and checked by the load and expand handlers.
	 */
	private volatile boolean cancelled;

	public Audio48313_PlaylistManager()
	{
		// The name passed to super names the worker thread.
		super(Audio48313_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio48313_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a file of any age; the one-day default in onHandleIntent applies
        // only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Returns null if loading is cancelled or fails, the file is missing, or the file is too old.
	 * On cancel the status stays at what the caller set; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Kept in the field so that a cancel intent or onDestroy can mark this loader cancelled
		// while it runs.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null)
		{
			try
			{
				// Captured before loading, so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis(); 
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
				{
					// A non-positive max age accepts a playlist of any age
					long age = now - fileLoader.timestamp;
					// With a max age of 86400000 and a timestamp two hours old, the age is
					// 7200000, so the playlist is accepted; a timestamp in the future gives a
					// negative age and counts as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller sets it as current and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// A stale file yields null, so the caller sends PLAYLIST_NOT_LOADED
						// carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException iex)
			{
				iex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in saveStatus, or the status written by the worker
		// would never be read here.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio48313_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean savedOkay = false;
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileLoader while status is SAVING means onDestroy leaves this write alone.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null)
			{
				try
				{
					fileLoader.save(this, filename);
					savedOkay = true;
				}
				catch (IOException iex)
				{
					iex.printStackTrace();
				}				
			}
		}

		if (savedOkay)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Persisting each change lets readStatus in other components see the current step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				prefEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
	    intent.setAction(ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status comes from the field, so callers set the failure status before calling this,
	    // and receivers read the cause from it.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null)
	    {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Each of these checks reads preferences afresh, so it reflects the last setStatus even
		// from another component.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Make sure loader has ended
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
		{
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Make sure expanding has ended
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the extras are read, so isLoadingOrExpanding is true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel takes precedence even if a playlist was loaded, and that playlist
					// is then dropped; an expander left from an earlier request also counts.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is made current before the broadcast, so receivers
							// calling getCurrentPlaylist see it.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						    broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the static current playlist, so a load must have succeeded
				// first; otherwise ERROR_EXPANDING is sent with no ids.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// An empty filename turns saving off; a null filename leaves the flag as
					// given, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(intent.getStringExtra(EXTRA_FILENAME)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					Playlist playlist2 = null;
					// The flag is sampled only once; a cancel that arrives later is detected
					// through expander.isCancelled.
					final boolean cancelledBeforeStart = cancelled;
					if (cancelledBeforeStart)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it mid-expansion.
							expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId); 
								// The expanded playlist takes its key and metadata from the source
								// playlist.
								expander.key = playlist.name;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								playlist2 = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A null expander counts as not cancelled; playlist2 is then null, so the
					// result is ERROR_EXPANDING.
					if (!cancelledBeforeStart && (expander == null || !expander.isCancelled()))
					{
						// Expanding was not cancelled
						if (playlist2 != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the new playlist before it replaces the
							// current one and before the broadcast.
							AudioService.onPlaylistExpanded(playlist2);

							if (playlist2 != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
								setCurrentPlaylist(playlist2);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							// The save runs after the EXPANDED broadcast, so the status moves on
							// through SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist2, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else if (!cancelledBeforeStart)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the flags reach the
			// work that is already running.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileLoader != null)
				{
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		// super still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
