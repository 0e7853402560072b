/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist comes from
 * Audio47133_PlaylistManager over local broadcasts, or is built straight from resource arrays.
 * PlaylistManagerReceiver installs each loaded or expanded playlist, hands it to the service
 * through syncServicePlaylist and redraws the list. onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so audioService and the
 * receivers are live only between those calls. Row context menus use group ids to pick an action
 * (ringtone, share, cache, track info, playback) and item ids to carry the row index. Shuffle and
 * repeat modes are stored in SharedPreferences and copied into both the activity's and the
 * service's playlists.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev341420.app415676.AudioService.PlaybackState;
import com.mivorio.dev341420.app415676.CacheItem.CacheState;
import com.mivorio.dev341420.app415676.Playlist.AdvanceReason;
import com.mivorio.dev341420.app415676.Playlist.LoadMode;
import com.mivorio.dev341420.app415676.Playlist.RepeatMode;
import com.mivorio.dev341420.app415676.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Rows of the list report clicks and context-menu creation back here through the PlaylistAdapter
 * listener interfaces: onItemClick plays the row, and onCreateItemContextMenu adds the entries
 * that onContextItemSelected later dispatches by group id.
 */
public class Audio47133 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private static boolean enabledFlag = true;

    // Toolbar swatch color, used as the music controls background
    private int toolbarColor;

    /**
     * -1 means the id has not been looked up yet; onCreate fills it from AppInfo, and the share
     * actions use it to name the app when a track gives no text.
     */
    int appNameId = -1;

    /**
     * Set in onCreateOptionsMenu only when needRefresh is true; while it is null,
     * showRefreshAction can only record the request in progressPending.
     */
    private MenuItem refreshItem;
    /**
     * True when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * replays it. It is saved in the instance state so the request survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept; it is set from playlistExpandable in onCreate
     * and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it;
     * onPrepareDialog fills the dialog only while it holds, and onCreate loads the playlist with a
     * zero max age when it was restored as true.
     */
    boolean showingTrackInfo;

    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission or
     * settings round trip, with -1 meaning none. It also serves as the permission request code, so
     * onRequestPermissionsResult can switch on it.
     */
    private int pendingType = -1;
    /**
     * Row index paired with pendingType; both are reset to -1 together whenever the pending action
     * is done, declined or cancelled.
     */
    private int pendingIndex = -1;

    // Current player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list of tracks; onCreate finds it and gives it a LinearLayoutManager, and
     * refreshPlaylistView attaches the adapter on first use.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created once and then reused by showToast, so a new message replaces the text of the visible
     * toast instead of queueing another one.
     */
    private Toast toast = null;

    // Theme controls
    private int activeColor = 0xdfffffff;
    /**
     * Dimmed form of activeColor used for shuffle and repeat icons in their inactive states;
     * applyThemeColors derives it from the toolbar theme background.
     */
    private int indicatorColor = 0xdfffffff;

    // Local Broadcast Manager
    private LocalBroadcastManager localBroadcast;

    // Binders
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, before onServiceConnected runs. It stops onStart from
     * binding twice, and lets onStop unbind a connection that was requested but has not connected
     * yet.
     */
    private boolean bindRequested = false;
    /**
     * Filled in by playbackConnection once bound and set to null in onDestroy; every use checks it
     * for null because button clicks and broadcasts can arrive before the connection is made.
     */
    private AudioService audioService;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Both receivers are created and registered in onStart and are unregistered and set to null in
     * onStop, so a null value means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Cache manager
    private boolean cacheBound;
    /**
     * Filled in by cacheConnection; while it is null, the cache actions in onContextItemSelected
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it, and
     * onPrepareDialog scrolls back to it after layout; fillTrackInfo callers reset it to 0 for a
     * new track.
     */
    int trackInfoScrollY;
    /**
     * Fields from trackTitle to trackDescription are the texts shown by dialog 2. fillTrackInfo
     * writes them and onPrepareDialog reads them; they are saved in the instance state, so the
     * dialog shows the same text after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched. It is set before dialog 3 is shown and cleared when
     * the result dialog is posted, when the fetch is cancelled, or in onDestroy. It is saved in
     * the instance state, so a fetch in progress is started again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The loader currently fetching track details; the progress dialog's cancel and onDestroy both
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Address that isNewHtml compares against; onPrepareDialog sends a live-stream address to the
     * downloader only while it differs. Being volatile, a write from another thread is seen by the
     * UI thread.
     */
    volatile String lastBadHtml;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * The flags from here to shareEnabled decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInActionBar = true;

    // Controls
    private ImageButton playButton;
    /**
     * The button and view fields below are looked up lazily with findViewById and cached.
     * playTrackAt and onStop reset titleView to null, and onStop also resets seekBar, so the next
     * use looks them up again.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitleText, even when no title view exists. It is compared with
     * the no_track string to decide whether the title may be replaced, and it is saved across
     * recreation.
     */
    private String statusText;

    // Playlist refresh
    private boolean playlistExpandable;
    /**
     * Set to true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean configRetained;
    /**
     * True on a fresh start that did not come from a notification. The first of onServiceConnected
     * or refreshPlaylistView to find both a playlist and the service consumes it and starts track
     * 0 if the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Track to start from the "AutoPlayTrack" launch extra; it takes priority over autoPlayPending
     * and is reset to -1 once consumed.
     */
    private int autoPlayIndex = -1;

    // Current playlist
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest downloadRequest;

    /*
     * Service Connection for controlling audio playback.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        /*
         * Called when the connection with the service is established
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service object by casting the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Specify that the service is bound
            serviceBound = true;

            // Refreshes the controls first, so they show the service's position as soon as the
            // binding exists.
            updateSeekAndTime();
            // A service already paused on this playlist resumes the blinking time display that a
            // fresh activity would not otherwise start.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // When the service holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's instance so its current track and state win. An empty
            // or missing service playlist is replaced by the activity's. A different non-empty
            // playlist is left in place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                }
                // Idle means stopped, or paused on some other playlist. Autoplay runs only then,
                // so returning to a session that is already playing or paused on this playlist
                // does not restart it. For example, if the service is paused on this playlist,
                // serviceIdle is false: nothing plays, but the autoplay flags are still cleared.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both flags are cleared after this check, so refreshPlaylistView, which runs the
                // same test, does not start playback a second time.
                if (autoPlayIndex >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
            // the service's modes now that it is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /*
         * Called when the connection with the service is disconnected
         * unexpectedly
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /*
     * Service Connection for controlling the audio cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /*
         * Called when the connection with the service is established
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service object by casting the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // Specify that the service is bound
            cacheBound = true;

            // The cache file is selected before the activity's own cache file is merged into it,
            // so the merge goes into the chosen store.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio47133_cache.dat");
        }

        /*
         * Called when the connection with the service is disconnected
         * unexpectedly
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A pending download request belongs to the lost connection and is dropped with it.
            downloadRequest = null;
        }

    };

    /*
     * Blinks time display when paused
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; the tick rate is
        // set inside BlinkTimer. stopBlink forces the view visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Next visibility to apply; toggled after each tick.
     */
    private boolean blinkVisible = false;

    /*
     * Handler for posting dialog updates.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Moves the seek bar and time label once a second while the service plays. It reposts itself
     * only while isPlaying holds, and stops once seekBar is null, which onStop sets.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int elapsed = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is known; the label then shows
                // "0:00".
                if (elapsed != -1) {
                    seekBar.setProgress(elapsed);
                    setCurrentTimeText(TimeFormatter.formatTime(elapsed));
                } else {
                    seekBar.setProgress(elapsed);
                    setCurrentTimeText("0:00");
                }
                // Keep updating while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, any non-empty album, artist and year
     * follow in brackets, in that order and comma separated: title "Intro", album "Live" and
     * artist "Band" give "Intro (Live, Band)". A remote item then adds a space and its address.
     * Without a title, only the address is used. The result is wrapped in
     * R.string.listening_to; an empty text, as for a null item, gives "", so the callers fall back
     * to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        // hasL, hasA and hasY record which of album, artist and year are non-empty; the bracket is
        // written only when at least one is set.
        String text = "";
        boolean hasL = false;
        boolean hasA = false;
        boolean hasY = false;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String l = item.album;
                String a = item.artist;
                String y = item.year;
                hasL = l != null && l.length() > 0;
                hasA = a != null && a.length() > 0;
                hasY = y != null && y.length() > 0;
                text = title;
                // Only the fields that are present are joined with ", ". With title "Intro" and
                // only artist "Band" set, the result before wrapping is "Intro (Band)"; with none
                // of the three set, no brackets are added at all.
                if (hasL || hasA || hasY) {
                    text += " (";
                    if (hasL) {
                        text += l;
                        if (hasA) {
                            text += ", " + a;
                        }
                        if (hasY) {
                            text += ", " + y;
                        }
                    } else if (hasA) {
                        text += a;
                        if (hasY) {
                            text += ", " + y;
                        }
                    } else if (hasY) {
                        text += y;
                    }
                    text += ")";
                }
                // For remote items the address follows the title part after a single space, so a
                // listener gets a link as well as the name.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores type and index first, because the dialog callbacks and onRequestPermissionsResult
     * read them later. If storage writing is already granted, the action runs at once and the
     * pending values are cleared. Otherwise the system request is made, after an explanation
     * dialog when the platform asks for one. type doubles as the request code.
     */
    private void requestStoragePermissionAndSet(int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only the OK button goes on to the real request; Cancel, any other button and a
                // dismissal clear the pending action.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission (Result comes in onRequestPermissionResult)
                                        ActivityCompat.requestPermissions(Audio47133.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // just request the permission (Result comes in onRequestPermissionResult)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The types mirror the context-menu groups: 1 sets the ringtone, 2 the notification
            // sound, 3 the alarm sound; any other value does nothing but still clears the pending
            // state.
            switch (type) {
                case 1:
                    // Ringtone context menu
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Notification sound context menu
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Alarm sound context menu
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds. onCreate passes 0 while a dialog is being restored and otherwise 86400 *
     * 1000 = 86,400,000 (one day); onRestart passes one day. The answer arrives as a
     * PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.action.LOAD", null, this,
                Audio47133_PlaylistManager.class);
        i.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47133_playlist.json");
        i.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * With a non-empty result, the title gets the stream's current song after a blank line, for
     * example "Radio" then two line breaks then "Song". The stream block lists online status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always emptied, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        String shoutcast;
        // Compares by reference against the empty result, so only that shared instance counts as
        // empty here.
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online.
            shoutcast = getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the task and item first, so a later save no longer asks for the fetch to be redone.
     * The dialog work is posted to uiHandler because listeners may call this from a loader
     * callback. The progress dialog 3 is removed before dialog 2 is shown with the new fields.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL sets the plain
     * shuffle drawable with indicatorColor. Any other mode gets the plain drawable in the
     * indicator color and returns early.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        int newColor;
        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                newColor = indicatorColor;
                break;
            case SHUFFLE:
                newColor = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The activity's playlist is reshuffled each time SHUFFLE is chosen. The service's playlist
     * gets the new mode too, but is reshuffled only when sharesItemsWith finds it does not share
     * items with the activity's. The mode is then stored under PLAYLIST_MODE, which getShuffleMode
     * reads before any playlist value.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean match = playlist != null && servicePlaylist.sharesItemsWith(playlist);
                if (!match) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                e.commit();
            }
        }
        // The menu paths pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable with indicatorColor; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS to the plain one, both tinted with activeColor. Any other mode falls
     * to the default and returns with the indicator tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        int newColor;
        switch (mode) {
            case OFF:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                newColor = indicatorColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                newColor = activeColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                newColor = activeColor;
                break;
            default:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIcon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is told first, then the activity's playlist, then the preference under
     * REPEAT_MODE, which getRepeatMode reads before any playlist value.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument, while
     * cancelListener handles back presses and outside touches, which do not fire either button.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * activity's playlist; otherwise the play button shows. Exactly one of the two is visible when
     * both views exist.
     */
    private void updatePlayPauseButtons(boolean isNowPlaying) {
        boolean isPlaying = isNowPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    /*
     * True when the given address is not the last one recorded as bad.
     */
    private boolean isNewHtml(String html) {
        // A null address counts as not new.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Shows an explanation and, on OK, opens the system screen that grants this package permission
     * to change system settings, with request code 50. onActivityResult picks up the pending
     * action from there. Cancel and dismissal clear it.
     */
    private void requestWriteSettingsAndSet(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent systemSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                systemSettingsIntent.setData(Uri.parse("package:"
                                        + "com.mivorio.dev341420.app415676"));
                                startActivityForResult(systemSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the active color from the foreground color that suits the toolbar theme's
     * background. If no toolbar theme resolves, activeColor keeps its previous value, starting at
     * 0xdfffffff. indicatorColor starts equal to activeColor and is dimmed against the theme
     * background when a theme exists. The colors are then applied to every control that can be
     * found.
     */
    private void applyThemeColors(int newActiveColor) {
        // Find current theme color
        if (newActiveColor == -1) {
            // Get current toolbar color, in case we are using the default theme
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, resId));
                newActiveColor = color;
                activeColor = color;
            }
        } else {
            activeColor = newActiveColor;
        }

        indicatorColor = activeColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, resId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * which is a RingtoneManager type. Each failure shows its own long toast: no mounted storage,
     * no playlist, an invalid row, or a live-stream item. getRingtoneTypeName throws for types
     * other than alarm, notification and ringtone, so only those three may be passed.
     */
    private void setRingtoneFromItem(int i, int which) {
        boolean hasStorage = isExternalStorageMounted();
        if (!hasStorage) {
            Toast.makeText(Audio47133.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio47133.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones can only be set on a device with a phone radio
                if (hasCellularRadio() || which != 1) {

                    // The item, its playlist folder and the type go to SetRingtoneService, which
                    // does the work in the background; its outcome is broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(Audio47133.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", which);
                    startService(intent);
                } else {
                    Toast.makeText(Audio47133.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio47133.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio47133.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. If the permission was granted and a
        // full pending action exists, the flow continues to the storage permission step; otherwise
        // the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermissionAndSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor first, then takes the track from the adapter, so nothing plays
     * without an adapter. Nothing plays without a service either, although the cursor has already
     * moved. The play action is sent with startService so playback keeps running after the
     * activity unbinds. The connection is bound here when not yet bound, and onServiceConnected
     * refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selectedTrack = pa != null ? (AudioItem) pa.getItem(index) : null;
        if (selectedTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setPlayFromCache(false);

                Intent starter = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                starter.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", index);
                startService(starter);
                // Dropped so the next title update looks the view up again.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(starter, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekAndTime();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int which) {
        int resId;
        switch (which) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when no title view exists, so the text can be restored after
     * recreation.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int i) {
        // A negative index means no row, and nothing happens.
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action code (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the row index as its item id, which onContextItemSelected decodes. An
     * invalid row gets no menu. A row without an item gets a generic title and no track-info
     * entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in setRingtoneFromItem.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle onClick event for a view.
     *
     * @param v the clicked view.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Hands the activity's playlist to the service and starts the play action at the
            // current index, or at 0 when no playlist exists.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent starter = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                starter.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                starter.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                startService(starter);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go through startService with the service's action names, so the
            // service handles them on its own intent path.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves to the previous track; otherwise only
            // the local cursor moves and the list is redrawn to show it.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter rva =
                            playlistView.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio47133.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, and
            // otherwise the local cursor moves with a manual advance reason.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter rva =
                            playlistView.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio47133.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL turns shuffle off, so the button toggles between the
            // two modes.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onCreateItemContextMenu; -1 marks items that
        // did not come from a row menu, and those go to the superclass.
        int i = item.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Ringtone context menu
                if (ringtoneEnabled) {
                    // System-settings write access is needed first and storage access second;
                    // without the first, the settings screen is opened and onActivityResult
                    // continues the chain.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(groupId, i);
                    } else {
                        requestWriteSettingsAndSet(groupId, i);
                    }
                }
                break;

            case 2:
                // Notification sound context menu
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(groupId, i);
                    } else {
                        requestWriteSettingsAndSet(groupId, i);
                    }
                }
                break;

            case 3:
                // Alarm sound context menu
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(groupId, i);
                    } else {
                        requestWriteSettingsAndSet(groupId, i);
                    }
                }
                break;

            // Shares the row's text as plain text, falling back to "listening to" plus the app
            // name when the row yields no text.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String body;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            body = text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Records the row's item and shows the progress dialog 3; onPrepareDialog starts the
            // actual fetch.
            case 6:
                // Track Info (title)
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(i);
                    if (ai != null) {
                        trackInfoItem = ai;
                        showDialog(3);
                    }
                }
                break;

            // Queues a download without autoplay, either directly through the bound cache service
            // or, when unbound, by starting AudioCacheService with the address.
            case 12:
                // Add AudioItem to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent starter = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                starter.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                starter.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                                startService(starter);
                            } else {
                                cacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                }
                break;

            // Downloads the row and then plays it. A PendingIntent for the service's play action
            // carries the row index, playlist id, manager prefix, title and a second PendingIntent
            // that reloads the playlist file. The cache service fires it when the download
            // completes. Each PendingIntent gets a fresh IdGenerator request code, so the two
            // cannot match and replace each other.
            case 11:
                // Download the AudioItem with autoplay
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist pl = playlist;
                            final String title = audioItem.title;
                            Intent starter =
                                    new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
                                            this, AudioService.class);
                            starter.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", i);
                            starter.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                starter.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID",
                                        pl.id);
                            }
                            starter.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio47133_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                starter.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                    Audio47133_PlaylistManager.createLoadIntent(
                                            this, "Audio47133_playlist.json");
                            starter.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent playbackIntent = PendingIntent.getService(this,
                                    requestCode, starter, 0);
                            if (playbackIntent != null) {
                                if (cacheService == null) {
                                    Intent extra = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    extra.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                    extra.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                    extra.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT",
                                            playbackIntent);
                                    startService(extra);
                                } else {
                                    cacheService.startDownload(audioItem.uri, false, true, playbackIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent path for it.
            case 13:
                // Cancel AudioItem download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Removes the row's cached file, directly or through an intent when the cache service
            // is not bound.
            case 19:
                // Delete AudioItem from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent starter = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            starter.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                            startService(starter);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Both groups start playback of the row at once.
            case 14:
            case 15:
                // Play AudioItem immediately
                playTrackAt(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, like stop below, applies only when the row is the current track of the
            // playlist that the service holds; for any other row nothing is sent.
            case 16:
                // Send the pause action if the item is the current one
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 17:
                // Stop playback
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            // For the service's current row, playback seeks to 0. For any row, the cache entry's
            // stored number for its address is set to 0 when the cache service is bound. The list
            // is redrawn only when one of these happened.
            case 18:
                // Reset the play time to start of the track
                if (audioService != null && playlist != null) {
                    boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                    boolean isUpdate = false;
                    if (isPlayable) {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(i), 0);
                        }
                        isUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setEntryInt(playlist.getUri(i), 0);
                        isUpdate = true;
                    }
                    if (isUpdate) {
                        RecyclerView.Adapter rva =
                                playlistView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event, even when its checks made it do nothing.
        return true;
    }

    /**
     * Handle the creation of this activity and its user interface.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets up the layout, so the views looked up below exist only after this
        // call.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio47133_activity_title);

        // The music controls layout is inflated into the stub. View.NO_ID as inflated id keeps the
        // inflated layout's own id. If inflation gives no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Find the RecyclerView by id.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Restore the previously serialized activity state, if any.
        boolean dialog = false;
        // dialog becomes true when the track info dialog was showing or a details fetch was in
        // progress, which later makes loadPlaylist ask for a zero max age.
        if (savedInstanceState != null) {
            dialog |= showingTrackInfo = savedInstanceState.getBoolean(P_SHOWINGTRACKINFO);
            lastBadHtml = savedInstanceState.getString(P_LASTBAD7HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(P_GETTINGTRACKINFO);
            dialog |= (trackInfoItem != null);

            trackTitle = savedInstanceState.getString(P_TRACKINFOTITLE);
            trackAlbum = savedInstanceState.getString(P_TRACKINFOALBUM);
            trackArtist = savedInstanceState.getString(P_TRACKINFOARTIST);
            trackYear = savedInstanceState.getString(P_TRACKINFOYEAR);
            trackShoutcast = savedInstanceState.getString(P_TRACKINFOSHOUTCAST);
            trackDescription = savedInstanceState.getString(P_TRACKINFODESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(P_TRACKINFOSCROLLY, 0);

            statusText = savedInstanceState.getString(P_STATUSTEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(P_PROGRESSPENDING);
            needRefresh = savedInstanceState.getBoolean(P_NEEDREFRESH);
            playlistExpandable = savedInstanceState.getBoolean(P_PLAYLISTEXPANDABLE);
        }

        // Find autoplay track index, if any
        Intent intent = getIntent();
        boolean forceStart = false;
        if (intent != null) {
            // The autoplay track is read only on a fresh start, so recreation does not replay it;
            // a launch from the notification also turns off the default autoplay of track 0.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            forceStart = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !forceStart;

        // When the manager is idle, an expandable playlist is loaded through it and its reply
        // comes by broadcast. Otherwise the playlist is built at once from the four resource
        // arrays, with the stored modes and the class name as id, and shown.
        if (!Audio47133_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load playlist if task is not already in progress.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio47133_track_types,
                    R.array.Audio47133_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !dialog) {
                    maxAgeMillis = 86400 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist directly from resources.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.key = "Audio47133/playlist_17";
                Playlist.PlaylistExpander tracks =
                        builder.fromResources(this,
                                R.array.Audio47133_track_files,
                                R.array.Audio47133_track_titles,
                                R.array.Audio47133_track_descriptions,
                                R.array.Audio47133_track_types);
                tracks.loadMode = LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start, find out whether the playlist is expandable
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio47133_track_types,
                                R.array.Audio47133_track_files);
                needRefresh = playlistExpandable;
            }
            // Task in progress, indicate that
            if (Audio47133_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details and clears showingTrackInfo when OK or cancel closes it; dialog
     * 3 is an indeterminate progress dialog while details load. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                ret = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                ret = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running loader and clears the
                        // item, so the fetch is not redone after recreation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                ret = super.onCreateDialog(id);
                break;
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when sharing is not
        // shown there.
        if (shareInActionBar) {
            MenuItem i = menu.findItem(R.id.share);
            if (i != null) {
                i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (i != null) {
                    i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    i.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while a refresh applies; progress requested before the menu
        // existed is shown now, and without refresh the item and its reference are removed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same ad layout once the delayed load is signalled.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a details fetch still running, so it cannot post a dialog to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle the selection of an item from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                String body;
                // Before the service has prepared a track, the text comes from the playlist's
                // current item. After that it comes from the service's now-playing text, ignoring
                // the no-track placeholder, with the address added for remote items. An empty
                // result falls back to the app name.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title == null || title.length() == 0 ||
                            title.equals(getString(R.string.no_track))) {
                        text = "";
                    } else {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                body = text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                startActivity(intent);
                ret = true;
                break;

            // The scroll position is saved before expansion, so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                ret = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                ret = true;
                break;

            // Shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Audio47133.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                ret = true;
                break;

            // ret stays false for the shuffle items, so the superclass also sees them after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items act and count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
        }
        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll, playback state name and current index are written each time the
        // activity leaves the foreground.
        saveListState();
        configRetained = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section of the dialog (artist, album, year, stream details, description)
                // has a heading, a divider line and a text view. A section is shown when its field
                // is non-empty and hidden with View.GONE otherwise, so empty fields leave no gap.
                // A missing title shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackTitle != null
                                && trackTitle.length() > 0 ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackDescription != null
                            && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out. It happens only when a description is
                            // present.
                            final ScrollView sv = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // A live stream whose address differs from lastBadHtml is fetched by Downloader,
                // and otherwise shows empty details at once. An asset item has its file read by
                // AssetInfoTask. Any other item goes to StreamTrackInfoTask. A null item only
                // removes the progress dialog.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // Do asynchronous load
                            trackInfoItem = item;
                            Downloader task = new Downloader(new TrackDownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfoDialog(item, TrackResult.empty());
                        return;
                    }
                    trackInfoItem = item;
                    TrackInfoLoader.Listener handler = new TrackInfoLoader.Listener() {
                        @Override
                        public void onResult(TrackResult result) {
                            showTrackInfoDialog(item, result);
                        }
                    };
                    // Do asynchronous load
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(handler);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            if (playlist == null) {
                                throw new IOException("Playlist not loaded");
                            }
                            String audioFolder = playlist.folder;
                            // The path inside the assets is the playlist folder and the item
                            // address joined by "/": folder "audio" and address "a.mp3" give
                            // "audio/a.mp3", and an empty or null folder leaves "a.mp3".
                            String fullPath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, TrackResult.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamTrackInfoTask task = new StreamTrackInfoTask(handler);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu =
                    shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu entry that matches the stored mode each time the menu opens,
                // so the radio choice follows changes made from the buttons.
                int id = R.id.shuffle_mode_off;
                ShuffleMode mode = getShuffleMode();
                if (mode != ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem m = shuffleMenu.findItem(id);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu =
                    repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                // OFF and any other value keep the default repeat_mode_off entry.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem m = repeatMenu.findItem(id);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the pendingType that requestStoragePermissionAndSet used; only a
        // granted first result performs the action, and an empty result array counts as refused.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Ringtone operation
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Notification sound operation
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Alarm sound operation
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after any result, so a later grant cannot reuse a stale
        // row index.
        pendingType = -1;
        pendingIndex = -1;
    }

    /* Called if activity is not destroyed before calling onStart */
    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's status decides the next step: EXPANDED expands
        // again, SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio47133_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400 * 1000);
            }
        }
    }

    /**
     * Restore previous state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that the configuration is being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration as retained; onPause sets the flag back to false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save current state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is in progress, so onCreate can show the dialog
        // again and redo the fetch.
        if (trackInfoItem != null) {
            outState.putParcelable(P_GETTINGTRACKINFO, trackInfoItem);
        }
        outState.putString(P_LASTBAD7HTML, lastBadHtml);
        outState.putBoolean(P_SHOWINGTRACKINFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // trackInfoScrollY is not saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(P_TRACKINFOSCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(P_TRACKINFOTITLE, trackTitle);
        outState.putString(P_TRACKINFOALBUM, trackAlbum);
        outState.putString(P_TRACKINFOARTIST, trackArtist);
        outState.putString(P_TRACKINFOYEAR, trackYear);
        outState.putString(P_TRACKINFOSHOUTCAST, trackShoutcast);
        outState.putString(P_TRACKINFODESCRIPTION, trackDescription);
        outState.putBoolean(P_PROGRESSPENDING, progressPending);
        outState.putBoolean(P_NEEDREFRESH, needRefresh);
        outState.putBoolean(P_PLAYLISTEXPANDABLE, playlistExpandable);
        outState.putString(P_STATUSTEXT, statusText);
    }

    /**
     * Binds the audio service and registers the receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on each start, so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start Audio Playback Service (bind to it) and message handler.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent starter = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this,
                    AudioService.class);
            starter.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            bindService(starter, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only when it is not
        // registered yet, pairing with the unregister calls in onStop.
        if (audioReceiver == null) {
            IntentFilter bf = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            bf.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bf.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            bf.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            bf.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, bf);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter srf = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            srf.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            srf.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, srf);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter pf = new IntentFilter(
                    "com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pf.addAction("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pf.addAction("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pf.addAction("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pf.addAction("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.ERROR");
            pf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, pf);
            }
        }
        // Brings the controls up to date with the service, or resets them if it is not connected
        // yet.
        updateSeekAndTime();
    }

    /**
     * Saves the playlist, unbinds the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save changes in the playlist unless it is currently being saved or expanded.
        if (playlistExpandable && !Audio47133_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            // Unbinds even when the connection was only requested, because bindService was called
            // in that case too.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping seekBar stops progressRunnable at its next tick, because it does nothing when
        // seekBar is null.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio47133_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newRawToolbarColor) {
        // -1 means no swatch color, so the music controls keep their background; the raw color
        // still goes to applyThemeColors, where -1 means derive from the theme.
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(newRawToolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set the content view to the main activity layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Seeds the manager through setLastPlaylist with a playlist carrying the key, stored modes and
     * class-name id, then asks it to expand using the four track resource arrays and save the file
     * afterwards. Progress is shown until a PLAYLIST_EXPANDED or expansion error broadcast hides
     * it.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist
        Intent i = new Intent("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio47133_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.key = "Audio47133/playlist_17";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio47133_PlaylistManager.setLastPlaylist(builder.build());

        // Track resource arrays
        i.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio47133_track_files);
        i.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio47133_track_titles);
        i.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio47133_track_descriptions);
        i.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio47133_track_types);

        // Set file name used by Audio Playlist Manager Service
        i.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
                "Audio47133_playlist.json");

        // Flag the need to save the playlist after expansion
        i.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showRefreshAction();
    }

    /*
     * Refresh the playlist view using the playlist adapter. If the adapter does
     * not exist, it is created.
     */
    private void refreshPlaylistView() {
        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only give it the new playlist. The saved scroll position is restored after
        // that. The same autoplay rules as onServiceConnected are applied when the service is
        // present, so whichever comes second consumes the flags.
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio47133));
        } else { // Refresh playlist adapter context
            PlaylistAdapter pa =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // Restore scroll position to the last visited position.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Plays only when the service is stopped, or paused on another playlist; the flags are
            // cleared either way.
            if (autoPlayIndex >= 0) {
                Playlist sp = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(sp);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist sp = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(sp);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /*
     * Hands the current playlist to the audio service, keeping the service's
     * current track and state when both describe the same playlist.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded playlist. If the service's playlist
        // already matches the activity's, only the playback state is copied. If it is a different
        // playlist, the method returns without handing anything over. Otherwise the service's
        // current track is located in the loaded list and the list goes to the service.
        if (audioService != null && loaded != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.ensureInitialized();
                if (!sp.matches(playlist)) {
                    if (!sp.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's own index is kept only while it points, in the loaded list, at
                    // the item being played. Otherwise that item is searched for in the loaded list,
                    // first by item and then by address, because the loaded copy may be reordered
                    // or rebuilt.
                    int idx = sp.getCurrentIndex();
                    // For example, the service's index is 3 but item 3 of the loaded list is not
                    // the service's current item: indexOf finds the item at 5, and the loaded
                    // list's current index becomes 5. If neither search finds it, idx stays -1 and
                    // the loaded index is left as it was.
                    if (idx == -1 ||
                            !AudioItem.areSame(loaded.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            idx = loaded.indexOf(ai);
                            if (idx == -1) {
                                // Fall back to matching by address
                                idx = loaded.indexOfUri(ai.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (loaded.isValidIndex(idx)) {
                        loaded.setCurrentIndex(idx);
                    }
                }
                // The service's playback state is copied so the list draws the right play or pause
                // state for its current track.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 0;
        }
    }

    /**
     * Get shared preferences for this activity.
     *
     * @return preferences.
     */
    private SharedPreferences getPrefs() {
        // Holds the stored shuffle and repeat modes under a fixed file name.
        return getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
        // are used only when no preferences object is returned.
        RepeatMode ret = loadRepeatMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = RepeatMode.OFF;
            }
        }
        return ret;
    }

    private ShuffleMode getShuffleMode() {
        // As with repeat, the stored value or its SEQUENTIAL default is returned whenever
        // preferences exist, and the fallbacks apply only without them.
        ShuffleMode ret = loadShuffleMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text names no RepeatMode
            // constant.
            ret = RepeatMode.valueOf(s);
        }
        return ret;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            ret = ShuffleMode.valueOf(s);
        }
        return ret;
    }

    private void restoreScrollPosition() {
        // Activity-private preferences; without a stored "listIndex" the list scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Set scrolled to index of first fully visible item.
            int in = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (in == -1) {
                in = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", in);
                    if (playlist != null) {
                        // The playback state name and current index are stored next to the scroll
                        // position when a playlist exists.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this activity's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime grant exists for writing settings, so the answer is always
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? android.provider.Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a radio, so the ringtone
        // entry stays available.
        return (tm != null) ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String fileName) {
        // A file name alone is resolved to a path by the cache service, so the check needs a bound
        // service and a non-empty name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Without the menu item, only the request is recorded in progressPending, and
     * onCreateOptionsMenu shows progress once the item exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void updateSeekAndTime() {
        // The seek bar is looked up on each call. When the service is missing or holds another
        // playlist, everything resets to zero with the no-track title and the list is redrawn.
        // Otherwise the bar takes the track's duration as its maximum and the current position.
        // The title changes only when none is set or it shows no-track. The once-a-second updater
        // starts while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(this.getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter
                    = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null || statusText == null ||
                    statusText.equals(this.getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            String text = "0:00";
            int elapsed = audioService.getCurrentPosition();
            // -1 from the service means no position is known, shown as 0 progress and "0:00"; a
            // duration of -1 also shows "0:00".
            if (elapsed != -1) {
                seekBar.setProgress(elapsed);
                text = TimeFormatter.formatTime(elapsed);

            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(text);

            text = "0:00";
            int total = audioService.getDuration();
            if (total != -1) {
                text = TimeFormatter.formatTime(total);
            }
            setTotalTimeText(text);

            // Keep updating while playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is set on every call. A user drag seeks the service only while it holds
        // this playlist, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar sBar, int progress,
                                                boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }

            }

            @Override
            public final void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar arg0) {
            }

        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The manager reads the playlist from setLastPlaylist, so it is set just before the save
        // request is sent.
        Intent starter = new Intent(
                "com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.action.SAVE", null, this,
                Audio47133_PlaylistManager.class);
        starter.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
                "Audio47133_playlist.json");
        Audio47133_PlaylistManager.setLastPlaylist(playlist);
        startService(starter);
    }

    /**
     * Stop the blink on the current timer display
     */
    private void stopBlink() {
        // Does nothing until the time view has been looked up.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The keys below name the values that onSaveInstanceState writes and onCreate reads back;
     * renaming one loses that value across recreation.
     */
    private final static String P_LASTBAD7HTML = "LastBad7Html";
    private final static String P_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private final static String P_TRACKINFOTITLE = "TrackInfoTitle";
    private final static String P_TRACKINFOALBUM = "TrackInfoAlbum";
    private final static String P_TRACKINFOARTIST = "TrackInfoArtist";
    private final static String P_TRACKINFOYEAR = "TrackInfoYear";
    private final static String P_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private final static String P_TRACKINFODESCRIPTION = "TrackInfoDescription";
    private final static String P_GETTINGTRACKINFO = "GettingTrackInfo";
    private final static String P_TRACKINFOSCROLLY = "TrackInfoScrollY";
    private final static String P_PROGRESSPENDING =
            "StartProgressWhenActionReady";
    private final static String P_NEEDREFRESH = "NeedRefreshAction";
    private final static String P_PLAYLISTEXPANDABLE = "PlaylistIsExpandable";
    private final static String P_STATUSTEXT = "StatusText";


    /**
     * SetRingtoneReceiver receiver class.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * PlaylistManagerReceiver receiver class.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the manager's results. LOADED installs the new playlist, hands it to the
         * service, redraws and saves it. NOT_LOADED starts an expansion. EXPANDED installs the
         * result and hides progress. An ERROR with ERROR_EXPANDING status also hides progress.
         * SAVED needs no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds this activity's previous one. In that case the new playlist is
                // pushed to the service below.
                boolean isCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the swap and put onto the loaded playlist, so a
                // loaded file cannot change the user's shuffle and repeat choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded =
                        Audio47133_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The controls and blinking time are brought in line with the service once the
                    // new playlist is in place.
                    updateSeekAndTime();
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded =
                        Audio47133_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorStatus =
                        intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus s = PlaylistStatus.valueOf(errorStatus);
                    switch (s) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }

    }

    /**
     * AudioCacheService receiver class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Syncs the cache entry states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read from the background thread.
         */
        Audio47133 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns TRUE when any cache entry or list state changed. With the service connected,
            // each row's downloaded flag is checked against the file on storage, queued downloads
            // resume when allowed, stale playing states become STOPPED, and the current row gets
            // the player's state. Without the service only the file checks run. The loop stops
            // early when cancelled.
            Playlist playlist = activity.playlist;
            boolean listRefreshNeeded = false;

            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty placeholder item stands in for
                    // the current one.
                    AudioItem currentItem = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A row marked downloaded whose file is gone or whose storage is
                            // unavailable loses the mark. A DOWNLOADED state without the mark gets
                            // the mark when the file exists, or falls back to NONE.
                            if (cacheItem.downloaded) {
                                // Clear the flag if the cached file is gone
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setEntryFlag(url, false);
                                    listRefreshNeeded = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setEntryFlag(url, true);
                                } else {
                                    activity.cacheService.setEntryState(url, CacheState.NONE);
                                }
                                listRefreshNeeded = true;
                            }
                            CacheState state = cacheItem.state;
                            // Queued downloads resume only when StorageUtils allows downloading.
                            // PLAYING or STREAMING states left on any item that is not the current
                            // track of this playlist are set to STOPPED.
                            if (canDownload && state == CacheState.QUEUED) {
                                // Resume queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isCurrent)) {
                                activity.cacheService.setEntryState(url, CacheState.STOPPED);
                                listRefreshNeeded = true;
                            }
                        }

                        // Reflect the player state on the current track
                        if (isPlaylistPlaying && isCurrent) {
                            CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheState.STREAMING;
                                } else {
                                    playState = CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheState.PAUSED;
                            }
                            activity.cacheService.setEntryState(url, playState);
                            listRefreshNeeded = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // Same file checks as the connected case: a downloaded row whose file
                            // is still there and a row not in the DOWNLOADED state are skipped,
                            // and any other row changes and requests a redraw.
                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setEntryFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setEntryFlag(url, true);
                                } else {
                                    activity.cacheService.setEntryState(url, CacheState.NONE);
                                }
                            }
                            listRefreshNeeded = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return listRefreshNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or a missing list
            // view leaves the list as it is.
            Boolean listRefreshNeeded = (Boolean) result;
            if (!isCancelled()
                    && listRefreshNeeded.booleanValue() && activity.playlistView != null) { // Refresh playlist adapter context
                RecyclerView.Adapter pa = activity.playlistView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * AudioService Receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds this activity's playlist, so messages
         * about another playlist do not touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                // Preparing shows the service's now-playing text, the pause button and zero time.
                // Playing refreshes everything from the service. Paused shows the play button and
                // blinks the time. Stopped resets bar and time and blanks a real title. After
                // every state change the list is redrawn.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            String playerMessage = audioService.getNowPlayingText();
                            setTrackTitleText(playerMessage);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekAndTime();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                RecyclerView.Adapter rva =
                        playlistView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, and the bar and label jump to it.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String posStr = TimeFormatter.formatTime(pos);
                    setCurrentTimeText(posStr);
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.mivorio.dev341420.app415676.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track placeholder. A real text that arrives while
                // the service is stopped is blanked when the current title is not the placeholder,
                // matching the Stopped case above.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if (!"com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }

    }

}
