/*
 * Shows a track list with a player bar whose buttons, seek bar and context menu send action
 * intents to AudioService. The service is also bound, so its state and playlist can be read
 * directly. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded, expanded and saved by Audio47332_PlaylistManager; that manager's local broadcasts
 * install the result and reconcile it with the service's playlist. onStart binds the service and
 * registers three local receivers, and onStop undoes both, while AudioServiceReceiver keeps the
 * bar in step with playback. Context actions set system sounds after permission steps, share,
 * manage cache downloads or show track details, and shuffle and repeat modes persist in
 * preferences.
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

import java.io.File;
import java.io.IOException;

import com.mivorio.dev341420.app415676.CacheItem.CacheState;

/**
 * The activity is its own click listener for the player bar buttons and receives the adapter's
 * item-click and context-menu callbacks. It also receives the ad-load and toolbar-swatch
 * callbacks, so the list rows, the controls and the toolbar colour all report back to this one
 * object.
 */
public class Audio47332 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.ToolbarSwatchListener  {

    /* Internal constants */

    private static final int REQUEST_CA_WRITE_RINGTONE = 1;
    /**
     * These three codes serve three purposes: they are the values stored in pendingPermissionType,
     * the request codes passed to ActivityCompat.requestPermissions, and the cases that
     * requestSetSound and onRequestPermissionsResult switch on. Changing one value changes all
     * three uses together.
     */
    private static final int REQUEST_CA_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_CA_WRITE_ALARM = 3;

    /**
     * This is the request code for the system write-settings screen started by
     * requestWriteSettingsPermission. onActivityResult matches it to resume the pending sound
     * request, and it must stay distinct from the codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These are ids for the legacy showDialog mechanism. The progress dialog starts the info
     * loader in onPrepareDialog. When the loader finishes, showTrackInfo removes the progress
     * dialog and shows DIALOG_TRACK_INFO with the collected fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean enabled = true;

    /** set the ActivityHelper for this activity **/
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Assigned in onCreate. Several methods call recyclerView.getAdapter() without a null check,
     * so they depend on onCreate having set this field first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Status fields */
    int appNameId = -1;

    /**
     * Holds the last text given to setTrackTitle, even when the title view was missing. It is
     * saved across recreation and compared with the no_track string to decide whether a real title
     * is already shown.
     */
    private String statusText;

    /**
     * progressWhenReady is true when a refresh started before the refresh menu item existed;
     * onCreateOptionsMenu then starts the animation late. needRefresh decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;

    /* Playlist and track fields */
    private Playlist playlist;
    /**
     * When true, the playlist comes from the manager service's file rather than straight from
     * resources. This controls saving in onStop, reloading in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * While true, refreshList and the service connection start track 0 if the service is idle.
     * Both places clear this flag after they act.
     */
    private boolean refreshPending;

    /**
     * Overwritten in every onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /* Audio service fields */

    private int autoPlayTrack = -1;

    /**
     * Taken from the binder in PlayerConnection, so it is null before the first connection and
     * after onDestroy. Every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * bindRequested is set before bindService so that onStart and playTrack do not bind twice
     * while a connection is pending. serviceBound is set once the connection arrives. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    /* Cache service fields */

    private AudioCacheService cacheService;
    /**
     * cacheBound is set by cacheConnection. cacheHolder is only cleared, on disconnect, and
     * cacheService is checked for null at each use instead of this flag.
     */
    private boolean cacheBound;
    private CacheRequest cacheHolder;
    /**
     * A running cache sync task is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /* Player UI fields */

    private SeekBar seekBar;
    /**
     * These views are looked up lazily by setTrackTitle, setCurrentTime and setTotalTime. onStop,
     * playTrack and refreshPlayerUi reset titleView or seekBar so that the next update finds the
     * current view again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* Track info fields */

    private View trackInfoView;
    /**
     * The track info dialog's contents and scroll offset live in these fields. onSaveInstanceState
     * writes them out and onCreate reads them back, so onPrepareDialog can refill a dialog that
     * the system recreates.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose details are being loaded. A non-null value means the progress dialog still
     * has work to do, and it is saved as a parcelable so loading can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info loader. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and showTrackInfo clears it when results arrive.
     */
    TrackInfoLoader pendingTask;
    /**
     * Holds the uri of the last live stream whose status page failed as not-a-status-page or
     * unreachable. isNewHtml compares against it so that this uri is shown without fetching it
     * again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. The OK button and cancelling both clear
     * it, and onPrepareDialog leaves the view unfilled when it is false.
     */
    boolean showingTrackInfo;

    /* Broadcast receiver fields */

    private LocalBroadcastManager broadcastManager;

    /* Other fields */

    private Toast toast = null;

    /**
     * Both colours are replaced by applyToolbarColors. normalColor tints the transport buttons and
     * time or title text, while activeColor tints the shuffle and repeat indicators.
     */
    private int normalColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;

    /**
     * toolbarColor keeps the last swatch colour applied to the controls background.
     * retainingConfig is set when a non-configuration instance is retained and cleared in onPause.
     */
    private int toolbarColor;
    private boolean retainingConfig;

    /**
     * Created with the activity on the main thread, so work posted here from loader callbacks and
     * from showTrackInfo runs on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /* Menu fields */

    private MenuItem refreshItem;

    /* User preference fields */

    private boolean ringtoneEnabled = true;
    /**
     * Each flag both decides whether its context menu item is added and is checked again when the
     * item is selected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled gates the context menu share action. shareAsAction decides whether the toolbar
     * share item is pinned as an action or removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Set from the default display in onCreate.
     */
    private int displayRotation = -1;

    /** Indicates what kind of system sound to set. */
    private int pendingPermissionType = -1;

    /** The index of the track to set as a system sound. */
    private int pendingPermissionIndex = -1;

    /* Blink fields */

    private boolean titleBlinkVisible = false;

    /**
     * A single instance is used for every bindService and unbindService call, because unbinding
     * needs the same connection object that was bound.
     */
    private PlayerConnection playerConnection = new PlayerConnection();

    /**
     * When connected, the service is read from the binder's serviceRef. The main cache file is
     * selected first and the activity's own cache file is merged into it afterwards, so the merge
     * lands in the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Open the cache files
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio47332_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheHolder are reset here, and cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /** Toggles the visibility of the current time while playback is paused */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it. Starting from false, the first
            // tick hides the time, the second shows it, and so on, which makes the time blink
            // while paused.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the playback position once and reschedules itself one second later through the seek
     * bar, but only while the service reports playing. The loop therefore ends by itself on pause
     * or stop, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar, so a callback already posted ends the loop here instead of
            // touching a stale view.
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none, and the label then reads 0:00 instead
            // of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio47332_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** set the content view for this activity */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event" on every call, since the input string is a fixed literal.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /** Called when user selects an item in the playlist */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are dropped here so that playTrack never receives one.
        if (position < 0) {
            return;
        }

        // Play the track
        playTrack(position);
        // Event name and title are computed but not sent anywhere
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Called when user long clicks an item in the playlist */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item's group id encodes the action and its item id carries the track position.
        // onContextItemSelected decodes both. The info item (group 6) is added only when the
        // position has an item.
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {

            // Title for context menu
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {

            // Title only for context menu
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        }

        // Ringtone
        if (ringtoneEnabled && hasTelephony()) {
            // The ringtone entry needs a device with telephony, as judged by hasTelephony.
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        // Notification
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // Alarm
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /** Called when user selects an item from the context menu for the playlist. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item ID holds the position of the selected track
        int id = menuItem.getItemId();
        // An item id of -1 cannot be a track position, so such items go straight to the
        // superclass.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 handle download,
        // cache and playback actions for the same position. Unknown groups fall to the default
        // case.
        int group = menuItem.getGroupId();
        Intent intent;
        AudioItem item;

        switch (group) {

            /* Set the ringtone from the selected item */
            case 1: {
                if (ringtoneEnabled) {
                    // If system settings can already be written, requestSetSound goes on to the
                    // storage permission step. Otherwise the user is first asked to allow writing
                    // settings, and the type and position are remembered so onActivityResult can
                    // resume the request.
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_CA_WRITE_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CA_WRITE_RINGTONE, id);
                    }
                }
                break;
            }

            /* Set the notification sound from the selected item */
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_CA_WRITE_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CA_WRITE_NOTIFICATION, id);
                    }
                }
                break;
            }

            /* Set the alarm from the selected item */
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_CA_WRITE_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CA_WRITE_ALARM, id);
                    }
                }
                break;
            }

            /* Send the selected item's description as a Share intent */
            case 4: {
                if (shareEnabled) {
                    // The intent is built only when the playlist has an item at this position.
                    // Otherwise a toast explains the failure and nothing is started. When
                    // describeItem returns "", the text falls back to listening_to with the app
                    // name.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            String text = describeItem(item);
                            String selectedUri = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, selectedUri);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Show track info
            case 6: {
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start loading. When it is null, that
                        // dialog removes itself.
                        pendingItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            // Download and play
            case 11: {
                if (playlist == null) {
                    break;
                }
                item = playlist.getItem(id);
                // Live streams and items that cannot be downloaded are skipped silently, with no
                // toast.
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }

                // The play intent and the playlist-load intent each get a fresh request code from
                // IdGenerator. This stops the two PendingIntents, or an earlier one, from being
                // treated as the same intent and replaced.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;

                // This play intent is not sent now. It is wrapped in a PendingIntent handed to the
                // download, so the cache service can start playback of index id once the file is
                // cached. The intent also carries a pending intent that reloads the playlist file
                // for the service.
                Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", Audio47332_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
                }
                Intent playlistIntent = Audio47332_PlaylistManager.createLoadIntent(this, "Audio47332_playlist.json");
                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                PendingIntent action = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (action != null) {
                    // With a bound cache service the download starts directly. Otherwise the cache
                    // service is started with a DOWNLOAD action and the autoplay extras carry the
                    // same pending play intent.
                    if (cacheService != null) {
                        cacheService.startDownload(item.uri, false, true, action);
                    } else {
                        intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", action);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Download to cache
            case 12: {
                if (playlist == null) {
                    break;
                }
                item = playlist.getItem(id);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }

                // The download is queued without autoplay, either directly through the bound
                // service or through a DOWNLOAD intent whose AUTOPLAY extra is false.
                if (cacheService == null) {
                    intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                } else {
                    cacheService.downloadFile(item.uri, false);
                    break;
                }
                startService(intent);
                break;
            }

            // Cancel a download
            case 13: {
                // Cancelling a download needs a bound cache service, so the request is dropped
                // when there is none.
                if (playlist == null || cacheService == null) {
                    break;
                }

                item = playlist.getItem(id);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
                break;
            }

            // Play track
            case 14:                    // current track
            // Both group ids lead to the same playTrack call.
            case 15: {                  // other tracks
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause track
            case 16: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // Pause and stop act only when the service is playing this playlist and the
                // selected position is its current track. For any other row the selection does
                // nothing.
                if (! playlist.isSamePlaylist(audioService.getPlaylist()) || ! playlist.isCurrentIndex(id)) {
                    break;
                }
                audioService.playerType = 0;
                audioService.setPlayFromCache(false);
                // Pause the playing track
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            // Stop track
            case 17: {
                if (audioService == null || playlist == null) {
                    break;
                }
                if (! playlist.isSamePlaylist(audioService.getPlaylist()) || ! playlist.isCurrentIndex(id)) {
                    break;
                }
                audioService.playerType = 0;
                audioService.setPlayFromCache(false);
                // Stop the playing track
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            // Reset track position
            case 18: {
                // For the track now playing, the service seeks to zero and the cached position is
                // reset. For any other track only the cached position is reset, which needs the
                // cache service. The list is redrawn only when something changed.
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setEntryInt(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete from cache
            case 19: {
                if (playlist == null) {
                    break;
                }
                item = playlist.getItem(id);
                if (item == null) {
                    break;
                }
                // Deletion goes directly to a bound cache service, or else through a DELETE intent
                // that starts it.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(item.uri);
                    break;
                }
                intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
                startService(intent);
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group reports the selection as consumed, even when an early break skipped
        // the action.
        return true;
    }

    @Override
    public void onClick(View view) {
         if (view == null) {
             return;
         }
         int id = view.getId();

         Intent intent;
         if (id == R.id.play) {
             // The service is handed this playlist and told to play its current index, or index 0
             // when there is no playlist. Without a connected service the press does nothing.
             if (audioService != null) {
                 audioService.setPlaylist(playlist);
                 audioService.playerType = 0;
                 intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                 intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                 intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                 startService(intent);
                 getEventName();
                 getActivityTitleForAnalytics();
             }

         } else if (id == R.id.pause) {
             if (audioService != null) {
                 intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                 startService(intent);
             }
         } else if (id == R.id.stop) {
             if (audioService != null) {
                 intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                 startService(intent);
             }
         } else if (id == R.id.prev) {
             // When the service is playing this playlist, it moves to the previous track itself.
             // Otherwise only the local current index moves and the list is redrawn, and nothing
             // starts playing.
             if (isPlayingCurrentPlaylist()) {
                 intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                 startService(intent);
             } else if (playlist != null) {
                 playlist.previous();
                 RecyclerView.Adapter adapter = recyclerView.getAdapter();
                 if (adapter != null) {
                     adapter.notifyDataSetChanged();
                 }
             } else {
                 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
             }

         } else if (id == R.id.next) {
             // This is the same split as previous: the service advances when it plays this
             // playlist, and otherwise the local playlist advances as a manual step.
             if (isPlayingCurrentPlaylist()) {
                 intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                 startService(intent);
             } else if (playlist != null) {
                 playlist.next(Playlist.AdvanceReason.MANUAL);
                 RecyclerView.Adapter adapter = recyclerView.getAdapter();
                 if (adapter != null) {
                     adapter.notifyDataSetChanged();
                 }
             } else {
                 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
             }

         } else if (id == R.id.indicator_shuffle) {
             // The button toggles between the two shuffle modes, and setShuffleMode shows the
             // matching message.
             if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                 setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
             } else {
                 setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
             }
         } else if (id == R.id.indicator_repeat) {
             Playlist.RepeatMode repeatMode = getRepeatMode();
             // Each press moves one step in the cycle OFF to ONE_TRACK to ALL_TRACKS and back to
             // OFF. For example, a press while in ONE_TRACK switches to ALL_TRACKS and shows
             // repeating_all_songs.
             switch (repeatMode) {
                 case OFF: {
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                 }
                 case ONE_TRACK: {
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                 }
                 case ALL_TRACKS: {
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                 }
                 default:
                     break;
             }
         }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction the share item is always shown in the toolbar with its icon.
        // Otherwise it is removed, so the share case in onOptionsItemSelected cannot be reached.
        if (shareAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh that started before
        // the menu existed starts its animation now, through showRefreshIcon.
        if (needRefresh) {
            // Keep the refresh menu item so its progress state can be shown
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Returns the ShuffleMode from shared preferences if they are available. Otherwise, returns null. */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        // Returns null only when getPrefs gives no preferences object. With preferences present, a
        // missing key yields SEQUENTIAL, so the fallbacks in getShuffleMode are reached only
        // without preferences. A stored string that is not a constant name makes valueOf throw.
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retval = Playlist.ShuffleMode.valueOf(mode);
        }
        return retval;
    }

    /** Returns the Shuffle Mode */
    private Playlist.ShuffleMode getShuffleMode() {
        // The order of precedence is saved preference, then the local playlist, then the service,
        // then SEQUENTIAL.
        Playlist.ShuffleMode retval = readSavedShuffleMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /** Returns the RepeatMode from shared preferences if they are available. Otherwise, returns null. */
    private Playlist.RepeatMode readSavedRepeatMode() {
        // Works like readSavedShuffleMode: a missing key yields OFF, and null is returned only
        // when no preferences object exists.
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(mode);
        }
        return retval;
    }

    /** Returns the Repeat Mode */
    private Playlist.RepeatMode getRepeatMode() {
        // The order of precedence is saved preference, then the local playlist, then the service,
        // then OFF.
        Playlist.RepeatMode retval = readSavedRepeatMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    /**
     * The local playlist is reshuffled whenever shuffle is switched on. The service's playlist
     * gets the same mode but is reshuffled only when it shares no items with the local one, or
     * when there is no local playlist. The mode is then shown on the button, persisted and
     * announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesItemsWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a following read through getShuffleMode sees the
                // new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * The mode is applied to the service first and then to the local playlist, shown on the
     * indicator and persisted. A null or empty message shows no toast, as with the menu items.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon and tints it with activeColor. SHUFFLE keeps the
     * current drawable and tints it with normalColor. The view is looked up each time, so this
     * does nothing before the controls are inflated.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = activeColor;
                break;
            case SHUFFLE:
                color = normalColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat icon tinted with activeColor. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain icon. For those two modes the tint applied last,
     * after the switch, is normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = normalColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = normalColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changed;
        switch (item.getItemId()) {

        // This item only reports that there is no current track, whatever the playback state.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            changed = true;
            break;
        }

        // The scroll position is saved first, so the list can return to it once the expanded
        // playlist arrives and refreshList runs.
        case R.id.refresh: {

             // Save the list position
             saveListPosition();

             // Update the list
             expandPlaylist();

             getEventName();
             getActivityTitleForAnalytics();
             changed = true;
             break;
        }

        // The three repeat items take effect only with a playlist. Without one, changed stays
        // false and the superclass gets the item.
        case R.id.repeat_mode_all: {
             if (playlist != null) {
                 setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                 changed = true;
             } else {
                 changed = false;
             }
             break;
        }

        case R.id.repeat_mode_off: {
             if (playlist != null) {
                 setRepeatMode(Playlist.RepeatMode.OFF, null);
                 changed = true;
             } else {
                 changed = false;
             }
             break;
        }

        case R.id.repeat_mode_single: {
             if (playlist != null) {
                 setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                 changed = true;
             } else {
                 changed = false;
             }
             break;
        }

        // If the service has a prepared track, its now-playing text is used unless it equals
        // no_track, and a remote item's uri is appended. For example, "Song" with a remote uri
        // gives listening_to("Song") followed by a space and the uri. Otherwise the local current
        // item is described, and the final fallback names the app.
        case R.id.share: {
             String selectedUri = "";
             Intent intent;

             // Get the currently playing track name and URL
             String title;
             AudioItem audioItem;
             if (audioService != null && audioService.isPrepared()) {
                 title = audioService.getNowPlayingText();
                 if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                     selectedUri = getString(R.string.listening_to, title);
                 }
                 audioItem = audioService.getCurrentItem();
                 if (audioItem != null && audioItem.isRemote()) {
                     if (selectedUri.length() > 0) {
                         selectedUri += " ";
                     }
                     selectedUri += audioItem.uri;
                 }
             } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                 selectedUri = describeItem(playlist.getCurrentItem());
             }

             // Send the text as a Share intent
             if (selectedUri.length() == 0) {
                 selectedUri = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
             }

             intent = new Intent(Intent.ACTION_SEND);
             intent.setType("text/plain");
             intent.putExtra(Intent.EXTRA_TEXT, selectedUri);
             startActivity(intent);
             changed = true;
             break;
        }

        // The shuffle items apply their mode but leave changed false, so the superclass still sees
        // the selection.
        case R.id.shuffle_mode_off: {
             setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
             changed = false;
             break;
        }

        case R.id.shuffle_mode_on: {
             setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
             changed = false;
             break;
        }

        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            changed = true;
            break;
        }

        default:
             changed = false;
        }
        // The superclass is consulted only for items not handled above, or handled with changed
        // left false.
        return (changed || super.onOptionsItemSelected(item));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returning from the write-settings screen resumes the remembered sound request when writing
     * is now allowed. Otherwise the pending type and index are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If canWriteSettings() is still false, the user denied permission
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestSetSound(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The loader is cancelled so its callback cannot show dialogs for a destroyed activity, and
     * the service reference is dropped.
     */
    @Override
    public void onDestroy() {
         if (pendingTask != null) {
             pendingTask.cancel(true);
             pendingTask = null;
         }
         pendingItem = null;
         audioService = null;
         super.onDestroy();
    }

    /**
     * Saving here stores the scroll position and playback state every time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides what happens: EXPANDED runs
        // a new expansion, and SAVED reloads the file with the same max age that onCreate uses
        // when no info dialog is involved.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio47332_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
         super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This marks that the activity is being recreated with retained state. onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The key names written here must match those read in onCreate, including "LastBad7Html" and
     * "GettingTrackInfo".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);

         if (pendingItem != null) {
             outState.putParcelable("GettingTrackInfo", pendingItem);
         }
         outState.putString("LastBad7Html", lastBadHtml);
         outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
         // The scroll offset is read live from the dialog's scroll view only while the info dialog
         // is showing. Otherwise the last stored trackInfoScrollY is not written.
         if (showingTrackInfo && trackInfoView != null) {
             View scrollView = trackInfoView.findViewById(R.id.scrollview);
             if (scrollView != null) {
                 trackInfoScrollY = scrollView.getScrollY();
                 outState.putInt("TrackInfoScrollY", trackInfoScrollY);
             }
         }
         outState.putString("TrackInfoTitle", trackTitle);
         outState.putString("TrackInfoAlbum", trackAlbum);
         outState.putString("TrackInfoArtist", trackArtist);
         outState.putString("TrackInfoYear", trackYear);
         outState.putString("TrackInfoShoutcast", trackShoutcast);
         outState.putString("TrackInfoDescription", trackDescription);
         outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
         outState.putBoolean("NeedRefreshAction", needRefresh);
         outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
         outState.putString("StatusText", statusText);
    }

    /**
     * Each granted code sets the sound for the remembered position with the matching
     * RingtoneManager type. A denial or an empty result does nothing. The pending type and index
     * are cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CA_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CA_WRITE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CA_WRITE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from being refilled
                        // or restored after a later recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                retval = builder.create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                retval = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog so it is rebuilt fresh next
                // time. When no task is pending the cancel changes nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                retval = super.onCreateDialog(id);
            }
        }
        return retval;
    }

    /**
     * For the info dialog, each of the five sections is filled when its field is non-empty.
     * Otherwise its heading, divider line and text are all set to GONE. For the progress dialog,
     * this is where loading starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A dialog restored while showingTrackInfo is false keeps whatever views it
                // already had.
                if (! showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView;

                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast (icecast) metadata
                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Extra info/description
                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // With nothing to load, for example after recreation when loading had finished,
                // the dialog is removed by a posted runnable. The removal then runs after the
                // current prepare call has returned.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    return;
                }

                // Live streams fetch their status page through Downloader unless this uri already
                // failed. A uri that already failed goes straight to the dialog with an empty
                // result.
                if (item.type.isLiveStream()) {
                    // Skip stream info pages that already failed
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Downloader.DownloadListener2 callback = new Downloader.DownloadListener2() {
                            @Override
                            public void onError(String url, int errorCode) {
                                // Only these two error codes mark the uri as bad. Other errors
                                // leave it to be tried again next time.
                                if (errorCode == Downloader.ERROR_NOT_STATUS_PAGE || errorCode == Downloader.ERROR_UNREACHABLE) {
                                    lastBadHtml = item.uri;
                                }
                            }

                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        Downloader taskRunner = new Downloader(callback);
                        pendingTask = taskRunner;
                        taskRunner.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                pendingItem = item;

                TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                    @Override
                    public void onResult(TrackResult result) {
                        showTrackInfo(item, result);
                    }
                };
                // Asset items are read through a file descriptor from the app's assets. If opening
                // fails, the pending state is cleared and the dialog is shown, through a post,
                // with an empty result.
                if (item.isAsset()) {
                    AssetInfoTask taskRunner = new AssetInfoTask(callback);
                    pendingTask = taskRunner;

                    try {
                        String relativeFilePath = item.uri;
                        // The path is the playlist folder joined to the item's uri. For example,
                        // folder "music" and uri "a.mp3" give "music/a.mp3", and a null or empty
                        // folder leaves the uri as it is.
                        String folder = playlist != null ? playlist.folder : Playlist.folderOf("Audio47332/playlist_8");
                        String path = folder != null && ! "".equals(folder) ? folder + "/" + relativeFilePath : relativeFilePath;
                        taskRunner.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Any other item loads its details from its uri with StreamTrackInfoTask.
                    StreamTrackInfoTask taskRunner = new StreamTrackInfoTask(callback);
                    pendingTask = taskRunner;
                    taskRunner.execute(new String[]{item.uri});
                }
                break;
            }
        }
    }

    /** Save the list position and the audio state, so that they can be restored the next time the screen is displayed */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition() returns -1 if there is no visible item
        if (layoutManager == null) {
            // Before onCreate sets the layout manager there is no position to save, so the method
            // returns early.
            return;
        }
        // -1 means no row is fully visible, and position 0 is stored instead. This uses the
        // activity's own preferences, a separate file from getPrefs.
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == -1) {
            firstItem = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", firstItem);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /** Scrolls the list to the saved position */
    private void restoreListPosition() {
        // The saved index is reused as is. With nothing saved, the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /** Asks the playlist manager to expand the playlist */
    private void expandPlaylist() {
        // The expander describes the playlist: its key, automatic load mode, the current modes and
        // an id equal to this class's name. It is registered as the manager's current playlist
        // before the service starts. The intent passes the resource arrays and file name and asks
        // the manager to save after expanding, and PLAYLIST_EXPANDED reports the result.
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio47332_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio47332/playlist_8";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        // The playlist is set before startService so the manager finds it when it handles the
        // EXPAND intent.
        Audio47332_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47332_track_files);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47332_track_titles);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47332_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47332_track_types);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47332_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    /** Run this on the UI thread. */
    private void refreshList() {
        // The adapter is created on the first call and given the new playlist on later calls, and
        // the saved scroll position is restored. With a connected service, the requested track is
        // then played, or track 0 when a refresh is pending.
        if (recyclerView == null) {
            return;
        }

        /* Set the new playlist for the UI */
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio47332));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        /* Restore the list position */
        restoreListPosition();

        boolean matches;
        if (playlist == null || audioService == null) {
            return;
        }

        // Play the track that was requested before the playlist was ready
        if (autoPlayTrack >= 0) {
            matches = playlist.isSamePlaylist(audioService.getPlaylist());
            // Because && binds tighter than ||, playback starts when the service is stopped, or
            // when it is paused on a different playlist. A paused service on this same playlist is
            // left alone.
            if (audioService.isStopped() || audioService.isPaused() && !matches) {
                playTrack(autoPlayTrack);
            }
            // The requested track is consumed once, whether or not it was played.
            autoPlayTrack = -1;
        } else {
            if (!refreshPending) {
                return;
            }
            matches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !matches) {
                playTrack(0);
            }
        }
        refreshPending = false;
    }

    // Preferences //

    private SharedPreferences getPrefs() {
        // This named preferences file holds the shuffle and repeat modes. It is separate from the
        // getPreferences file used for the list position.
        return getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Starts the progress animation in the refresh button, or marks it to start once the menu is ready */
    private void showRefreshIcon() {
        // Expanding the refresh item's action view shows its progress. Without a menu item yet,
        // progressWhenReady is set so onCreateOptionsMenu can start it later.
        boolean refreshDone = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshDone = true;
        }
        progressWhenReady = ! refreshDone;
    }

    /** Stops the animated Refresh icon and marks the Refresh button as showing */
    private void hideRefreshIcon() {
        // Collapsing the action view stops the progress, and the flag is cleared so a later menu
        // build does not restart it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /** Sets up the player UI with the current state of the audio service */
    private void refreshPlayerUi() {

        // If there is no seek bar, the UI is not set up
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call because onStop nulls it. Without it the
        // controls are not inflated and there is nothing to update.
        if (seekBar == null) {
            return;
        }

        // When the service is not playing this playlist, the bar is reset: the seek bar is
        // disabled at zero, the play button shows, both times read 0:00, the title is no_track and
        // blinking stops.
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else {

            seekBar.setEnabled(true);

            // Duration and position are only read once the service reports the track prepared.
            // Until then the bar stays enabled at zero.
            if (audioService.isPrepared()) {

                seekBar.setMax(audioService.getDuration());

                // Track title
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // The service title replaces the shown one only when nothing has been set yet
                    // or the current text is no_track.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Progress bar
                int position = audioService.getCurrentPosition();
                String text;
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }

                setCurrentTime(text);

                // Duration
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

                // If playing, update the progress bar
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                seekBar.setProgress(0);
            }

            // Seek when the user drags the seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // A new listener replaces the old one on each refresh. User drags seek the service
                // only while it plays this playlist, but the time label follows the thumb either
                // way.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });

            // Show play or pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A playing service counts only when it plays this playlist. Exactly one of the play and pause
     * buttons is visible after the call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns true if audioService is not null and playlist is not null and the service is playing the current playlist */
    private boolean isPlayingCurrentPlaylist() {
        // The playlists are compared with isSamePlaylist, not by reference.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Plays the track at the specified position through the audio service */
    private void playTrack(int index) {
        // The local current index moves even when nothing can be played. Playback needs both an
        // adapter item at the index and a connected service. If the service is not yet bound, the
        // play intent is also used to bind, and the UI refresh then comes from onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already be set by onCreate, since it is used here without a check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayFromCache(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next title update look the view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    // Request system sound permissions //

    /** Requests WRITE_EXTERNAL_STORAGE permission, if necessary, then sets the system sound. */
    private void requestSetSound(int type, int index) {
        // The type and position are stored first, because the storage request completes later in
        // onRequestPermissionsResult, which reads them. Once the permission is granted, the sound
        // is set at once and the pending values are cleared.
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display a dialog with more info. The user can either allow with the system dialog or cancel.

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show the system permissions dialog
                                ActivityCompat.requestPermissions(Audio47332.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        switch (type) {
            case REQUEST_CA_WRITE_RINGTONE: {
                setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_CA_WRITE_NOTIFICATION: {
                setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_CA_WRITE_ALARM: {
                setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /** Starts SetRingtoneService to set the track at the specified index as a system sound */
    private void setSystemSound(int index, int soundType) {
        // The checks run in order: external storage mounted, a playlist present, a valid index, a
        // track that is not a live stream, and telephony when a ringtone is wanted. Each failure
        // shows a toast and stops. On success SetRingtoneService receives the item, the playlist
        // folder and the sound type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so for a type of 99 the message is "Invalid type: 99".
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate write-settings permission, so writing always counts as
        // allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
        // device without it.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * On OK the system write-settings screen opens for this package, and its result comes back
     * under REQUEST_WRITE_SETTINGS. Cancel, the negative button or dismissing the dialog drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        // Show a dialog asking if user wants to allow or deny
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Shows an OK/Cancel dialog to confirm an action. Both buttons are sent to confirmListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share confirmListener, which must switch on the button id to tell OK from
        // Cancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A single Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing another.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the longest acceptable file age in
     * milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.action.LOAD", null, Audio47332.this, Audio47332_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47332_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is registered with the manager before the SAVE intent is sent, so the save
     * writes this playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.action.SAVE", null, Audio47332.this, Audio47332_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47332_playlist.json");
        Audio47332_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes the service use the given playlist, moving its current track to the track the service is playing
     * when both refer to the same playlist.
     */
    private void adoptServicePlaylistState(Playlist newPlaylist) {
        // Both callers assign the new playlist to the field first. When the service's playlist is
        // the same playlist in a different object, its current track is carried over to the new
        // list. For example, if the service's index 3 no longer holds the playing item in the new
        // list and the item sits at 5, the new list's current index becomes 5.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only when it points, in the new list, at the
                // item being played. Otherwise the item is looked up in the new list, first as an
                // item and then by its uri.
                if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The service's playback state is copied whenever it has a playlist, whether or not
            // the index was moved.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still reflects
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Resets the seek bar and the current time to the start */
    private void resetProgress() {
        // onStop nulls seekBar, so it is looked up again before resetting.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The check needs a bound cache service and a non-empty name, and the full path comes from the
     * cache service.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Binding uses a START intent and happens only when neither bound nor already requested. Each
     * receiver is registered only while its field is null, and onStop nulls them, so every onStart
     * registers a fresh set. The player bar is then drawn from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set the player type using the default setting
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent sintent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, Audio47332.this, AudioService.class);
            sintent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            bindService(sintent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // broadcastManager is set in onCreate, which always runs before onStart.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register SetRingtoneService broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Set up the player UI with the current state of the audio service
        refreshPlayerUi();
    }

    /**
     * The blinker toggles the current time until stopBlinking is called.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping leaves the time visible, wherever the blink cycle was. If the time view was never
     * looked up, the blinker is not stopped here.
     */
    private void stopBlinking() {
        if (titleBlinker == null || currentTimeView == null) {
            return;
        }
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Example: title "Song", album "A", year "2001" gives "Song (A, 2001)". With no title, the uri
     * is used and no details are added. Web uris are appended after a space. The result is
     * wrapped in listening_to, or "" when there is no text.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() == 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details follow the title in the order album, artist, year, joined by commas. For
                // example, artist "B" and year "1999" with no album give "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                // Only remote items get their uri appended after the title and details.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The pending fields are cleared at once on the calling thread. The dialog work is posted so
     * it runs on the UI thread: the progress dialog is removed, the fields are filled and the info
     * dialog is shown. Artist, album and year are always cleared, and the description comes from
     * the item.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                String shoutcast;
                // TrackResult.empty() is compared by reference, so only that exact object counts
                // as no result.
                if (result != null && result != TrackResult.empty()) {
                    String newLine = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        // A non-empty song title goes below the item title, after a blank line.
                        trackTitle = item.title + newLine + newLine + result.getSongTitle();
                    } else {
                        trackTitle = item.title;
                    }
                    // A non-zero status shows the stream as online. Listener counts and bitrate
                    // follow, one per line.
                    shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                            + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine
                            + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine
                            + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine
                            + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                } else {
                    trackTitle = item.title;
                    shoutcast = "";
                }
                trackShoutcast = shoutcast;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * A null uri never counts as new, so live items with no uri are not fetched.
     */
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no swatch colour. The controls background then keeps its colour, but the icon
     * colours are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionBarIconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(actionBarIconColor);
    }

    /**
     * With -1 the normal colour is the foreground that contrasts with the themed toolbar
     * background. activeColor starts equal to it and becomes a dimmed variant whenever the toolbar
     * theme attribute resolves. The colours are then applied to each control that exists.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, attrResId));
            }
        } else {
            normalColor = color;
        }
        activeColor = normalColor;
        int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            activeColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, attrResId), normalColor);
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(normalColor);
        }
    }

    /**
     * The submenu entries are checked to match the current modes as getShuffleMode and
     * getRepeatMode resolve them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem;
        SubMenu subMenu;
        MenuItem subItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An expandable playlist is saved unless a save is already under way. The cache task is then
     * cancelled, the service unbound and the three receivers unregistered, so onStart can rebind
     * and re-register.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio47332_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind
        if (serviceBound || bindRequested) {
            // The same playerConnection instance used for binding must be passed here.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister audio service broadcast receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister SetRingtoneService broadcast receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager broadcast receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Set UI members to null
        titleView = null;
        // With seekBar null, a progressUpdater callback still posted ends without rescheduling.
        seekBar = null;

        // Remove the progress icon if showing
        hideRefreshIcon();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio47332_activity_title);

        // The player bar is inflated from a ViewStub. NO_ID keeps the ids from the inflated
        // layout, which the button lookups below depend on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The lookups must follow the stub inflation, because the buttons exist only after it.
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
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size is fixed regardless of its content changes, so notifyDataSetChanged
        // redraws rows without remeasuring the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved once, for the share fallback texts.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingInfo;
        // A saved pendingItem also counts as showing info, so the playlist load below uses max age
        // 0 when a dialog is coming back.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a recreated activity does not start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // Get the current playlist
        if (! Audio47332_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio47332_track_types, R.array.Audio47332_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistFile(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio47332/playlist_8";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio47332_track_files,
                        R.array.Audio47332_track_titles, R.array.Audio47332_track_descriptions, R.array.Audio47332_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio47332_track_types, R.array.Audio47332_track_files);
            }
            if (Audio47332_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the default color in case we don't get a swatch from the background image
        applyToolbarColors(-1);
    }

    /** Gets a reference to the audio service and syncs the playlist with it. */
    private class PlayerConnection implements ServiceConnection {

        /**
         * After the connection, the bar is redrawn and blinking starts if this playlist is paused.
         * If the service holds the same non-empty playlist, its object is adopted so both sides
         * share one instance; with none or an empty one, the service gets ours. Then autoplay or a
         * pending refresh may start a track.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Get the playlist that the service is playing
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                }

                // Play the track that was requested before the service was connected
                boolean startAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track takes priority over a pending refresh. Both are consumed
                // here, so refreshList will not play them again.
                if (autoPlayTrack >= 0) {
                    if (startAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    if (startAutoPlay) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }

            // Set the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators are drawn only now because the modes may come from the service's
            // playlist.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared, and audioService keeps pointing at the disconnected
            // service.
            serviceBound = false;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results from SetRingtoneService are not acted on
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Handles broadcasts from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * updateService decides whether the new playlist is pushed into the service. It becomes
         * false when there is no service, or when the service holds a different playlist, so
         * playback of another list is not replaced.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // && binds tighter than ||, so a service with no playlist still gets the new one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // The modes are read before the playlist is replaced, so the user's choice carries
                // over to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio47332_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptServicePlaylistState(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            // When the file could not be loaded, the playlist is expanded instead, and the reply
            // comes as PLAYLIST_EXPANDED.
            if ("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // This follows the same steps as PLAYLIST_LOADED without saving, since expandPlaylist
            // asked the manager to save after expanding. The refresh progress stops even when no
            // playlist came back.
            if ("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio47332_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptServicePlaylistState(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshIcon();
                return;
            }

            // Only ERROR reaches this branch. ERROR_EXPANDING stops the refresh progress, and
            // other statuses are ignored.
            if (!"com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusExtra = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshIcon();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(key)) {
                    // Preparing shows the new title and the pause button and resets progress
                    // before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped resets the bar and shows play. The title is blanked unless it
                    // already reads no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing redraws the whole bar, which also restarts the once-a-second
                    // progress updates.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play and makes the current time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Row states depend on playback, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {

                // Position broadcasts move the seek bar and the time label directly. A missing
                // extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }

            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped and a title is already shown blanks the title instead.
                String text = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if (!"com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {

                // The error message from the service replaces the title, and a missing message
                // leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    /** Syncs the cache states of the playlist's tracks with the cache and the player */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground and onPostExecute read everything through this reference, so it has to be
         * set before the task is executed.
         */
        Audio47332 activity;

        /**
         * Walks the playlist and reconciles each cache entry with the files on storage and with
         * the player. Downloaded flags are corrected, queued downloads start when allowed, and
         * stale play states are replaced. The result is a Boolean telling whether any entry
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, activeItem is the empty item, so no
                    // row is treated as the one playing.
                    boolean isLiveTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = isLiveTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if (activity.cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // Take an entry flagged downloaded whose file is gone or whose
                                // storage is unavailable: its flag is cleared. For an entry in
                                // state DOWNLOADED with the flag unset, the flag is set when the
                                // file exists, and otherwise the state falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setEntryFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setEntryState(fromUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed,
                                // skipping live streams and items that cannot be downloaded. A
                                // PLAYING or STREAMING entry that is not the active item becomes
                                // STOPPED.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (! isLiveTrack || ! isActiveItem)) {
                                    activity.cacheService.setEntryState(fromUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active item gets STREAMING, PLAYING or PAUSED from the service.
                            // When the service is neither playing nor paused, the entry is left as
                            // it was.
                            if (isLiveTrack && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setEntryState(fromUri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setEntryState(fromUri, CacheState.PLAYING);
                                    }
                                } else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setEntryState(fromUri, CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, nothing is playing; only the download states are checked
                    int playlistLength = activity.playlist.size();
                    // Each entry whose downloaded flag or DOWNLOADED state disagrees with the file
                    // on storage is corrected. Entries that already agree are skipped without
                    // marking a change.
                    for (int i = 0; i < playlistLength && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setEntryFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setEntryState(fromUri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and some entry changed, and
         * only while the activity still has a list view.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
