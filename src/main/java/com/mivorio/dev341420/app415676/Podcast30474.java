/*
 * Shows one podcast playlist in a list and drives playback and downloads for it through two bound
 * services: AudioService plays, and AudioCacheService keeps downloaded files and per-item cache
 * states. onCreate builds the playlist from resource arrays or asks Podcast30474_PlaylistManager
 * to load or expand it, and the result comes back as a local broadcast that replaces the playlist
 * field. onStart binds both services and registers four receivers, and onStop saves, cancels the
 * cache scan, unbinds and unregisters everything in the reverse direction. The playlist,
 * audioService and audioCacheService fields are shared by every path, and each is checked for null
 * because they arrive in any order. Auto-play needs both the playlist and the service, so
 * whichever of refreshAdapter and the service connection runs with both present starts it and
 * clears the request.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own row click and context-menu listener for the PlaylistAdapter2 built in
 * refreshAdapter, and as the click listener whose onClick dispatches transport buttons by view id.
 */
public class Podcast30474 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet looked up; onCreate resolves it once through AppInfo, and the share texts
     * use it to name the app when no track text is available.
     */
    int appNameId = -1;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * about EVENT_PLAYLIST_SOURCE.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    /**
     * Obtained in onCreate; the four receivers are registered on it in onStart and removed in
     * onStop, so they only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Re-read from PodcastPreferences on every onStart so a change made in the preferences screen
     * applies when this screen returns.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Kept across calls so setRepeatMode replaces the text of one visible toast instead of
     * queueing a new toast for each tap of the repeat control.
     */
    private Toast toast = null;
    /**
     * At most one scan is kept here; startCacheStatusTask cancels the old one before storing a new
     * one, and onStop cancels and clears it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated in onCreateDialog for TRACK_INFO and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields hold what the info dialog shows. showTrackInfo sets them,
     * onSaveInstanceState stores them and onCreate restores them, so an open dialog shows the same
     * text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays must be expanded by
     * the playlist manager; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; cleared after the first
     * auto-play attempt whether or not a track started.
     */
    private boolean playOnStart;
    /**
     * Set when the activity hands over a retained instance across a configuration change and reset
     * in each onPause.
     */
    private boolean retainingConfiguration;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built or when the refresh item was removed;
     * startRefreshAnimation falls back to refreshProgressPending in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu replays it and onSaveInstanceState keeps it across recreation.
     */
    private boolean refreshProgressPending;

    private Playlist playlist;
    private CacheRequest nowPlayingHolder;
    /**
     * These views are looked up lazily with findViewById and set back to null in onStop, so the
     * next lookup after a restart finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Static switch that decides whether the context menu offers the download entries at all.
     */
    private static boolean downloadEnabled = true;

    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Controls whether the refresh item survives onCreateOptionsMenu; set when the playlist is
     * expandable and restored from saved state.
     */
    private boolean refreshNeeded;

    private int primaryTextColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;

    /**
     * audioServiceConnected is true only between onServiceConnected and a disconnect or onStop;
     * audioServiceBindRequested is true from bindService until onStop unbinds.
     */
    private boolean audioServiceConnected = false;
    /**
     * onStop unbinds when either flag is set, because a bindService call has to be matched by
     * unbindService even if onServiceConnected never ran.
     */
    private boolean audioServiceBindRequested = false;
    /**
     * These switches gate the ringtone, notification and alarm sound entries of
     * onContextItemSelected and the share entries of both menus.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; almost every method
     * checks it for null because playback actions can arrive before the binding completes.
     */
    private AudioService audioService;

    /**
     * Same pattern for the cache service; unlike audioService, onStop also sets audioCacheService
     * to null when it unbinds.
     */
    private boolean audioCacheConnected;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;

    /**
     * Flipped on each progressBlinker tick so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction, so it posts onto the thread that built the activity;
     * showTrackInfo uses it to reach that thread from loader callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means no request is pending. These hold the ringtone group and track index across the
     * permission dialogs, and the group value doubles as the permission request code.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;
    /**
     * Key passed to navigationHelper to decide whether the parent screen can be reached.
     */
    private static final String EVENT_PLAYLIST_SOURCE = "material";

    /**
     * Context menu group ids: onContextItemSelected switches on the group, while each item's id
     * carries the track index it applies to.
     */
    private static final int SET_RINGTONE_PAGE_GROUP = 1;
    private static final int SET_NOTIFICATION_SOUND_PAGE_GROUP = 2;
    private static final int SET_ALARM_SOUND_PAGE_GROUP = 3;

    private static final int SHARE_GROUP = 4;

    private static final int DOWNLOAD_AND_PLAY_CONTEXT_GROUP = 11;
    private static final int DOWNLOAD_CONTEXT_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_GROUP = 13;
    private static final int STREAM_CONTEXT_GROUP = 14;
    private static final int PLAY_CONTEXT_GROUP = 15;
    private static final int PAUSE_CONTEXT_GROUP = 16;
    private static final int STOP_CONTEXT_GROUP = 17;
    private static final int REWIND_CONTEXT_GROUP = 18;
    private static final int DELETE_CONTEXT_GROUP = 19;
    private static final int TRACK_INFO_CONTEXT_GROUP = 6;

    /**
     * Stored on every PlaylistExpander as detailClassName, naming the episode activity for items
     * of this playlist.
     */
    private static final String EPISODE_CLASS_NAME = "com.mivorio.dev341420.app415676.Podcast30474_Episode";
    /**
     * Key given to each expander, and the source of the asset folder when no playlist has been
     * built yet.
     */
    private static final String PLAYLIST_ID = "Podcast30474/podcast_playlist_3";
    /**
     * Used to build the "package:" uri that opens this app's page in the write-settings system
     * screen.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev341420.app415676";

    /**
     * Request code for the write-settings screen; onActivityResult matches on it, and it is
     * distinct from the group ids 1 to 3 used as runtime permission request codes.
     */
    private static final int PRE_SDK_23_REQUEST_PERMISSION = 50;

    /**
     * Connects the activity to AudioService; the binder hands out the service through serviceRef,
     * and this connection decides which Playlist instance both sides use.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // serviceRef.get() can yield null, which the check below covers by skipping the
            // playlist hand-off.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceConnected = true;

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist, so the
                // first play request has something to index into.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // AudioService has no playlist yet, give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayFromCache(true);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both share one current index and playback state, and
                    // the adapter is repointed to that instance as well.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Use AudioService playlist since that is what is or will be playing.
                        playlist = audioServicePlaylist;

                        audioService.playerType = 2;
                        audioService.setPlayFromCache(true);

                        PlaylistAdapter2 activityListeners = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (activityListeners != null) {
                            activityListeners.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Runs a cache scan now that playback state can be read, so rows show which item
                // is playing, paused or streaming.
                startCacheStatusTask();

                // Auto-play is done here because playTrack needs audioService. An explicit track
                // index from the launching intent wins over playOnStart. Both are cleared so a
                // later reconnect does not start playback again. As in the list refresh, a track
                // starts only if the service is stopped, or paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: a notification-less launch with AutoPlayTrack 3 while the service is
                // stopped plays track 3; if the service is playing, nothing starts but the index
                // and playOnStart are still cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    playOnStart = false;
                }
            }

            // The "Go to Current Track" item depends on audioService, so the menu is rebuilt once
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceConnected = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Takes the cache service from the binder and marks the connection live before any
            // cache call is made.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            audioCacheConnected = true;

            // Always select main cache file.
            audioCacheService.selectFile("audio_cache.dat");
            // The main cache file is selected first and this playlist's cache file is then merged
            // into it; a LOADED broadcast for either file name later triggers a rescan.
            audioCacheService.loadAndMerge("Podcast30474_cache.dat");

            // If the service is on this playlist, it is told to play downloaded copies when they
            // exist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Service is currently playing an item from this playlist.
                audioService.setPlayFromCache(true);
            }

            PlaylistAdapter2 activityListeners = (PlaylistAdapter2) recyclerView.getAdapter();
            if (activityListeners != null) {
                // The adapter gets the cache so rows can show each item's download state.
                activityListeners.setCache(audioCacheService);
            }

            // CacheStatusTask captures audioCacheService when it is constructed, so a task started
            // before this connection did no work; this call runs one that has the cache.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheConnected = false;
            // Cache-backed state is dropped with the connection, and the adapter is told it has no
            // cache so rows stop reading from a disconnected service.
            nowPlayingHolder = null;

            PlaylistAdapter2 activityListeners = (PlaylistAdapter2) recyclerView.getAdapter();
            if (activityListeners != null) {
                activityListeners.setCache((CacheRequest) null);
            }
        }

    };


    /**
     * Polls AudioService for the playback position, writes it to the seek bar and the current time
     * view, and reposts itself every second while the service reports it is playing; the chain
     * ends when playback stops, when the seek bar is gone or when the service is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar still receives -1, which a
                    // ProgressBar clamps to its minimum, and the time reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat every second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the current time view, so repeated ticks make it blink; it does nothing
     * until the view has been looked up.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Keeps rows and toasts in step with AudioCacheService events; it is registered in onStart for
     * the seven cache actions listed there.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change rebinds every row, since the event does not say which item
            // changed.
            if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(downloadUri);
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion toast is shown only when the deleted uri belongs to this playlist;
                // indexOfUri returns -1 for other playlists' files.
                String deletedUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(deletedUri) != -1) {
                        Toast.makeText(Podcast30474.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
                // Only the two cache files this screen selects trigger a rescan and redraw; loads
                // of other files are ignored.
                if (loadedFile != null && (loadedFile.equals("audio_cache.dat")
                        || loadedFile.equals("Podcast30474_cache.dat"))) {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
                // A missing or empty error message shows nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30474.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the list rows, seek bar and title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events about another playlist are dropped, so this screen never shows another list's
            // position or errors.
            if (!isPlayingPlaylist()) {
                // Only sync if currently playing playlist on AudioService.
                return;
            }

            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A state change rebinds all rows so each row's playing indicator is recomputed.
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; the seek bar and time text are
                    // updated only when the seek bar exists.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title line and is remembered in statusText so
                // it survives recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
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
     * Rotation of the default display at creation time, -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation;
     * -1 means none and it is reset to -1 once auto-play has been tried.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with AudioService's playback state, returning true when any entry changed so onPostExecute
     * redraws the list.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captured once at construction; a null capture makes doInBackground return false without
         * touching anything.
         */
        private final AudioCacheService audioCacheService = Podcast30474.this.audioCacheService;

        public CacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changedData = false;

            if (playlist != null && audioCacheService != null) {
                // Without external storage every seekCachedFile check is skipped and counts as
                // missing, so entries flagged downloaded are cleared.
                boolean cachingMusic = StorageUtils.isExternalStorageAvailable();
                boolean downloadRequestedFiles = StorageUtils.isDownloadAllowed();

                // Check if the file of each cached item still exists and update its cache state.
                if (audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so the now-playing comparisons below are made against that
                    // empty item.
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlaying = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int num = playlist.size();
                    // The loop checks isCancelled before each item, so a task replaced by
                    // startCacheStatusTask stops between items.
                    for (int i = 0; i < num && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                        // Items with no cache entry are left alone except for the now-playing
                        // update at the end of the loop.
                        if (audioCacheService.hasEntry(fromUri)) {
                            CacheItem item = audioCacheService.getCacheItem(fromUri);

                            // Example: an entry flagged downloaded whose file was removed by hand
                            // gets its flag cleared, and the list is redrawn afterwards.
                            if (item.downloaded) {
                                boolean fileFound = cachingMusic && seekCachedFile(audioCacheService, fromUri);
                                if (!fileFound) {
                                    audioCacheService.setEntryFlag(fromUri, false);
                                    changedData = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = cachingMusic && seekCachedFile(audioCacheService, fromUri);
                                if (fileFound) {
                                    audioCacheService.setEntryFlag(fromUri, true);
                                } else {
                                    audioCacheService.setEntryState(fromUri, CacheItem.CacheState.NONE);
                                }

                                changedData = true;
                            }

                            // If cache state is QUEUED, start the download.
                            CacheItem.CacheState cacheState = item.state;
                            // Queued entries are started here when downloads are allowed; live
                            // streams and items that are not downloadable stay queued.
                            if (downloadRequestedFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isNowPlaying)) {
                                // This item is no longer playing.
                                audioCacheService.setEntryState(fromUri, CacheItem.CacheState.STOPPED);
                                changedData = true;
                            }
                        }

                        // The current item's state is copied from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and any other service state
                        // skips the item without counting a change.
                        if (playingPlaylist && isNowPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    audioCacheService.setEntryState(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setEntryState(fromUri, CacheItem.CacheState.PLAYING);
                            } else if (audioService.isPaused()) {
                                audioCacheService.setEntryState(fromUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changedData = true;
                        }
                    }
                } else {
                    // With no AudioService only the file checks run; playback states are neither
                    // set nor cleared.
                    int num = playlist.size();
                    for (int i = 0; i < num && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        if (audioCacheService.hasEntry(fromUri)) {
                            CacheItem item = audioCacheService.getCacheItem(fromUri);

                            // Entries whose file is still present, and entries in any state other
                            // than DOWNLOADED, are skipped with continue so they do not count as
                            // changes.
                            if (item.downloaded) {
                                boolean fileFound = cachingMusic && seekCachedFile(audioCacheService, fromUri);
                                if (fileFound) {
                                    continue;
                                }
                                audioCacheService.setEntryFlag(fromUri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileFound = cachingMusic && seekCachedFile(audioCacheService, fromUri);
                                if (fileFound) {
                                    audioCacheService.setEntryFlag(fromUri, true);
                                } else {
                                    audioCacheService.setEntryState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changedData = true;
                        }
                    }
                }
            }

            // False when nothing was touched, including when there was no playlist or no cache
            // service.
            return changedData;
        }

        /**
         * Left empty because a cancelled AsyncTask gets onCancelled instead of onPostExecute, so a
         * cancelled scan never redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changedData) {
            // The extra isCancelled check and the null check on recyclerView keep a late result
            // from touching the list.
            if (!isCancelled() && changedData && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests sent to
     * Podcast30474_PlaylistManager and swaps the new playlist into this screen and, when
     * appropriate, into AudioService.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the same playlist as the old field.
                boolean currentlyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A newly loaded playlist starts with repeat off and the order from
                // getPlaybackOrder, whatever the stored copy held.
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaybackOrder();

                // The manager hands its result over through a static slot rather than through the
                // broadcast extras; a null slot leaves the screen unchanged.
                Playlist loadedPlaylist = Podcast30474_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    // The order is service hand-off, then adapter rebuild, which may auto-play,
                    // then a save of the loaded list through the manager's SAVE action.
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    // When the service was free or on this playlist it is pointed at the new
                    // instance directly, even if updateServicePlaylist left it unchanged.
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays,
                // which starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentlyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaybackOrder();

                Playlist expandedPlaylist = Podcast30474_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Ends the spinner that expandPlaylist started, whether or not a playlist was
                // returned.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be the name of a PlaylistStatus constant, because
                    // Enum.valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        // Only ERROR_EXPANDING changes anything here: the spinner stops so the
                        // refresh item becomes usable again.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Wraps a play intent for AudioService in a service PendingIntent; PendingIntents that differ
     * only in extras are treated as the same, so callers pass a fresh pendingIntentId to keep each
     * one separate.
     */
    static PendingIntent buildServicePendingIntent(Context context, Playlist playlist,
            int trackIndex, String title, int pendingIntentId) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, pendingIntentId, playIntent, 0);
    }

    /**
     * Builds the PLAY intent AudioService receives, carrying the track index, the player type used
     * throughout this class, the playlist id, the manager's intent prefix, an optional title and a
     * PendingIntent that can reload the playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
            String title) {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

        // The playlist id is left out when no playlist exists, so the service gets only the index.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
        }

        String prefsName = Podcast30474_PlaylistManager.getIntentPrefix();
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", prefsName);

        // A null or empty title is simply not added.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
        }

        // Lets the service reload the playlist when needed.
        Intent playlistLoadIntent = Podcast30474_PlaylistManager.createLoadIntent(context,
                "Podcast30474_playlist.json");
        // A fresh id for each built intent keeps the load PendingIntents from replacing one
        // another.
        int messageId = IdGenerator.next();
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, messageId,
                playlistLoadIntent, 0);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

        return intent;
    }

    /**
     * Turns a loader result into the strings the TRACK_INFO dialog shows and opens it; the work is
     * posted to handler so callbacks from loader tasks reach the activity's thread. The task
     * references are cleared first so a later cancel does not hit a finished task.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult downloadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens so the two never
                    // show together.
                    removeDialog(GETTING_TRACK_INFO);

                    String trackTitle;
                    String shoutcastInfo;
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three sections.
                    String artistInfo = "";
                    String albumInfo = "";
                    String yearInfo = "";
                    String description = audioItem.description;

                    // Extra stream details are shown only for a real download result. Null or
                    // TrackResult.empty() leaves the stream section blank.
                    if (downloadResult != null && downloadResult != TrackResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Example: title "Episode 4" and song title "Intro" give "Episode 4", two
                        // line separators, then "Intro"; an empty song title leaves the item title
                        // alone.
                        if (downloadResult.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + separator + separator + downloadResult.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        // The stream section is a status line, online for a non-zero status,
                        // followed by current and unique listeners, peak, maximum and bitrate
                        // lines, each ended by the separator except the last.
                        shoutcastInfo = getString(downloadResult.status != 0 ?
                                R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + separator +
                                        getString(R.string.metadata_current_listeners, downloadResult.currentListeners,
                                                downloadResult.uniqueListeners) + separator +
                                                getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + separator +
                                                getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + separator +
                                                getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                        shoutcastInfo = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = artistInfo;
                    trackInfoAlbum = albumInfo;
                    trackInfoYear = yearInfo;
                    trackInfoDescription = description;
                    // A new result always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;

                    // onPrepareDialog fills the views only while this flag is true, and the
                    // dialog's OK and cancel handlers set it back to false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);

                    differsFromLastBad(audioItem.uri);
                }
            } );
        }
    }

    /**
     * True when url is non-null and is not the last uri whose stream metadata fetch failed.
     * Example: after a failure on uri U, U gives false and any other uri gives true; null always
     * gives false.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False for a null cache service or a null or empty name; otherwise asks the cache service
     * where the file for that uri lives and checks that the file exists.
     */
    private boolean seekCachedFile(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Each call cancels the previous task, starts a new one and overwrites the reference, so the
     * task onStop cancels is the only one running.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) cacheStatusTask.cancel(true);
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) cacheStatusTask.execute();
    }

    // Hands the given playlist to the AudioService, keeping the service's current track and state.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either the service or the new playlist is null.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            // A service without a playlist skips the index matching and the state copy but still
            // receives the new playlist below.
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service list does not match the current playlist field and is another
                // playlist altogether, the method returns and the service keeps its own list
                // untouched.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index can be stale. It is trusted only if the
                    // item at that index in the new list is the item the service reports as current. Otherwise the
                    // current item is looked up in the new list, first as an item and then by uri.
                    // Example: the service is on its index 4 but the new list has that episode at
                    // 6, so 6 is used.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex)
                            || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The service's playback state is copied so the context menu, which reads
                // playlist.playbackState, shows the right play, pause and stop entries.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array, so the navigation chain is set in
        // resources rather than here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause resets it.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether the parent of this screen can be reached for
        // EVENT_PLAYLIST_SOURCE.
        return navigationHelper.isReachable(this, EVENT_PLAYLIST_SOURCE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state and current index in
     * this activity's private preferences; it runs in onPause and before a manual refresh.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, as with an empty list, position 0 is stored.
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_LIST_INDEX, firstVisiblePosition);

                    if (playlist != null) {
                        // State and index are stored only when a playlist exists; the scroll
                        // position is stored either way.
                        editor.putString(PLAYLIST_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can go into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keys inside the file from getPreferences, which is private to this activity class.
     */
    final static String PLAYLIST_PLAYER_STATE = "playerState";
    final static String PLAYLIST_CURRENT_TRACK = "currentTrack";
    final static String PLAYLIST_LIST_INDEX = "listIndex";

    /**
     * Scrolls to the stored first-visible row, 0 when nothing was stored; it does nothing before
     * the layout manager exists.
     */
    final private void restoreScrollPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PLAYLIST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use or repoints the existing one at the current playlist and
     * cache, restores the scroll position, then tries auto-play. It returns early when called
     * before onCreate has found the RecyclerView.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times because it serves as the click, context menu and
            // view click listener of the adapter.
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast30474));
        } else {
            PlaylistAdapter2 activityListeners = (PlaylistAdapter2) recyclerView.getAdapter();
            if (activityListeners != null) {
                activityListeners.setPlaylist(playlist);
                if (audioCacheService != null) activityListeners.setCache(audioCacheService);
            }
        }

        restoreScrollPosition();

        // Auto-play here covers the case where the playlist arrives after the service connected;
        // onServiceConnected covers the reverse order.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service paused on this same playlist leaves the user's paused track
                // alone, while a service paused on another playlist lets the requested track
                // start.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playOnStart = false;
            } else if (playOnStart) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
                    playTrack(0);

                playOnStart = false;
            }
        }
    }

    /**
     * Marks index as current, hands the playlist to AudioService and starts it with a PLAY intent
     * for that index, adding the saved resume position from the cache when one exists. It needs
     * the adapter to return an item for index and a non-null audioService, otherwise it only moves
     * the current index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter2 activityListeners = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem audioItem = activityListeners != null ?
                (AudioItem) activityListeners.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayFromCache(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    // getEntryInt returns the stored resume position for the uri; a negative value
                    // means none, so no SEEK_TO is sent and playback starts from the beginning.
                    int position = audioCacheService.getEntryInt(audioItem.uri);
                    if (position >= 0)
                        intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", position);
                }
                // The service is started, not only bound, so playback keeps running after this
                // activity unbinds in onStop.
                startService(intent);

                // Cleared so the next showStatusText looks the title view up again.
                titleView = null;

                // If the service is not yet connected the play intent is also used to bind, and
                // the requested flag makes onStop unbind it.
                if (!audioServiceConnected) {
                    audioServiceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row; negative indexes are ignored. The playlist
     * travels through the manager's static slot rather than the intent, and AdManager decides when
     * the launch happens.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent trackIntent = new Intent(this, Podcast30474_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an episode screen already in the task instead of
        // stacking a second one.
        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trackIntent.putExtra("TRACK_INDEX", index);
        Podcast30474_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launch(this, new ActivityLauncher(this, trackIntent));
    }

    /**
     * Builds the context menu for a row: the item id of each entry is the row index, and the group
     * id names the action, so onContextItemSelected knows both. Invalid indexes get no menu at
     * all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the share entry can appear, since every other
            // entry depends on cache state.
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                // This branch covers downloadable, non-asset items that are not cached yet;
                // everything else falls to the branch further down.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isAsset()
                        && !audioCacheService.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadState;
                        // Example: an entry in DOWNLOADING offers neither download entry but does
                        // get the cancel entry below; an entry in NONE offers both download
                        // entries.
                        boolean canDownload = audioCacheService != null
                                && (downloadState = audioCacheService.getEntryState(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download-and-play is hidden while the item is streaming, leaving
                            // plain download.
                            if (audioCacheService.getEntryState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_CONTEXT_GROUP, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null
                            && audioCacheService.getEntryState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CANCEL_DOWNLOAD_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getEntryState(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(STREAM_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_stream);
                    }

                    // The row counts as the current track only when the service holds this
                    // playlist and the row is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(PAUSE_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop follows play or pause of the current track, and rewind is offered when
                    // the service position is past 0; for any other row rewind depends on the
                    // resume position saved in the cache.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getEntryInt(audioItem.uri) > 0) {
                        menu.add(REWIND_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Cached, asset and non-downloadable items land here; their entries depend on
                    // playlist.playbackState, which updateServicePlaylist copies from the service,
                    // rather than on asking the service.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Example: the current track while Playing gets no play entry, while a paused
                    // current track or any other row does.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getEntryInt(audioItem.uri) > 0) {
                        menu.add(REWIND_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose file is in the cache.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(DELETE_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row when sharing is enabled.
            if (shareEnabled) {
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up the list, restores the track info dialog and refresh state from a saved bundle,
     * reads the auto-play request, and either waits for the playlist manager, asks it to load, or
     * builds the playlist at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the toolbar title text.
        setToolbarTitle(R.string.Podcast30474_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // gettingTrackInfo becomes true when a saved bundle shows the info dialog open or a fetch
        // pending; it changes the max age passed to loadPlaylist below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // A saved status text is shown again, so an error message survives a rotation.
            if (statusText != null)
                showStatusText(statusText);

            refreshProgressPending = savedInstanceState.getBoolean(SAVED_SHOW_REFRESH_ACTION_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_CAN_REFRESH);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is read only when there is no saved state, so a rotation never
            // restarts a track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        playOnStart = false;

        // Disable autoplay on configuration change or if started from notification.
        if (savedInstanceState == null && !fromNotification)
            playOnStart = true;

        // While the manager is already loading or expanding, this screen waits for its broadcast;
        // the playlist field stays null until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
        if (Podcast30474_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is loading or expanding and will do callback when done.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; a recreated activity has already
                // restored them from the bundle.
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Podcast30474_track_types,
                        R.array.Podcast30474_track_files);
            }

            // The spinner is shown only for an expansion, not for a plain load.
            if (Podcast30474_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30474_track_types,
                    R.array.Podcast30474_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Asks for the stored playlist with a maximum age of 86400000 ms, one day, or with
                // 0 when the track info dialog is involved.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_ID;
                expander = expander.fromResources(this, R.array.Podcast30474_track_files,
                        R.array.Podcast30474_track_titles,
                        R.array.Podcast30474_track_descriptions,
                        R.array.Podcast30474_track_types);

                expander.loadMode = Playlist.LoadMode.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailClassName = EPISODE_CLASS_NAME;
                playlist = expander.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and display ad if content is ready.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is read once here and not updated later in this class.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps the refresh item only when
     * refreshNeeded is set, storing it so the spinner can be started and stopped later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item is
            // available.
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retVal = super.onCreateOptionsMenu(inflater, menu, true);
        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable "Go to Current Track" only if this playlist is the one on the AudioService
        // and it has a current track.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        // The item is hidden unless the service holds this playlist and the playlist has a current
        // index; -1 means no current track.
        if (item != null) {
            boolean foundPlaylist = playlist != null && audioService != null;
            boolean currentPlaylist = foundPlaylist && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean goodTrackIndex = foundPlaylist && (playlist.getCurrentIndex() != -1);
            item.setVisible(currentPlaylist && goodTrackIndex);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to write the current playlist to its JSON file; the manager takes
     * the playlist from its static slot, so setCurrentPlaylist has to run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.action.SAVE", null, this,
                Podcast30474_PlaylistManager.class);
        String title = "Podcast30474_playlist.json";
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", title);
        Podcast30474_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }



    /**
     * Applies the repeat mode to the service and the playlist, persists it under REPEAT_MODE in a
     * separate preferences file, and shows statusText as a toast; a null or empty statusText, as
     * from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save this setting now.
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit makes the saved mode visible before this method returns.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }


    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog by back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()   ;
        dialog.show();
    }


    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, found lazily.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        // Saves scroll position and playback state every time the screen loses focus, not only
        // when it stops.
        super.onPause();
        savePlayerState();
        retainingConfiguration = false;
    }


    /**
     * Tears down in order: save the playlist, cancel the scan, unbind AudioService, detach the
     * cache from the adapter, request a cache save, unbind the cache, then unregister all
     * receivers. The adapter and cache save steps need audioCacheService before it is set to null.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved here only when the manager is not already saving or expanding,
            // since an expansion started by expandPlaylist saves on its own.
            if (!Podcast30474_PlaylistManager.isSavingOrExpanding(this)) {
                // No intent currently running to do background save so do it now.
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceConnected || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBindRequested = false;
        }

        PlaylistAdapter2 activityListeners = (PlaylistAdapter2) recyclerView.getAdapter();
        if (activityListeners != null) {
            activityListeners.setCache((CacheRequest) null);
        }

        // The save is requested while audioCacheService still holds the bound service, just before
        // the reference is dropped.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheConnected || audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioCacheConnected = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

            // Each receiver is unregistered and nulled, so the null checks in onStart register
            // fresh instances.
            if (audioCacheReceiver != null) {
                localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }    
        
            if (audioServiceReceiver != null) {
                localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

            if (setRingtoneReceiver != null) {
                localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

            if (playlistManagerReceiver != null) {
                localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views looked up lazily are forgotten so they are found again after a restart.
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Collapses the refresh action view if the menu item exists and clears any pending spinner
     * request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressPending = false;
    }

    /**
     * Binds both services and registers the four receivers; each step is guarded by its flag or
     * null check, so repeated onStart calls without an onStop do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(Podcast30474.this);

        // AudioService is only bound here, with a START action; BIND_AUTO_CREATE creates it if
        // needed, and playback is started separately by playTrack or onClick.
        if (!audioServiceConnected && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it stays alive after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!audioCacheConnected && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheConnected) {
            if (audioCacheService != null) {
                // Always select main cache file.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast30474_cache.dat");
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
            // Actions sent with CATEGORY_DEFAULT match because the filter carries that category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Creates the two dialogs used by showDialog; any other id is passed to the parent class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // the scroll view inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
                )
                .create()   ;

                break;
            }
            case GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the pending
                // item; with no task running it leaves the dialog to close by itself.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the stored fields each time it is shown, and for the progress
     * dialog starts the fetch whose result will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View tvHeading;

                    // Title
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String trackTitle;
                        // An empty or missing title is replaced by the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            trackTitle = trackInfoTitle;
                        else
                            trackTitle = getString(R.string.track_has_no_title);
                        tv.setText(trackTitle);
                    }

                    // Artist
                    tvHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View tvLineArtist = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: heading, divider line and text are
                    // visible only for a non-empty value and GONE otherwise, so empty sections
                    // take no space. tvLineArtist is reused for each section's divider.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.VISIBLE);
                        if (tvLineArtist != null)
                            tvLineArtist.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.GONE);
                        if (tvLineArtist != null)
                            tvLineArtist.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Album
                    tvHeading = trackInfoView.findViewById(R.id.album_heading);
                    tvLineArtist = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.VISIBLE);
                        if (tvLineArtist != null)
                            tvLineArtist.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.GONE);
                        if (tvLineArtist != null)
                            tvLineArtist.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Year
                    tvHeading = trackInfoView.findViewById(R.id.year_heading);
                    tvLineArtist = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.VISIBLE);
                        if (tvLineArtist != null)
                            tvLineArtist.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.GONE);
                        if (tvLineArtist != null)
                            tvLineArtist.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    tvHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tvLineArtist = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.VISIBLE);
                        if (tvLineArtist != null)
                            tvLineArtist.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.GONE);
                        if (tvLineArtist != null)
                            tvLineArtist.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Description
                    tvHeading = trackInfoView.findViewById(R.id.description_heading);
                    tvLineArtist = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.VISIBLE);
                        if (tvLineArtist != null)
                            tvLineArtist.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling earlier would find no content height. Example: a saved
                            // offset of 300 returns the description to the same place after a
                            // rotation.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() { 
                                    @Override
                                    public final void run() { 
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    } 
                                } );
                            }
                        }
                    } else {
                        if (tvHeading != null)
                            tvHeading.setVisibility(View.GONE);
                        if (tvLineArtist != null)
                            tvLineArtist.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Reads the item stored by TRACK_INFO_CONTEXT_GROUP or restored in onCreate and starts
            // the loader matching its type; each loader ends in showTrackInfo.
            case GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams fetch stream metadata unless the last fetch for this same
                        // uri found no server or no status page. In that case the dialog opens at
                        // once with an empty result.
                        if (differsFromLastBad(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            Downloader metadataTask =
                                    new Downloader(new MetadataDownloadCallbacks(audioItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        // Non-live items use HttpHeadersCallbacks, with an asset loader for
                        // packaged files and a stream loader for other uris.
                        pendingTrackInfoItem = audioItem;
                        TrackInfoLoader.Listener callbacks = new HttpHeadersCallbacks(audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                // Example: uri "ep1.mp3" with playlist folder "pods" opens
                                // "pods/ep1.mp3"; a null or empty folder opens the uri as it is.
                                String path = playlist != null ? playlist.folder : Playlist.folderOf(PLAYLIST_ID);
                                if (path != null && !"".equals(path))
                                    fileName = path + "/" + fileName;

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened the fetch is abandoned and the
                                // dialog shows the item with an empty result instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask urlTask = new StreamTrackInfoTask(callbacks);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, as after a recreation without one, the progress dialog
                    // is simply closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        } );
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color was found, and the previous color is kept.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
        }
    }

    /**
     * Runs the context menu action named by the group id on the track whose index is the item id;
     * an item id of -1 or an unknown group goes to the parent class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case SET_RINGTONE_PAGE_GROUP: {
                    if (ringtoneEnabled) {
                        // Setting a sound needs two permissions in turn: write-settings first,
                        // through the system settings screen when missing, then storage.
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(SET_RINGTONE_PAGE_GROUP, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(SET_RINGTONE_PAGE_GROUP, itemId);
                        }
                    }
                    break;
                }
                case SET_NOTIFICATION_SOUND_PAGE_GROUP: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(SET_NOTIFICATION_SOUND_PAGE_GROUP, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(SET_NOTIFICATION_SOUND_PAGE_GROUP, itemId);
                        }
                    }
                    break;
                }
                case SET_ALARM_SOUND_PAGE_GROUP: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(SET_ALARM_SOUND_PAGE_GROUP, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(SET_ALARM_SOUND_PAGE_GROUP, itemId);
                        }
                    }
                    break;
                }
                case SHARE_GROUP: {
                    if (shareEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // An empty now-playing text, as for an item with no title and no
                                // uri, falls back to "listening to" with the app name.
                                String content = buildNowPlayingText(audioItem);
                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, content);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null)
                            startActivity(i);
                    }
                    break;
                }
                case DOWNLOAD_AND_PLAY_CONTEXT_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh id keeps this PendingIntent from replacing one built for an
                            // earlier download.
                            int messageId = IdGenerator.next();
                            PendingIntent localPendingIntent = buildServicePendingIntent(
                                    this, playlist, itemId, audioItem.title, messageId);
                            if (localPendingIntent != null) {
                                // The bound cache service gets the request directly; otherwise an
                                // AUTOPLAY DOWNLOAD intent starts the service with the same
                                // PendingIntent, which plays the track once the download finishes.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, localPendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", localPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case DOWNLOAD_CONTEXT_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service a DOWNLOAD intent with AUTOPLAY false
                            // starts it, so the download still happens.
                            if (audioCacheService == null) {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                }
                case CANCEL_DOWNLOAD_CONTEXT_GROUP: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case STREAM_CONTEXT_GROUP:
                case PLAY_CONTEXT_GROUP: {
                    // Stream and play share playTrack; whether the file or the stream is used is
                    // left to the service, which is set to prefer cached copies.
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case PAUSE_CONTEXT_GROUP: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the service's current track of
                        // this playlist, matching the rule used when the menu was built.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setPlayFromCache(true);

                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case STOP_CONTEXT_GROUP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setPlayFromCache(true);

                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case REWIND_CONTEXT_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean listChanged = false;
                        // For the current track the service seeks to 0 and the saved resume
                        // position is reset; for any other row only the saved position is reset,
                        // so its next play starts at the beginning.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setPlayFromCache(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String trackInfo = playlist.getUri(itemId);
                                audioCacheService.setEntryInt(trackInfo, 0);
                            }

                            listChanged = true;
                        } else if (audioCacheService != null) {
                            String trackInfo = playlist.getUri(itemId);
                            audioCacheService.setEntryInt(trackInfo, 0);
                            listChanged = true;
                        }

                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case DELETE_CONTEXT_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Without a bound cache service the delete goes through a DELETE
                            // intent, which starts the service to do it.
                            if (audioCacheService == null) {
                                final Intent deleteIntent = new Intent(
                                        "com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case TRACK_INFO_CONTEXT_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is stored before showDialog because onPrepareDialog for
                            // GETTING_TRACK_INFO reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds the same playlist as this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Handles the transport buttons by view id; play, pause and stop go straight to the service,
     * while previous and next move only the local playlist when the service holds another list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and starts its current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    String label = getEventKey();
                    String category = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    final Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(backIntent);
                } else if (playlist != null) {
                    // Service is not playing this playlist; just move the playlist back.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Service is not playing this playlist; just move the playlist forward.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getPlaybackOrder();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    String statusText = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    String statusText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing
                // playlist or mode read as OFF; each step shows its status toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        String statusText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, statusText);
                        break;
                    }
                    case ONE_TRACK: {
                        String statusText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, statusText);
                        break;
                    }
                    case ALL_TRACKS: {
                        String statusText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, statusText);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the options menu; anything not marked handled goes to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    // Without a service, this playlist on the service or a current index, the case
                    // drops to the no_current_track toast.
                    if (currentlyPlaying && currentTrack != -1) {
                        final Intent trackIntent = new Intent(this, com.mivorio.dev341420.app415676.Podcast30474_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast30474_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(trackIntent);

                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Scroll position and playback state are saved first, so the rebuilt list can
                // return to the same row.
                savePlayerState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // The repeat items need a playlist; without one they are left unhandled and reach the
            // parent class.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String statusText = "";
                // Example: an active service whose now-playing text is "Ep 3" gives "listening to
                // Ep 3" followed by the current item's uri; an inactive service with a current
                // index uses buildNowPlayingText, and an empty result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {

                        statusText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        String streamUrl = currentItem.uri;
                        if (statusText.length() > 0) statusText += " ";
                        statusText += streamUrl;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, statusText);
                handled = true;
                startActivity(i);
                break;
            }
            default:
                break;
        }

        if (handled == false) {
            // Let superclass handle menu option.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds "title (album, artist, date) uri" and leaves out missing parts. Example: title "Ep
     * 1", album "A", artist "B" and no date give "Ep 1 (A, B) uri". With no title only the uri is
     * used, or an empty string when that is empty too. A non-empty result is wrapped in
     * listening_to; an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String partA = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", "+artist;
                        if (hasYear)
                            title += ", "+formatYear(year);
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", "+formatYear(year);
                            }
                        } else if (hasYear) {
                            title += formatYear(year);
                        }
                    }
                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";

                partA = title + audioItem.uri;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    partA = audioItem.uri;
            }
        }

        String listeningTo = partA.length() > 0 ? getString(R.string.listening_to, partA) : "";
        return listeningTo;
    }

    /**
     * Parses the item's date string with DateParser and formats it as an abbreviated date for the
     * current locale.
     */
    private String formatYear(String year) {
        Date date = DateParser.parse(year);
        return DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Remembers the pending sound request and asks the user to open the write-settings screen for
     * this package; the answer comes back through onActivityResult. Declining or cancelling clears
     * the pending request.
     */
    private void requestWriteSettingsAndSetRingtone(final int group, final int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;

        int messageId = R.string.write_settings_permission_request;
        showConfirmDialog(getString(messageId),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(intent, PRE_SDK_23_REQUEST_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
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
        });
    }

    /**
     * When storage permission is already granted the sound is set at once and the pending request
     * cleared; otherwise the runtime request uses the group as its request code, shown after an
     * explanation dialog when the platform says one is due.
     */
    private void requestStorageAndSetRingtone(final int group, final int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int messageId = R.string.file_save_permission_request;

                showConfirmDialog(getString(messageId),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending group is the request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Podcast30474.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            switch (group) {
                case SET_RINGTONE_PAGE_GROUP: {
                    setRingtoneOrSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_SOUND_PAGE_GROUP: {
                    setRingtoneOrSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_SOUND_PAGE_GROUP: {
                    setRingtoneOrSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Maps the request code back to the sound type and sets it only when the first result is a
     * grant; an empty result array, as for an interrupted request, counts as a denial. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PAGE_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_PAGE_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_PAGE_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Returning from the write-settings screen rechecks the permission; when it was granted and a
     * request is pending, the storage step runs next.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PRE_SDK_23_REQUEST_PERMISSION: {
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        requestStorageAndSetRingtone(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    // User did not grant permission to set ringtone.
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs explicit approval; on older versions the
        // permission was granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        }
        // Permission automatically granted.
        return true;
    }

    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as a phone; only PHONE_TYPE_NONE rules the device
        // out.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks storage, playlist, index and item type in that order, each failure showing its own
     * toast, then hands the item, the playlist folder and the sound type to SetRingtoneService.
     * Ringtones additionally need a device with a phone radio; notification and alarm sounds do
     * not.
     */
    private void setRingtoneOrSound(int selectedItem, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedItem))
                    audioItem = playlist.getItem(selectedItem);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if ((isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name used in the toasts; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: "+type);
            }
        }

        return getString(messageId);
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics identify this screen by its toolbar title resource.
        return getString(R.string.Podcast30474_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private static String getEventKey() {
        // Always yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running track info fetch and drops the service reference before the activity goes
     * away, so a late callback finds no task to clear.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * With no refresh item yet, the request is recorded and onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Only expandable playlists react: an EXPANDED manager status triggers a new expansion, and a
     * SAVED status reloads the saved file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast30474_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the playlist manager to load the JSON file if it is no older than maxAgeMilliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent providerIntent = new Intent("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.action.LOAD", null, this,
                Podcast30474_PlaylistManager.class);
        String title = "Podcast30474_playlist.json";
        providerIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", title);
        providerIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(providerIntent);
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying this screen's key, load
     * mode, order, repeat and detail class, then sends the resource array ids to expand from, asks
     * for a save afterwards and starts the spinner; PLAYLIST_EXPANDED or ERROR ends it.
     */
    private void expandPlaylist() {
        Intent providerIntent = new Intent("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30474_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailClassName = EPISODE_CLASS_NAME;
        Podcast30474_PlaylistManager.setCurrentPlaylist(expander.build());

        providerIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30474_track_files);
        providerIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30474_track_titles);
        providerIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30474_track_descriptions);
        providerIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30474_track_types);
        String title = "Podcast30474_playlist.json";
        providerIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", title);
        providerIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(providerIntent);
        startRefreshAnimation();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the status text; the dialog's
     * scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is pending, so its absence after restore
        // means none.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_SHOW_REFRESH_ACTION_PROGRESS, refreshProgressPending);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SAVED_PLAYLIST_CAN_REFRESH, playlistExpandable);

        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The loader running for the info dialog, null when none; onDestroy and the progress dialog's
     * cancel handler cancel it.
     */
    TrackInfoLoader trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Uri of the last stream whose metadata fetch found no server or no status page; volatile so a
     * write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; it is saved as a Parcelable so a recreated activity
     * can finish the request.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Bundle keys for onSaveInstanceState and onCreate; both sides must use the same strings.
     */
    private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String SAVED_SHOW_REFRESH_ACTION_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_CAN_REFRESH = "PlaylistIsExpandable";

    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Intent extra naming the track to play on a fresh launch.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Receives the result of a live stream metadata fetch, updates lastBadHtml and passes the
     * result on to showTrackInfo.
     */
    private class MetadataDownloadCallbacks implements Downloader.DownloadListener2 {

        private AudioItem audioItem;

        MetadataDownloadCallbacks(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        /**
         * An unreachable server or a page that is no status page records this uri as the last
         * failed one, so the next request for it skips the network. An HTTP error is asked again.
         */
        public void onError(String url, int errorCode) {
            if (errorCode == Downloader.ERROR_UNREACHABLE || errorCode == Downloader.ERROR_NOT_STATUS_PAGE)
                lastBadHtml = audioItem.uri;
        }

        /**
         * A result with data clears the record.
         */
        public void onResult(final TrackResult downloadResult) {
            if (downloadResult != TrackResult.empty())
                lastBadHtml = null;
            showTrackInfo(audioItem, downloadResult);
        }
    }

    /**
     * Listener for the asset and stream loaders of non-live items; whatever result arrives, it
     * shows the item with an empty result, so those dialogs list only title and description.
     */
    private class HttpHeadersCallbacks implements TrackInfoLoader.Listener {
        private AudioItem audioItem;

        HttpHeadersCallbacks(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        public void loadingItem(AudioItem audioItem) {
        }

        @Override
        public void onResult(TrackResult result) {
            // Closes the progress dialog at once; showTrackInfo removes it again, which does
            // nothing when it is already gone.
            removeDialog(GETTING_TRACK_INFO);
            showTrackInfo(audioItem, TrackResult.empty());
        }
    }

}
