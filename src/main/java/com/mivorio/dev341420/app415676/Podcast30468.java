/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * local services: an audio player service and an audio cache service. onStart binds both services
 * and registers four local broadcast receivers, and onStop saves state, cancels the cache sync
 * task, unbinds and unregisters them, so the service fields are meant to be used between those two
 * calls. When a service connects, the activity hands it the playlist, starts a CacheSyncTask that
 * reconciles cache entries with files on disk and with the player's current track, and may start
 * playback requested by the launch intent. The playlist is built straight from resource arrays or,
 * when expandable, comes from a playlist manager service that loads or expands it and reports back
 * by broadcast. Context menu entries carry the action in the group id and the row in the item id,
 * and lead to play, download, delete, share, track info lookups or ringtone setting behind runtime
 * permission prompts.
 */
package com.mivorio.dev341420.app415676;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev341420.app415676.Playlist.RepeatMode;
import com.mivorio.dev341420.app415676.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the adapter callback interfaces so the PlaylistAdapter2 built in refreshList, which
 * receives this activity as its listener arguments, can call back here for row clicks, row context
 * menus, delayed ad loads and the toolbar swatch colour.
 */
public class Podcast30468 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {
    /**
     * Static, so every instance of this activity shares it; onCreateItemContextMenu offers the
     * download entries only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most playback paths
     * check it for null before use, because binding is asynchronous.
     */
    private AudioService audioService;
    private Podcast30468.AudioServiceReceiver audioServiceReceiver;
    /**
     * audioServiceBound is set by the cache service connection, not the player connection: true
     * once the cache service has connected and false after disconnect or onStop.
     * cacheServiceStarted marks that onStart has already started and bound the cache service, so
     * the pair stops a second bind before the first one connects.
     */
    private boolean audioServiceBound, cacheServiceStarted;
    /**
     * Set when the cache service connects and cleared in onStop after the cache save is requested;
     * CacheSyncTask copies it once because of that.
     */
    private AudioCacheService audioCacheService;
    private Podcast30468.AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView;
    /**
     * Cleared again in onPause, so it stays true only between a retained configuration change and
     * the next pause.
     */
    private boolean configRetained;  // True if configuration has been retained.
    /**
     * At most one sync task is kept here: every place that starts a new one cancels the previous
     * one first, and onStop cancels and drops it.
     */
    private Podcast30468.CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; it may be replaced by the service's instance in
     * onServiceConnected or by one delivered by the playlist manager broadcasts.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheItemSource;
    /**
     * serviceBindRequested is set just before bindService so onStart does not bind again while the
     * connection is pending; onStop unbinds when either flag is true and clears both.
     */
    private boolean serviceBound = false, serviceBindRequested = false;
    // Flags for enabling/disabling menu items
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false,
            shareEnabled = true, shareMenuVisible = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached for the
     * "material" theme.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    /**
     * Consumed once: onServiceConnected or refreshList clears it after the first chance to start
     * playback, whichever runs with both a playlist and a service.
     */
    private boolean startPlaybackOnLaunch;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means no request. It is read
     * only on a fresh start, so recreation does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and applied by a
     * posted scrollTo in onPrepareDialog; 0 opens it at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. Empty or null ones hide their whole section, and all
     * of them are saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Saved as a parcelable so that after recreation onCreate can treat the dialog as still being
     * restored and the lookup can start again.
     */
    AudioItem pendingTrackInfo;  // AudioItem for which we are getting track info
    private View infoDialogView;
    /**
     * playlistExpandable says the playlist comes from the playlist manager; refreshInProgress asks
     * for the refresh spinner once the menu item exists; needRefreshAction decides whether the
     * refresh item stays in the options menu.
     */
    private boolean playlistExpandable, refreshInProgress, needRefreshAction;
    /**
     * Held only while the menu includes the refresh item, so showRefreshProgress and
     * hideRefreshProgress can expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Shown in the track title view by setStatusText and restored from the saved state in
     * onCreate.
     */
    private String statusText;  // Error text or ""
    /**
     * Flipped after each blink tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private int pendingSeekTo = -536870913, lastSeekTo = -536870913;
    /**
     * -1 until AppInfo provides the app name in onCreate.
     */
    int appNameId = -1;
    /**
     * Keeps the last swatch colour that was not -1 from onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    // Runtime permission handling
    private int pendingPermissionGroup = -1;  // ActivityCompat.requestPermissions request code
    private int pendingPermissionItem = -1;  // For onContextItemSelected
    /**
     * The running lookup for the track info dialog; cancelling the progress dialog or onDestroy
     * cancels it and clears this field.
     */
    TrackInfoLoader trackInfoTask;  // Load live/asset info asynchronously
    /**
     * Written from more than one thread, hence volatile. isHtmlChanged compares a live stream URI
     * against it, and it is kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen; the dialog's OK button and cancel
     * clear it, and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * Reloaded from the podcast preferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * Receives the player service binder and reconciles the activity's playlist with the one the
     * service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Save a reference to the service in a global field
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The binder is cast to ServiceBinder, so only binders from the app's own services
            // work with this connection.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // The playlist handoff and autoplay need both objects; without them only the menu is
            // refreshed at the end.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: an empty or missing service playlist takes ours; a service playing
                // the same list gives us its instance; a service on a different list is left alone
                // so its playback is not disturbed.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayFromCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service playlist as ours
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setPlayFromCache(true);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A sync may already be running from the cache connection; it is cancelled so two
                // tasks do not write cache entries at once.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An AutoPlayTrack from the launch intent takes precedence over
                // startPlaybackOnLaunch. Both are cleared so that a later reconnection does not
                // restart playback.
                // As in refreshList, a request plays only if the service is stopped or is paused
                // on another playlist.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;  // Auto play only the first time
                    startPlaybackOnLaunch = false; // Ditto
                } else if (startPlaybackOnLaunch) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    startPlaybackOnLaunch = false;  // Autoplay only the first time
                }
            }
            // The goto_current_track item depends on audioService, so the menu is rebuilt now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder, loads the cache files and connects the service to the
     * list adapter.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to a local service, cast the IBinder and get a service instance
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            // This flag tracks the cache service; onStart checks it to decide between binding
            // again and just reloading the files.
            audioServiceBound = true;
            // Have the cache service read the cache file and any delta file
            audioCacheService.selectFile("audio_cache.dat");
            // Merges the per-activity file into the selected audio_cache.dat; a later LOADED
            // broadcast for either name restarts the sync task.
            audioCacheService.loadAndMerge("Podcast30468_cache.dat");
            // When the player already plays this playlist, it is told it may play from the cache
            // now that the cache is available.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setPlayFromCache(true);
                }
            }
            // The adapter reads download and playback state per row from the cache, so it gets the
            // service as soon as it is bound.
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // Restarted so the sync runs with the cache service now present; a task started before
            // would have returned early without it.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter is cut off from the cache so rows no longer query a service that has
            // gone away.
            audioServiceBound = false;
            cacheItemSource = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheRequest)null);
            }
        }
    };

    // Blink the current time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up, so blinking starts only once
            // the progress updater or a position broadcast has found it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Update the progress bar.
    // Runs every 1 second.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Returning here without reposting ends the update loop until the runnable is posted
            // again.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is available; the bar still receives -1 and the time
                // reads 0:00 instead of a formatted negative time.
                if (position != -1) {
                    // Update the seek bar to the current position in the track.
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        // Looked up lazily because onStop does not keep the view reference; the
                        // lookup runs again after the activity is recreated.
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // If still playing, post this runnable again after 1 second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };  // progressUpdater

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Nested classes
    ////////////////////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Walks the playlist and brings each known cache entry in line with the files on disk and,
         * when a player service exists, with the track it is playing. Returns true when any entry
         * changed, which makes onPostExecute refresh the list. Example: an entry flagged
         * downloaded whose file was removed gets its flag cleared, and the method returns true.
         */
        @Override
        protected Boolean doInBackground(Void... dontCare) {
            // Read once, because onStop may clear the field while this runs.
            final AudioCacheService audioCacheService = Podcast30468.this.audioCacheService;
            final Playlist playlist = Podcast30468.this.playlist;
            boolean cacheChanged = false;
            // With no playlist or no cache service there is nothing to compare, so the task
            // reports no change.
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                return cacheChanged;
            }
            // When external storage is unavailable this is false, so every entry flagged as
            // downloaded is treated as missing and loses its flag.
            final boolean checkForExistingFile = StorageUtils.isExternalStorageAvailable();
            // Queued downloads are resumed only when StorageUtils allows downloading.
            boolean resumeQueuedDownload = StorageUtils.isDownloadAllowed();
            if (audioService != null) {
                // When the service plays another playlist, AudioItem.empty() is compared against
                // instead of the service's current item.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int size = playlist.size();
                for (int i = 0; i < size; i++) {
                    // Checked once per item so that cancel(true) from onStop or from a
                    // reconnection stops the walk quickly.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean sameTrack = item.isSameAs(currentItem);
                    // Only URIs that already have a cache entry are reconciled; items the cache
                    // has never seen are skipped here.
                    if (audioCacheService.hasEntry(uri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        // Flag set but file gone, or storage unreadable: the flag is cleared so
                        // the row no longer offers the file as cached.
                        if (cacheItem.downloaded) {
                            if (!(checkForExistingFile && cachedFileExists(audioCacheService, uri))) {
                                audioCacheService.setEntryFlag(uri, false);
                                cacheChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (checkForExistingFile && cachedFileExists(audioCacheService, uri)) {
                                // Keep the flag set to reuse this item
                                audioCacheService.setEntryFlag(uri, true);
                            } else {
                                audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }
                        // Read from the CacheItem fetched above, before the setEntry calls in this
                        // iteration.
                        CacheItem.CacheState state = cacheItem.state;
                        // Resumes a download left QUEUED, but only for downloadable items that are
                        // not live streams.
                        if (resumeQueuedDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                audioCacheService.downloadFile(item.uri, false);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                (!playingThisPlaylist || !sameTrack)) {
                            audioCacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
                            cacheChanged = true;
                        }
                    }
                    // The service's current item is set to STREAMING or PLAYING while playing and
                    // to PAUSED while paused; when the service is stopped the entry keeps its
                    // state.
                    if (playingThisPlaylist && sameTrack) {
                        if (audioService.isPlaying()) {
                            CacheItem.CacheState state = audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                            audioCacheService.setEntryState(uri, state);
                            cacheChanged = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setEntryState(uri, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
            } else {
                int size = playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (audioCacheService.hasEntry(uri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            if (!(checkForExistingFile && cachedFileExists(audioCacheService, uri))) {
                                audioCacheService.setEntryFlag(uri, false);
                                cacheChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (checkForExistingFile && cachedFileExists(audioCacheService, uri)) {
                                // Keep the flag set to reuse this item
                                audioCacheService.setEntryFlag(uri, true);
                            } else {
                                audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }
            // True makes onPostExecute redraw every row.
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Boolean needRefresh) {
            if (isCancelled()) {
                return;
            }
            if (needRefresh && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles cache service broadcasts for the lifetime between onStart and onStop; registered
     * through LocalBroadcastManager.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change can affect any row, so the whole list is rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // The deletion toast appears only when the deleted URI belongs to this
                        // playlist; indexOfUri gives -1 otherwise.
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast30468.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
                // Only the two cache files this activity loads restart the sync; other files
                // loaded by the shared service are ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast30468_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    // The previous sync is cancelled first because it may have read entries from
                    // before the file load.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                // Empty or missing messages are not shown.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast30468.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the player service while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Applies to every action: when the service has no playlist object or plays another
            // one, nothing is updated.
            if (!isPlayingThisPlaylist()) {
                // Ignore actions for different playlists
                return;
            } else if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                // Any state change rebinds the rows so the playing, paused or stopped marks follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which moves the bar to the start.
                    int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                // Errors show in the track title view through setStatusText, which also keeps the
                // text for the saved state.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from the playlist manager service that loads, expands and saves the
     * expandable playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service is treated as holding
                // our playlist when it has none or has the same one.
                boolean serviceHasPlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
                        serviceHasPlaylist = true;
                    }
                }
                // The loaded playlist gets the repeat and shuffle modes from the getters, not
                // whatever was stored with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast30468_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries over the service's current track before the new
                    // playlist replaces ours in the list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is saved back right away; the EXPANDED branch
                    // skips this because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expanding the resource
                // lists instead.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
                        serviceHasPlaylist = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast30468_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion has finished, so the refresh spinner stops even when no playlist came
                // back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion stops the spinner; other statuses leave the UI
                        // as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Overriding functions
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported with analytics.
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30468_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" theme name.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the RecyclerView, time and title views, and the ad
        // container looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored instead of failing on getId.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Hands our playlist to the service before the play intent, so the index extra
                    // refers to this list. The play action is delivered through startService.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to track 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the list cursor moves and nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Advanced with the MANUAL reason, as a user action rather than the end of
                        // a track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                ShuffleMode shuffleMode = getShuffleMode();
                ShuffleMode newMode;
                String message;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    newMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode or from OFF when there is no playlist. Example: ALL_TRACKS
                // becomes OFF and the repeat_is_off message is shown.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so the content view set by the base class exists before findViewById below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30468_activity_title);

        // Initialize general UI widgets
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count changes do not resize the RecyclerView, so layout can skip measuring it
        // again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the app name has not been fetched yet.
        if (appNameId == -1) {
            // Looked up once per instance; later share text reads the id from this field.
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore saved state if any
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Activity is being re-created, restore saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Pushed to the title view again so the error survives recreation.
                setStatusText(statusText);
            }
            // The spinner request is saved under StartProgressWhenActionReady and replayed once
            // the menu is created.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get parameters passed when the activity is launched
        boolean launchedFromNotification = false;
        Intent initialIntent = getIntent();
        if (initialIntent != null) {
            // Read only on a fresh start; after recreation the request was already handled, so -1
            // is used.
            autoPlayTrack = savedInstanceState == null ?
                    initialIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = initialIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch starts playback unless it came from the notification, which means
        // playback is already under way.
        startPlaybackOnLaunch = savedInstanceState == null && !launchedFromNotification;

        // When the manager is idle this activity starts the work itself; when it is busy, its
        // broadcast will deliver the playlist.
        if (!Podcast30468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast30468_track_types, R.array.Podcast30468_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 while a track info dialog is shown or restored and 86400000
                // otherwise, which is 24 × 60 × 60 × 1000 ms, a day.
                long maxAge = 0;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Podcast30468/podcast_playlist_30";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Podcast30468_track_files, R.array.Podcast30468_track_titles,
                        R.array.Podcast30468_track_descriptions, R.array.Podcast30468_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.detailClassName = "com.mivorio.dev341420.app415676.Podcast30468_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30468_track_types, R.array.Podcast30468_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion means the spinner should show, which is deferred until the menu
            // exists if needed.
            if (Podcast30468_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume slider to the most appropriate volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the bottom banner.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept in lastRotation; the display can be null, in which case it stays -1.
            lastRotation = display.getRotation();
        }
    }  // onCreate

    /**
     * Dialog ids for showDialog: 2 shows the collected track info, 3 shows progress while it is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the pending item,
                // then removes the dialog so the next showDialog builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }  // onCancel
                });
                return dialog;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(infoDialogView).
                    setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear the flag, so the dialog is not restored
                                // after recreation once dismissed.
                                showingTrackInfo = false;
                            }
                        }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface d) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                return dialog;
            }  // DIALOG_TRACK_INFO

            default:
                return super.onCreateDialog(id);
        }  // switch
    }  // onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skips filling when the dialog is not meant to be shown or was built without a
                // view.
                if (!showingTrackInfo || infoDialogView == null) {
                    return;
                }
                TextView textView = (TextView)infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist
                View heading = infoDialogView.findViewById(R.id.artist_heading);
                // Each section below (artist, album, year, shoutcast, description) shows heading,
                // separator and text only when its text is non-empty, and hides all three with
                // GONE otherwise so no empty section takes space.
                View separator = infoDialogView.findViewById(R.id.artist_line);
                TextView details = (TextView)infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (details != null) {
                        details.setText(trackInfoArtist);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = infoDialogView.findViewById(R.id.album_heading);
                separator = infoDialogView.findViewById(R.id.album_line);
                details = (TextView)infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (details != null) {
                        details.setText(trackInfoAlbum);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = infoDialogView.findViewById(R.id.year_heading);
                separator = infoDialogView.findViewById(R.id.year_line);
                details = (TextView)infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (details != null) {
                        details.setText(trackInfoYear);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                // Shoutcast data
                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                separator = infoDialogView.findViewById(R.id.shoutcast_line);
                details = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (details != null) {
                        details.setText(trackInfoShoutcast);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = infoDialogView.findViewById(R.id.description_heading);
                separator = infoDialogView.findViewById(R.id.description_line);
                details = (TextView)infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (details != null) {
                        details.setText(trackInfoDescription);
                        details.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // text; scrolling earlier would have no content height to scroll
                            // within.
                            scrollView.post(new Runnable () {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }
                return;

            case DIALOG_GET_TRACK_INFO:
                // The lookup target was set by the context menu or restored from the saved state
                // before showDialog.
                AudioItem audioItem = pendingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream is fetched only when its URI differs from lastBadHtml;
                        // otherwise the dialog shows with an empty result at once.
                        if (isHtmlChanged(audioItem.uri)) {
                            pendingTrackInfo = audioItem;
                            final AudioItem finalItem = audioItem;
                            Downloader.DownloadListener2 listener = new Podcast30468DownloadListener(this, finalItem);
                            Downloader liveTask = new Downloader(listener);
                            trackInfoTask = liveTask;
                            // The Downloader fetches the stream URI and reports to the listener,
                            // which holds the activity and the item.
                            liveTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        // When we receive the track info, we will replace the pending item
                        pendingTrackInfo = audioItem;
                        final AudioItem finalItem = audioItem;
                        TrackInfoLoader.Listener listener =
                            new TrackInfoLoader.Listener() {
                                public void onResult(TrackResult track) {
                                    showTrackInfo(finalItem, track);
                                }
                            };
                        if (audioItem.isAsset()) {
                            AssetFileDescriptor afd = null;
                            AssetInfoTask assetTask = new AssetInfoTask(new Podcast30468TrackInfoListener(this, finalItem));
                            trackInfoTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist.folder;
                                // Assets live under the playlist folder when it is set. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                afd = getAssets().openFd(fileName);
                                assetTask.execute(afd);
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the lookup is abandoned and a
                                // task showing the item without tag data is posted, so the user
                                // still gets a dialog.
                                ioe.printStackTrace();
                                // We couldn't get info. Return a dummy so our UI is displayed.
                                trackInfoTask = null;
                                pendingTrackInfo = null;
                                Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new Podcast30468ShowInfoTask(this, finalItem));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read through
                            // StreamTrackInfoTask, whose listener calls showTrackInfo with the
                            // result.
                            StreamTrackInfoTask paTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = paTask;
                            paTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With nothing to look up the progress dialog is removed, posted so that it
                    // runs after the current showDialog call has finished.
                    Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
        }
    }  // onPrepareDialog

    /**
     * Created with the activity, so it posts to the thread that constructs the activity.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads a display rotation.
     */
    private int lastRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            // Written only when a lookup is pending; onCreate reads null otherwise.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view only while it is shown; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved under the key onCreate reads back into refreshInProgress.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's stored status decides: an EXPANDED status leads
        // to a new expansion, a SAVED one to a load whose copy may be up to a day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast30468_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The preference can change while the activity is in the background, so it is read again
        // on each start.
        streamingMode = PodcastPreferences.getDefaultPlayMode(this);
        // Connect to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service for the binding if it is not running.
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Start and connect to the cache service
        if (!audioServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            // The cache service is both started and bound, so it keeps running after the activity
            // unbinds in onStop.
            Intent cacheIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection,
                            BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast30468_cache.dat");
        }

        // Register a receiver to listen for cache-related intents
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast30468.AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Register a receiver to listen for playback-related intents
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast30468.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register a receiver to listen for ringtone-related intents
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast30468.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register a receiver to listen for playlist-related intents
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast30468.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop only when the manager is not already saving or expanding
        // it.
        if (playlistExpandable && !Podcast30468_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the services are released, since the task reads both service fields.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even if only the bind request is pending, matching the single bindService call
        // made for it.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter drops its cache reference before the service is unbound.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheRequest)null);
        }
        // Must run while audioCacheService is still set; the field is cleared a few steps later.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceBound || cacheServiceStarted) {
            unbindService(audioCacheServiceConnection);
            audioServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Avoid keeping references to UI components after they are no longer on screen
        trackTitleView = null;
        // Cleared so the stopped activity holds no views; seekBar being null also stops the
        // progress updater's work.
        seekBar = null;
        // Collapses the refresh action view and drops any pending spinner request.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its result does not try to show a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are written each time the activity leaves the
        // foreground.
        saveListState();
        configRetained = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Opens the episode screen at the service's current track only when the service plays
            // this playlist and an index is set; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                boolean foundCurrentTrack = false;
                if (playlist != null && audioService != null) {
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (sameAsService && currentIndex != -1) {
                        Intent playlistIntent = new Intent(this, Podcast30468_Episode.class);
                        playlistIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playlistIntent.putExtra("TRACK_INDEX", currentIndex);
                        // The episode activity picks the playlist up from the manager's loaded
                        // slot.
                        Podcast30468_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(playlistIntent);
                        foundCurrentTrack = true;
                    }
                }
                if (!foundCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                result = true;
                break;

            case R.id.share:
                Intent shareIntent = null;
                String shareText = "";
                // A prepared service gives the text: the listening_to string with the now playing
                // title, unless it is empty or equals no_track, then a space and the current
                // item's URI.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    // Also try to add the URI, if present
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // Falls back to the app name when nothing else produced text.
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved before expansion replaces the list, so
                // restoreScrollPosition can return to it.
                saveListState();
                expandPlaylist();
                result = true;
                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }

            // Menu choices set the mode without a toast, since announceText is null.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            default:
                break;
        }
        // Items not handled here go to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When shown, the share item is pinned to the action bar with the share icon; otherwise it
        // is removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            // Visible only when the service plays this playlist and it has a current index, the
            // same test goto_current_track applies.
            gotoCurrentTrack.setVisible(playlist != null &&
                                        audioService != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        switch (requestCode) {
            // 50 is the request code used when opening the write settings screen in
            // requestWriteSettingsPermission.
            case 50:
                if (canWriteSettings()) {
                    // Complete a pending set action from a context menu
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        requestStoragePermissionAndSet(pendingPermissionGroup,
                                pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        // The permission request codes are the context menu group ids 1 to 3, so each maps back to
        // a ringtone type.
        switch (requestCode) {
            case RINGTONE_ACTION_MENU:
                // An empty results array means the request was interrupted, and nothing is set.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_ACTION_MENU:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_ACTION_MENU:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
        // The pending action is cleared whatever the outcome, so a later result cannot reuse it.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no colour was found, so the previous swatch is kept.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the bottom banner again into the same container as in onCreate.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Non-overriding functions
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int position,
                                              String title, int requestCode) {
        // requestCode should differ between calls: PendingIntents whose intents compare equal and
        // share a request code resolve to the same token, so its extras could be reused.
        Intent playIntent = buildPlayIntent(context, playlist, position, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
        return pendingIntent;
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int position,
                                          String title) {
        // The intent targets the player service with the PLAY action and player type 2, like the
        // activity's own play requests.
        Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
        }
        // The manager prefix and an optional title are added for the service.
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30468_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
        }
        // Embeds a service PendingIntent for the manager's load intent on
        // Podcast30468_playlist.json, using a new id from IdGenerator.next().
        Intent loadIntent = Podcast30468_PlaylistManager.createLoadIntent(context, "Podcast30468_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text for one item. With a title, present artist, album and date are added in
     * parentheses, then a space and the URI. Example: title "Ep 1", artist "A", no album, a date
     * gives "Ep 1 (A, <short date>) uri". Without a title only the URI is used, and with neither
     * the result is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String date = audioItem.date;
                String album = audioItem.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only if at least one of artist, album or date is
                // present.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            // The date text is parsed by DateParser and shown as an abbreviated
                            // date.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                result = title + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; empty stays empty so callers can
        // pick a fallback.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30468_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the manager's loaded slot.
        Podcast30468_PlaylistManager.setLoadedPlaylist(playlist);
        // Starts the activity through AdManager.launch with an ActivityLauncher wrapping the
        // intent.
        AdManager.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * These are context-menu group ids. onCreateItemContextMenu puts the action in the group id
     * and the row position in the item id. Values 1 to 3 also serve as permission request codes.
     */
    private final static int TRACK_INFO_MENU = 6;
    private final static int RINGTONE_ACTION_MENU = 1;
    private final static int NOTIFICATION_ACTION_MENU = 2;
    private final static int ALARM_ACTION_MENU = 3;
    private final static int SHARE_ACTION_MENU = 4;
    /**
     * Ids 11 to 19 are the download and playback groups; each matches a case in
     * onContextItemSelected.
     */
    private final static int DOWNLOAD_AND_PLAY_MENU = 11;
    private final static int DOWNLOAD_ONLY_MENU = 12;
    private final static int CANCEL_MENU = 13;
    private final static int STREAM_MENU = 14;
    private final static int PLAY_MENU = 15;
    private final static int PAUSE_MENU = 16;
    private final static int STOP_MENU = 17;
    private final static int REWIND_MENU = 18;
    private final static int DELETE_MENU = 19;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem info = playlist.getItem(position);
        if (info != null) {
            menu.setHeaderTitle(info.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService == null) {
            // Nothing to do
        } else if (info == null || !info.isDownloadable() || info.isAsset() ||
                            audioCacheService.isCached(info.uri)) {
            // The current item counts only when the service plays this playlist and the row is its
            // current index.
            boolean isCurrentItem = isPlayingThisPlaylist() &&
                                        playlist.isCurrentIndex(position);
            AudioService.PlaybackState state = playlist.playbackState;
            // Play is offered unless this row is the current one and already playing.
            if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
                menu.add(PLAY_MENU, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentItem) {
                if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                    menu.add(PAUSE_MENU, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop is offered for the current row in any state other than Stopped.
                if (state != AudioService.PlaybackState.Stopped) {
                    menu.add(STOP_MENU, position, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null && audioService.getCurrentPosition() > 0) {
                    menu.add(REWIND_MENU, position, 0, R.string.audio_context_menu_rewind);
                }
            } else if (audioCacheService.getEntryInt(info.uri) > 0) {
                menu.add(REWIND_MENU, position, 0, R.string.audio_context_menu_rewind);
            }
            // Delete appears only when the cache holds the file.
            if (info != null && audioCacheService.isCached(info.uri)) {
                menu.add(DELETE_MENU, position, 0, R.string.audio_context_menu_delete);
            }
        } else {
            if (downloadEnabled) {
                String uri = info.uri;
                boolean downloadable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getEntryState(uri);
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing.
                    downloadable = state != CacheItem.CacheState.QUEUED &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING;
                }
                if (downloadable) {
                    // Download-and-play is not offered while the item is streaming
                    if (audioCacheService.getEntryState(info.uri) != CacheItem.CacheState.STREAMING) {
                        menu.add(DOWNLOAD_AND_PLAY_MENU, position, 0,
                            R.string.audio_context_menu_download_and_play);
                    }
                    menu.add(DOWNLOAD_ONLY_MENU, position, 0, R.string.audio_context_menu_download);
                }
            }
            String uri = info.uri;
            boolean cancellable = false;
            if (audioCacheService != null) {
                // Cancel only makes sense while a download is running.
                cancellable =
                        CacheItem.CacheState.DOWNLOADING ==
                                audioCacheService.getEntryState(uri);
            }
            if (cancellable) {
                menu.add(CANCEL_MENU, position, 0, R.string.audio_context_menu_cancel_download);
            }
            boolean streamable = false;
            if (audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getEntryState(uri);
                // Stream is offered unless the item is streaming, downloading, downloaded or
                // playing.
                streamable = state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING;
            }
            if (streamable) {
                menu.add(STREAM_MENU, position, 0, R.string.audio_context_menu_stream);
            }
            // Pause, stop and rewind apply only to the item being played
            boolean playing = false;
            if (audioService != null && isPlayingThisPlaylist() &&
                    playlist.isCurrentIndex(position)) {
                playing = true;
            }
            if (playing && audioService.isPlaying()) {
                menu.add(PAUSE_MENU, position, 0, R.string.audio_context_menu_pause);
            }
            // Stop and rewind need the service playing or paused on this row; otherwise a stored
            // resume position still gives rewind.
            if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(STOP_MENU, position, 0, R.string.audio_context_menu_stop);
                if (audioService != null && audioService.getCurrentPosition() > 0) {
                    menu.add(REWIND_MENU, position, 0, R.string.audio_context_menu_rewind);
                }
            } else if (audioCacheService.getEntryInt(info.uri) > 0) {
                menu.add(REWIND_MENU, position, 0, R.string.audio_context_menu_rewind);
            }
        }
        // Share is added in every branch while shareEnabled is true.
        if (shareEnabled) {
            menu.add(SHARE_ACTION_MENU, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the item id and the action from the group id, as set in
        // onCreateItemContextMenu.
        int position = item.getItemId();
        // -1 is not a row, so it goes to the base class.
        if (position != -1) {
            String fullTitle;
            Intent shareIntent = null;
            switch (item.getGroupId()) {
                case RINGTONE_ACTION_MENU:
                    // Ringtone setting is gated by its flag; without write settings permission the
                    // settings screen is requested first, otherwise the storage permission step
                    // runs.
                    if (!ringtoneAllowed) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(RINGTONE_ACTION_MENU, position);
                    } else {
                        requestStoragePermissionAndSet(RINGTONE_ACTION_MENU, position);
                    }
                    break;

                case NOTIFICATION_ACTION_MENU:
                    if (!notificationAllowed) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(NOTIFICATION_ACTION_MENU, position);
                    } else {
                        requestStoragePermissionAndSet(NOTIFICATION_ACTION_MENU, position);
                    }
                    break;

                case ALARM_ACTION_MENU:
                    if (!alarmAllowed) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(ALARM_ACTION_MENU, position);
                    } else {
                        requestStoragePermissionAndSet(ALARM_ACTION_MENU, position);
                    }
                    break;

                case SHARE_ACTION_MENU:
                    if (!shareEnabled) {
                        break;
                    }
                    // The text comes from describeTrack with the app name as fallback; a missing
                    // item or playlist gives a toast instead of a share.
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            fullTitle = describeTrack(audioItem);
                            if (fullTitle.length() == 0) {
                                fullTitle = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, fullTitle);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;

                case DOWNLOAD_ONLY_MENU:
                    Intent downloadIntent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and non-downloadable items are skipped without feedback.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested by an
                            // intent, which also starts the service; otherwise the service is
                            // called directly.
                            if (audioCacheService == null) {
                                downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                    break;

                case DOWNLOAD_AND_PLAY_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh id gives the autoplay PendingIntent its own request code.
                            int id = IdGenerator.next();
                            PendingIntent autoplayIntent = Podcast30468.getPlayPendingIntent(this,
                                    playlist,
                                    position,
                                    audioItem.title,
                                    id);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    // The PendingIntent travels with the download, so the track
                                    // can be played once the file is cached.
                                    audioCacheService.startDownload(audioItem.uri,
                                        false,
                                            true,
                                        autoplayIntent);
                                } else {
                                    downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CANCEL_MENU:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case STREAM_MENU:
                // Stream and play share playTrack; the cache state decides how the service plays
                // it.
                case PLAY_MENU:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_MENU:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            // Pause applies only when the service plays this playlist and this row
                            // is its current track.
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setPlayFromCache(true);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;

                case STOP_MENU:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            // Stop has the same conditions as pause.
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setPlayFromCache(true);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;

                case REWIND_MENU:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        // For the playing track, playback jumps to 0 and the saved resume position
                        // is cleared; for another row only the saved position is cleared, so its
                        // next play starts from the start.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setPlayFromCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setEntryInt(uri, 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setEntryInt(uri, 0);
                                needRefresh = true;
                            }
                        }
                        // Rows are redrawn only when a stored position was actually reset.
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The delete goes through an intent when the cache service is not
                            // bound, otherwise to the service directly.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case TRACK_INFO_MENU:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            // The lookup itself starts in onPrepareDialog, which showDialog
                            // triggers.
                            pendingTrackInfo = currentItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private static String getAnalyticsEventName() {
        // Lowercasing "Podcast" and appending gives "podcast_event".
        String event = "Podcast";
        return event.toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast30468_PlaylistManager.class);
        // The manager is seeded with a playlist built from the same key and modes as onCreate's
        // resource path, but without fromResources.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Podcast30468/podcast_playlist_30";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailClassName = "com.mivorio.dev341420.app415676.Podcast30468_Episode";
        Podcast30468_PlaylistManager.setLoadedPlaylist(builder.build());
        // The manager gets the resource array ids to expand from and the file name to save to.
        playlistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast30468_track_files);
        playlistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast30468_track_titles);
        playlistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast30468_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast30468_track_types);
        playlistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30468_playlist.json");
        // Asks the manager to save once expanded, which is why the EXPANDED broadcast does not
        // save again.
        playlistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner shows until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only hand it the current playlist and, when
        // bound, the cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter2(this, this, this, playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast30468));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // The list returns to the first row saved by saveListState, or 0 if none was saved.
        restoreScrollPosition();

        // Without a service the autoplay request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            // An autoplay request plays only if the service is stopped or is paused on
            // another playlist. Otherwise the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;  // Auto play only the first time
            } else if (!startPlaybackOnLaunch) {
                // No pending request, so there is nothing to clear.
                return;
            } else {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
            }
            startPlaybackOnLaunch = false;  // Autoplay only the first time
        }
    }

    private void startPlaylistLoad(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast30468_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30468_playlist.json");
        // A stored playlist older than maxAge is not used; 0 asks for a fresh one.
        playlistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntaent = new Intent("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast30468_PlaylistManager.class);
        playlistIntaent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30468_playlist.json");
        // The playlist goes to the manager through its loaded slot, then SAVE writes it to
        // Podcast30468_playlist.json.
        Podcast30468_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntaent);
    }

    // Hand the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track. If the
        // service playlist neither matches the playlist field nor is the same list as newPlaylist,
        // nothing changes. Otherwise the current index is carried over: the service's own index
        // while it points, in newPlaylist, at the playing item, else the item's position in newPlaylist,
        // looked up first by item and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !newPlaylist.isValidIndex(serviceIndex) ||
                            !AudioItem.areSame(newPlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        // Example: the service's index 3 no longer holds its current item in
                        // newPlaylist; indexOf finds the item at 5, so index 5 is used. If indexOf
                        // fails, the URI lookup is tried.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is still invalid leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Runs whenever the service has a playlist and the early return was not taken, so
                // the rows show the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void setRepeatMode(RepeatMode mode, String announceText) {
        if (audioService != null) {
            // Service, playlist and stored preference are all updated, so the mode stays the same
            // wherever it is read.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; commit writes synchronously before returning.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (announceText != null && announceText.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace the text instead of
            // queueing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(announceText);
                toast.show();
            }
        }
    }

    private void saveListState() {
        // Save the list position and playback state
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, which is stored as 0. Example: the first fully visible
        // row is 7, so listIndex is 7.
        int keepIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (keepIndex == -1) {
            keepIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", keepIndex);
                if (playlist != null) {
                    // The playback state and current index are stored with it when a playlist
                    // exists.
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0 when nothing was saved.
            int keepIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(keepIndex);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Requires both a service and a playlist. isSamePlaylist decides whether the two playlists
        // are the same.
        boolean result = audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * True only when the service gives a path for a non-empty key and a file exists there.
     */
    private boolean cachedFileExists(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0 &&
                new File(service.getFilePath(path)).exists();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set first so the service, which receives this playlist, starts from the
            // chosen row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays when the list has no adapter yet.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayFromCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // The stored entry value is the resume position; any value of 0 or more is sent as
                // SEEK_TO, so a rewound track starts at 0.
                int seekTo = audioCacheService.getEntryInt(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Cleared so setStatusText looks the view up again.
            trackTitleView = null;
            // If the service connection was lost, the play intent is also used to bind again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void requestStoragePermissionAndSet(int action, int position) {
        // The action and row are kept so the permission result and dialog callbacks know what to
        // finish.
        pendingPermissionGroup = action;
        pendingPermissionItem = position;

        // Make sure we have permission to the storage area
        int rc = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            // We are not allowed to write to external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending group id, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Podcast30468.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;

                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
                return;
            }

            // Request the permission. The result will be received in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionGroup);
            return;
        }

        // Permission is already granted, so the action completes at once.
        switch (pendingPermissionGroup) {
            case RINGTONE_ACTION_MENU:
                setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_ACTION_MENU:
                setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_ACTION_MENU:
                setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    private void requestWriteSettingsPermission(int action, int position) {
        // Stored so onActivityResult can continue after the settings screen returns.
        pendingPermissionGroup = action;
        pendingPermissionItem = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write settings page for this app's package.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
                                // 50 is the request code onActivityResult checks.
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;

                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by whichButton; back or outside
        // taps go to the cancel listener.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Checked first, since the ringtone service needs external storage.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The work is done by SetRingtoneService with the item, playlist folder and
                    // ringtone type.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are named; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    private ShuffleMode getShuffleMode() {
        // SEQUENTIAL is assigned first, which is what the callers in onCreate, expandPlaylist and
        // the playlist receiver apply.
        ShuffleMode result = ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private static RepeatMode getRepeatMode() {
        // Also serves as the repeat mode the repeat button cycles from when there is no playlist.
        return RepeatMode.OFF;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress() {
        // When the menu item does not exist yet, refreshInProgress stays true so
        // onCreateOptionsMenu can start the spinner later.
        boolean startWhenActionReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenActionReady = false;
        }
        refreshInProgress = startWhenActionReady;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Any pending spinner request is dropped too.
        refreshInProgress = false;
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the running lookup and the pending item, then posts the dialog update to the handler
     * so the fields and dialogs are changed on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult track) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable () {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // An empty result, compared by identity with TrackResult.empty(), shows only
                    // the item title with no shoutcast section.
                    if (track == null || track == TrackResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        // A non-empty song title is added after a blank line below the item title.
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + track.getSongTitle();
                        }
                        // Set shoutcast data
                        int stringRes = track.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(stringRes);
                        String listeners = getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                track.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                track.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, track.bitrate);
                        trackInfoShoutcast = status + newline + listeners + newline +
                                peakListeners + newline + maxListeners + newline + bitrate;
                    }
                    // Artist, album and year are emptied so their sections hide, and the dialog
                    // starts scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, so its task is dropped. The tag listener and the title-only runnable
     * call this, as showTrackInfo does inline.
     */
    void resetTrackInfoFields() {
        trackInfoTask = null;
    }

    /**
     * A new track info dialog starts scrolled to the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * No item waits for dialog 3 any more, so none is saved and looked up again after recreation.
     */
    void clearTrackInfoDialog() {
        pendingTrackInfo = null;
    }

    private boolean isHtmlChanged(String uri) {
        // A null lastBadHtml makes every non-null URI count as changed, since equals(null) is
        // false.
        boolean result = uri != null && !uri.equals(lastBadHtml);
        return result;
    }

    private void setStatusText(String text) {
        statusText = text;
        // Looked up lazily; playTrack and onStop clear the field so the lookup runs again.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
}
