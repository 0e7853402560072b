/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves a status through
 * setStatus, which keeps it in a volatile field and writes it to private SharedPreferences, so
 * other components can poll it with the static readStatus helpers. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which later expand and save requests take as their input.
 * They therefore need a playlist set by an earlier load, an expand or setCurrentPlaylist. Cancel
 * requests are intercepted in onStartCommand on the main thread; they flag the running loader or
 * expander and stop the service.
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

public class Audio51673_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev341420.app415676.Audio51673.PlaylistManager.";
    /**
     * Request and broadcast actions start with ACTION_PREFIX, but extra keys use this prefix,
     * which lacks the Audio51673 segment, so extra names cannot be built from getActionPrefix.
     */
    private static final String PREFIX = "com.mivorio.dev341420.app415676.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    private static final String PREFS_NAME = "com.mivorio.dev341420.app415676.Audio51673.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Holds the value last written by setStatus; broadcastError and the not-loaded broadcast read
     * it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel request and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile; a save replaces it with a loader wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a single service instance while the process lives; expand and save
     * read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the persisted status, not an instance field, so callers need no running service; a
     * missing key or null preferences give UNKNOWN, and a stored string naming no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains(KEY_STATUS)) {
            String name = sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read preferences on each call, so they reflect the last commit made by
     * setStatus even after the service has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio51673_PlaylistManager() {
        super("Audio51673_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy(){
    	// A loader that is saving is left running because SAVING is excluded; a loading one is
    	// marked cancelled by setting its state directly.
    	if((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
    	}
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still running on the worker thread; the intent still goes to super
        // and later reaches the empty ACTION_CANCEL branch.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
            	playlistExpander.cancel();
            }
            // IntentService quits its worker looper in onDestroy, so intents still queued behind
            // the current one are not handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; only intents without this
     * extra get the default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio51673_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audio51673_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Loads a playlist from a file; a file older than maxAgeInMillis (when positive) is reported as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlistTemplate = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before the load so age counts from the request start; e.g. a timestamp
                // 90,000,000 ms earlier with maxAge 86,400,000 exceeds the limit and gives STALE,
                // and a timestamp in the future gives a negative age and also STALE.
                long loadingForMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load sets no status here, leaving LOADING until onHandleIntent
                // records CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = loadingForMilliSecs - playlistLoader.timestamp;
                    if ((maxAgeInMillis > 0l) && ((age < 0l) || (age > maxAgeInMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
    	                // Only this branch returns a playlist; stale, failed, missing and
    	                // cancelled loads return null.
    	                playlistTemplate = playlistLoader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlistTemplate);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistTemplate;
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            
            // Set before the filename is checked so pollers see LOADING for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours; it applies only when the extra is absent.
            final long maxAgeInMillis = intent.getLongExtra(Audio51673_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                86400000L);
            final Playlist playlistTemplate;
            if((filename != null) && (!"".equals(filename))) {
    	        playlistTemplate = loadPlaylist(filename, maxAgeInMillis);
            } else {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
	            return;
            }
            // Checked after the load returns, since a cancel arriving mid-load only flags the
            // loader and this field.
            if(cancelled) {
		        setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
	            return;
            }
            // Also catches cancellation set by onDestroy, which does not touch the cancelled
            // field; a cancelled expander left from an earlier expand request also ends the load
            // here.
            if(((playlistLoader != null) && playlistLoader.isCancelled()) || 
                ((playlistExpander != null) && playlistExpander.isCancelled())) {
		        setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
	            return;
            }
            if(playlistTemplate != null) {
            	if(playlistTemplate != null) {
		        // Broadcast playlist loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before sending so receivers calling getCurrentPlaylist get the new
				// playlist.
				currentPlaylist = playlistTemplate;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistTemplate.id);
		        localBroadcastManager.sendBroadcast(broadcastIntent);
		        }
            } else {
		        // Broadcast playlist not loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers tell stale, missing and failed files apart by this status name.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever a load or setCurrentPlaylist left here; without it the
            // request ends with ERROR_EXPANDING and no playlist id.
            final Playlist playlistTemplate = currentPlaylist;
            String playlistTemplateId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean saveAfterExpanding = false;
            if(playlistTemplate != null) {
		        playlistTemplateId = playlistTemplate.id;
	            // The four ids must name string-array resources; a missing extra leaves 0, which
	            // is not a valid resource id, and getStringArray throws
	            // Resources.NotFoundException for it.
	            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename passes this test; savePlaylist later rejects it with
	            // ERROR_SAVING.
	            if(!"".equals(filename)) {
		            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            }
            } else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistTemplateId);
	            return;
            }
            final Playlist expandedPlaylist;
            if(cancelled) {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistTemplateId);
            	expandedPlaylist = null;
            	return;
            } else if (playlistTemplate != null) {
				final Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(this,
							playlistTemplate.id, playlistTemplate.name);
					if (playlistExpander != null) {
						final String files[] = resources
								.getStringArray(filesResId);
						final String titles[] = resources
								.getStringArray(titlesResId);
						final String descriptions[] = resources
								.getStringArray(descriptionsResId);
						final String trackTypes[] = resources
								.getStringArray(trackTypesResId);
						// The expander gets only id and name in its constructor, so these template
						// fields are copied over before expanding.
						playlistExpander.author = playlistTemplate.author;
						playlistExpander.imageUrl = playlistTemplate.imageUrl;
						playlistExpander.category = playlistTemplate.category;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
								trackTypes).build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
	        } else {
				expandedPlaylist = null;
	        }
            // A cancel that lands during expand is detected here and takes precedence over any
            // result build returned.
            if((playlistExpander != null) && playlistExpander.isCancelled()) {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistTemplateId);
	            return;
            }
            if(expandedPlaylist != null) {
		        setStatus(PlaylistStatus.EXPANDED);
	            AudioService.onPlaylistExpanded(expandedPlaylist);
            	if(expandedPlaylist != null) {
    		        // Broadcast playlist expanded
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The expanded playlist replaces the template, so a following SAVE or EXPAND
    				// uses it.
    				currentPlaylist = expandedPlaylist;
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    		        localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                // ERROR_SAVING, and sends its own broadcast.
                if(saveAfterExpanding) {
                	savePlaylist(expandedPlaylist, filename);
                }
            } else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistTemplateId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself; setting it here also covers the
            // rejected-input path, where ERROR_SAVING then replaces it.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean broadcastError = (playlist == null)
            || (filename == null) || ("".equals(filename));
        if(!broadcastError) {
            setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field; with status SAVING, onDestroy then leaves this
			// loader alone, though a cancel request still marks it cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) {
			    return;
			}
		    try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
                return;
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status, so callers must call setStatus first; a null filename or id is
     * left out of the extras.
     */
    private void broadcastError(final String filename, final String playlistTemplateId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistTemplateId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistTemplateId);
		}
        localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * The field is updated first so in-process readers see it at once; the preference write is for
     * readStatus in other components.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
        final SharedPreferences sharedPref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPref != null) {
	        final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
	        if(sharedPrefEditor != null) {
	            sharedPrefEditor.putString(key, newStatus.name());
	            // commit writes synchronously on the worker thread, so the new status is stored
	            // before the request's next step runs; its boolean result is ignored.
	            sharedPrefEditor.commit();
	        }
        }
    }

}
