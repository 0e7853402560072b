/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, sharing, track
 * info and ringtone setting through the bound AudioService and AudioCacheService. onStart binds
 * both services and registers four local broadcast receivers. onStop saves the playlist when it is
 * expandable, unbinds, unregisters and clears the cache service field. The playlist is either
 * built from resource arrays in onCreate or delivered by Podcast30473_PlaylistManager to
 * PlaylistManagerReceiver, which runs syncWithServicePlaylist and refreshList on it. Ringtone
 * requests pass through a write-settings step and then a storage-permission step;
 * pendingPermissionGroup and pendingPermissionRequest carry the request across the asynchronous
 * dialogs between them.
 */
package com.mivorio.dev341420.app415676;

import android.Manifest.permission;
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
 * The activity is its own adapter listener: PlaylistAdapter row taps arrive in onItemClick and
 * long presses in onCreateItemContextMenu, while the ad and toolbar swatch callbacks arrive in
 * onDelayedAdLoad and onToolbarSwatchReady.
 */
public class Podcast30473 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {
    // Context menu groups
    private static final int MENU_SET_AS_RINGTONE = 1;
    /**
     * Each context-menu entry uses one of these values as its group id and the row's playlist
     * position as its item id, so onContextItemSelected switches on the group and reads the track
     * from the item id.
     */
    private static final int MENU_SET_AS_NOTIFICATION = 2;
    private static final int MENU_SET_AS_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_GET_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // Permission request codes
    private static final int PERMISSION_REQUEST_STORAGE_FOR_RINGTONE = 1;
    /**
     * The storage request codes share the values of the ringtone, notification and alarm menu
     * groups, 1 to 3. checkStoragePermission can therefore pass the group straight to
     * requestPermissions, and onRequestPermissionsResult maps the code back to a RingtoneManager
     * type.
     */
    private static final int PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_ALARM = 3;
    /**
     * Sent with startActivityForResult for the system write-settings screen; onActivityResult
     * looks for this code before it resumes the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GET_INFO is the indeterminate progress dialog whose onPrepareDialog starts the
     * lookup, and DIALOG_TRACK_INFO is the result dialog that onPrepareDialog fills from the track
     * fields.
     */
    private static final int DIALOG_GET_INFO = 3;

    /**
     * Static, so it applies to every instance; when false, onCreateItemContextMenu leaves out both
     * download entries for uncached remote tracks.
     */
    private static boolean allowDownloadMenu = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it, and the share
     * actions use it for the fallback "listening to" text.
     */
    int appNameId = -1;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Filled by audioConnection.onServiceConnected and cleared only in onDestroy, so almost every
     * use first checks it for null.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection.onServiceConnected and set to null in onStop; the helpers that
     * query cache state return false or fall back to service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * -1 in both fields means no ringtone request is waiting. They keep the menu group and track
     * index while the rationale dialog, the settings screen or the system permission prompt is
     * open, and they are reset when the user declines, cancels or the request completes.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionRequest = -1;
    
    // Playlist-related variables
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from a notification. onServiceConnected or
     * refreshList consumes it once to start track 0.
     */
    private boolean startPlayback;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start only; -1
     * means none, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    // Variables for track info display
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched, or null. It is saved as "GettingTrackInfo", so a lookup
     * interrupted by recreation is started again when the progress dialog is prepared.
     */
    AudioItem pendingTrack;
    /**
     * Vertical scroll of the track-info text in pixels. onSaveInstanceState reads it from the view
     * and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * The running lookup task. Cancelling the progress dialog or destroying the activity cancels
     * it; showTrackInfo and cancelTrackInfoLookup drop it.
     */
    TrackInfoLoader infoLoader;
    /**
     * Uri of the last live stream whose status page could not be read; it is kept across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    // Playlist expander variables
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * All four receivers are registered through this process-local manager, so only broadcasts
     * sent through LocalBroadcastManager inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart registers only null
     * ones, and onStop unregisters and nulls them, so repeated starts never register a receiver
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The refresh action item, held only while the options menu exists and needRefresh is true;
     * showRefreshItem and hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh progress was requested before refreshItem existed. onCreateOptionsMenu
     * then starts it, and the flag is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefresh;

    // List state
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * cacheStarted is set when the start and bind are issued, and cacheBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in flight is undone too.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Only one CacheStatusTask is kept. Each place that starts a new one first cancels the
     * previous, and onStop cancels it.
     */
    private Podcast30473.CacheStatusTask infoTask;
    private CacheRequest cacheListener;
    private View trackInfoView;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so quick taps on the repeat indicator replace the
     * text instead of queueing new toasts.
     */
    private Toast toast = null;
    
    private int unsetTrackIndex = -536870913;
    private int unsetSeekValue = -536870913;
    /**
     * progressUpdater and the POSITION_CHANGED broadcast update the bar only while this is
     * non-null; onStop clears it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * serviceStarting marks a bind request in flight and serviceBound a live connection. onStart
     * and playTrack bind only when both are false; onStop unbinds when either is true and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches read by onContextItemSelected and onCreateItemContextMenu; a disabled
     * action's menu selection is consumed without doing anything.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareVisible = true;
    /**
     * Visibility phase for the elapsed-time blink; it flips on every blinkRunnable run.
     */
    private boolean blinkOn = false;
    private TextView titleView;
    /**
     * Last status or error text shown in the title view; it is saved as "StatusText" and shown
     * again in onCreate.
     */
    private String statusText;
    /**
     * Created with the thread that constructs the activity, the UI thread, so work that
     * showTrackInfo posts from loader callbacks touches dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Last toolbar colour reported by onToolbarSwatchReady; a report of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Wraps buildPlayIntent in a PendingIntent that starts AudioService. The caller passes a fresh
     * request code: PendingIntents with the same code and matching intent are reused with their
     * old extras when flags are 0, which would replay another track index.
     */
    static PendingIntent buildServicePendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY action for AudioService with the track index, player type 2 and the playlist
     * manager prefix. The playlist id is added only for a non-null playlist and the title only
     * when it is non-empty. It also nests a PendingIntent for the playlist manager's load intent
     * on the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30473_PlaylistManager.getPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast30473_PlaylistManager.createLoadIntent(context, "Podcast30473_playlist.json");
        // The nested PendingIntent gets its own IdGenerator code, so it does not collide with the
        // outer PendingIntent or with earlier ones.
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Each run shows the elapsed-time view when blinkOn was true and hides it when false, then
     * flips the flag, so runs alternate visibility. Until currentTimeView has been found, a run
     * does nothing and blinkOn keeps its value.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the share text from a track. Example: title "Ep 1", artist "Ann", no album, date
     * "2020-01-02" gives "Ep 1 (Ann, <formatted date>) <uri>". With only an album it gives "Ep 1
     * (Album) <uri>". A track with no title uses the uri alone. An empty result is returned as it
     * is, so callers can fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.date;

                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                // The parenthesised part is added only when artist, album or date is present, and
                // ", " goes only between parts that exist. Example: no artist, album "S2", a date:
                // "Ep 1 (S2, <date>)"; with a date alone: "Ep 1 (<date>)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as a date with
                            // abbreviated names, without a time, in the device locale.
                            Date date = DateParser.parse(trackYear);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(trackYear);
                        trackTitle += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }
                // The title was non-empty on entry, so a single space separates the text from the
                // uri that follows.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += audioItem.uri;
                nowPlaying = trackTitle;
            } else {
                // Without a title the uri alone is used; a null or empty uri leaves the text
                // empty.
                String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to format string; an empty one stays "",
        // which is how callers know to fall back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * On API 23 and later, Settings.System.canWrite reports whether the app may change system
     * settings, which setting a ringtone needs; earlier versions have no runtime check, so the
     * result there is true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Ends in one of three ways: an explanation dialog, the system permission prompt, or setting
     * the sound right away when storage access is already granted.
     */
    private void checkStoragePermission(int requestPermissionGroup, int trackIndex) {
        // Save the group and request so that when we get the result we can finish the request.
        pendingPermissionGroup = requestPermissionGroup;
        // The pending fields are stored before anything asynchronous starts, because
        // onRequestPermissionsResult takes the track index from pendingPermissionRequest rather
        // than from its arguments.
        pendingPermissionRequest = trackIndex;

        // The check concerns WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after an earlier denial without "don't ask again". OK then
            // shows the system prompt; Cancel, any other button or dismissal clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Show the system permission request, using the group as the request code.
                                        ActivityCompat.requestPermissions(Podcast30473.this,
                                                new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default: {
                                        pendingPermissionGroup = -1;
                                        pendingPermissionRequest = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionRequest = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt opens directly, again using the
                // group as the request code.
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestPermissionGroup);
            }
        } else {
            // Permission is already granted. Just process now.
            switch (requestPermissionGroup) {
                // The permission already holds, so the group is mapped to its ringtone type here;
                // a group other than 1 to 3 falls through and only clears the pending fields.
                case PERMISSION_REQUEST_STORAGE_FOR_RINGTONE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_STORAGE_FOR_ALARM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request is finished here, so nothing is left pending for a later permission
            // result.
            pendingPermissionGroup = -1;
            pendingPermissionRequest = -1;
        }
    }

    /**
     * A row tap opens the episode screen for that index; negative indices are ignored. The
     * playlist is published through Podcast30473_PlaylistManager.setCurrentPlaylist before launch,
     * since the intent carries only the index, and AdManager.launch performs the start through an
     * ActivityLauncher.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            final Intent intent = new Intent(Podcast30473.this, Podcast30473_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast30473_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.launch(Podcast30473.this, new ActivityLauncher(Podcast30473.this, intent));
        }
    }

    /**
     * Builds the long-press menu for one row. Without the cache service only Share can be added.
     * Uncached remote, non-asset tracks get download and stream entries plus player controls;
     * local, asset or cached tracks get play controls and Delete. The row position is every
     * entry's item id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // The row counts as the current track only when the service holds this playlist
                // and the row is its current index; the controls below depend on this.
                boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);

                // Remote items that are neither assets nor already cached take the streaming and
                // download branch; everything else plays locally.
                if (item != null && item.isRemote() && !item.isAsset() && !audioCacheService.isCached(item.uri)) {
                    if (allowDownloadMenu) {
                        if (isDownloadEnabled(item.uri)) {
                            // isDownloadEnabled still allows STREAMING, so a track that is
                            // streaming gets "Download" but not "Download and play".
                            if (audioCacheService.getEntryState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Offered only while the cache reports DOWNLOADING for this uri.
                    if (isOngoingDownload(item.uri)) {
                        menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Hidden while the uri is STREAMING, DOWNLOADING, DOWNLOADED or PLAYING, and
                    // whenever the cache service is missing.
                    if (isStreamingEnabled(item.uri)) {
                        menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // For the current remote track the controls follow live service state. Pause
                    // needs playing; Stop needs playing or paused; Rewind needs a position above
                    // 0. A stopped current track, or any other track, gets Rewind only when the
                    // cache stores a saved position above 0, for example 30000.
                    if (isCurrentTrack) {
                        if (audioService.isPlaying()) {
                            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if ((audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getCurrentPosition() > 0) {
                                menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getEntryInt(item.uri) > 0) {
                                menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        if (audioCacheService.getEntryInt(item.uri) > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local and cached tracks use the playlist's recorded playbackState instead of
                    // asking the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play appears unless this row is current and Playing, so a paused current
                    // track can be resumed from the menu.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Preparing also counts, so a track that is still loading can be paused.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getEntryInt(item.uri) > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache holds a downloaded file for the uri.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service being bound.
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only media reports a different state and is
     * treated as unmounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist again from the resource arrays. The manager
     * receives the array resource ids, the target file name and SAVE_AFTER_EXPANDING. The result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the refresh progress
     * started at the end.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30473_PlaylistManager.class);
        // The published playlist carries the key, manual load mode, order, repeat OFF and detail
        // class, but no resource arrays; those travel as resource ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Podcast30473/podcast_playlist_2";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "com.mivorio.dev341420.app415676.Podcast30473_Episode";
        Podcast30473_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30473_track_files);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30473_track_titles);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30473_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30473_track_types);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30473_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress, or queues it until the options menu exists.
        showRefreshItem();
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll position, then may start
     * playback. It depends on whatever playlist and cache are current, so it runs after each
     * playlist arrives.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap in the new playlist and, when bound, the cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast30473));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // Runs after the adapter update, so the stored first-visible row applies to the new rows.
        restoreScrollPosition();

        // Start the requested track (or the first track) if the service is idle
        // or busy with another playlist.
        if (playlist != null && audioService != null) {
            // Playback starts only when both the playlist and the service exist; otherwise the
            // flags stay set for onServiceConnected to use.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback does not interrupt: it starts only when the service is stopped, or
                // paused on another playlist. Example: paused on this same playlist, nothing
                // restarts.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so a later
                // playlist reload cannot start it unexpectedly.
                autoPlayTrack = -1;
            } else if (startPlayback) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so there is nothing to consume.
                return;
            }

            // Reached after either branch, so startPlayback is used at most once.
            startPlayback = false;
        }
    }

    /**
     * Gives the shuffle mode applied to playlists built or received here. It begins from
     * SEQUENTIAL, so SEQUENTIAL is what it returns.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistOrder = audioService.getShuffleMode();
            } else {
                playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    /**
     * Reads the first row saved by saveScrollPosition from this activity's private preferences,
     * defaulting to 0, the top, and scrolls there without animation.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // getPreferences is keyed by this activity class, so the stored row is not shared with
            // other screens.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index. onPause and the refresh action call it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playbackState.name() is used here, so a playlist reaching this point
                        // must have a non-null state.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before the activity
                    // goes further into pause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists it, and shows an optional
     * toast. The options-menu callers pass null, so they change the mode without a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // The mode is stored under "REPEAT_MODE" in the preferences file named after
        // SoundBoardActivity, not in this activity's own preferences.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Only a non-empty message is shown; the single reusable toast is created on first use.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant. Back
     * presses and outside taps go to the separate cancel listener, so callers must clear their
     * pending state in both.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * False for null; true only when the uri differs from the last one whose status page failed.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    /**
     * Tells whether the bound service is working on this screen's playlist. The prev and next
     * buttons and AudioServiceReceiver use it to choose between service commands and local-only
     * updates.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * Starts from true, so a missing TelephonyManager still counts as a phone.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no voice radio; only then is the result false, and
        // setAsRingtone then refuses ringtones but not notification or alarm sounds.
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * True only when the cache is bound and the uri is in none of the four busy or finished
     * states; with no cache service it returns false.
     */
    private boolean isStreamingEnabled(String audioUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getEntryState(audioUri);
        return status != CacheItem.CacheState.STREAMING
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Like isStreamingEnabled, but QUEUED blocks a download while STREAMING does not.
     */
    private boolean isDownloadEnabled(String audioUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getEntryState(audioUri);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * False when the cache service is not bound.
     */
    private boolean isOngoingDownload(String fromUri) {
        return audioCacheService != null && audioCacheService.getEntryState(fromUri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Makes position the playlist's current index, then asks the service to play it. Nothing plays
     * when the adapter, the item or the service is missing. The item comes from the adapter, so
     * its order is the order shown on screen.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is dereferenced directly, so this needs onCreate to have run.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        // The service is given this playlist and set to play from cache before the intent, so the
        // PLAY action resolves the index against this list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayFromCache(true);
            // The action and class are taken from the bound service object, so they match whatever
            // AudioService subclass is running.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // Resume from the saved position of this track, if any
                int savedPosition = audioCacheService.getEntryInt(item.uri);
                // A saved position of 0 or more is sent as SEEK_TO, for example 45000 resumes
                // there and 0 starts at the beginning; a negative value adds no seek.
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText looks up the title view again.
            titleView = null;
            // The service is normally bound already; if not, this bind reuses the same intent and
            // serviceStarting keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts a download for a remote, non-live track at position. With playWhenReady, a play
     * PendingIntent goes along so playback can follow the download. When the cache service is not
     * bound, the same request is sent to AudioCacheService as a DOWNLOAD intent.
     */
    private void setDownloadEnabled(int position, final boolean playWhenReady) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(position);
            if (item != null && item.isRemote()) {
                // Live streams have no end, so they are never downloaded.
                if (!item.type.isLiveStream()) {
                    if (playWhenReady) {
                        // A fresh request code per download keeps each autoplay PendingIntent
                        // separate, so each carries its own track index.
                        int requestCode = IdGenerator.next();
                        PendingIntent autoPlayIntent = buildServicePendingIntent(this, playlist, position, item.title, requestCode);
                        // A null PendingIntent means the service intent could not be built; the
                        // user is told instead.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                // The intent carries the same uri, autoplay flag and PendingIntent
                                // that the bound call would receive.
                                Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Without autoplay a plain downloadFile request is enough; the cache
                        // reports progress through its broadcasts.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs a bound cache service; unlike download and delete, it sends no intent when the service
     * is unbound.
     */
    private void setCancelDownload(int position) {
        if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                audioCacheService.cancelDownload(item.uri);
            }
        }
    }

    /**
     * Removes the cached file for the row's uri, directly or through a DELETE intent; the DELETED
     * broadcast later raises a toast when the uri belongs to this playlist.
     */
    private void deleteDownload(int position) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(item.uri);
                } else {
                    // The application context owns this service start, so it does not depend on
                    // this activity's lifecycle.
                    Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Stores the text so onSaveInstanceState can carry it, and shows it in the track title view
     * when that view exists.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        // The view is looked up lazily and cached; playTrack and onStop clear the cache, so the
        // next call looks again.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                textId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                textId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                textId = R.string.alarm_sound;
                break;
            }

            // Only the three types above are accepted; any other value, such as TYPE_ALL, throws
            // IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(textId);
    }

    /**
     * Checks, in order: external storage mounted, playlist present, index valid, not a live
     * stream, and a phone present when a ringtone is wanted. Only then is SetRingtoneService
     * started with the item, the playlist folder and the type. Each failed check shows its own
     * toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // A live stream has no fixed file to copy, so it is rejected by name of the
                    // requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds pass
                        // on devices without one.
                        if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the whole AudioItem as a Parcelable plus the
                            // folder needed to resolve its file.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the user to allow system-settings writes before the storage step. OK opens the system
     * screen for this package, and onActivityResult continues the chain from the saved pending
     * fields.
     */
    private void requestWriteSettings(int requestPermissionGroup, int trackIndex) {
        // Save the group and request so that when we get the result we can finish the request.
        pendingPermissionGroup = requestPermissionGroup;
        pendingPermissionRequest = trackIndex;
        // Cancel, other buttons and dismissal clear the pending fields, so a later WRITE_SETTINGS
        // result does not resume anything.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show the system settings for app-level permissions
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default: {
                                pendingPermissionGroup = -1;
                                pendingPermissionRequest = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionRequest = -1;
                    }
                }
        );
    }

    /**
     * Called by the lookup listeners when info arrives, possibly from a worker thread. The loader
     * fields are cleared at once, and all dialog work is posted to the UI handler. It replaces the
     * progress dialog with the track-info dialog filled from the item and result.
     */
    void showTrackInfo(AudioItem audioItem, TrackResult result) {
        infoLoader = null;
        pendingTrack = null;
        // The handler is created with the activity, so this check only guards the post.
        if (handler != null) {
            final AudioItem item = audioItem;
            final TrackResult finalResult = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog destroys the progress dialog rather than hiding it, so it is
                    // built fresh for the next lookup.
                    removeDialog(DIALOG_GET_INFO);

                    String title;
                    String shoutcast;

                    // Both null and the shared empty TrackResult count as "no result", leaving
                    // only the item's own title and description.
                    if (finalResult != null && finalResult != TrackResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. Example: item
                        // "Live" and song "Tune" give "Live", blank line, "Tune".
                        if (finalResult.getSongTitle().length() > 0) {
                            title = item.title + nl + nl + finalResult.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Five lines from the result: online or offline from a non-zero status,
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(finalResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, finalResult.currentListeners, finalResult.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, finalResult.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, finalResult.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, finalResult.bitrate);
                    } else {
                        // Without a result the status section is empty, and onPrepareDialog hides
                        // its heading and separator.
                        title = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are cleared so values from an earlier track do not
                    // appear in the dialog.
                    trackTitle = title;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = shoutcast;
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the view only
                    // while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track-info lookup: no loader runs for it any more and no track waits for it.
     */
    void cancelTrackInfoLookup() {
        infoLoader = null;
        pendingTrack = null;
    }

    /**
     * The track-info dialog opens at the top of its text.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The track-info dialog is built again from the fields when it is next shown.
     */
    void updateTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Aligns a newly loaded playlist with the service and then hands it over. When the service
     * holds a different list, detected by isSamePlaylist, the method returns without handing
     * anything over. When the service has no playlist, the loaded one is given to it directly.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Make sure the current track in the newly loaded playlist matches
        // the audio service's current track.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // matches is tested against the playlist field, which both callers set to
                // loadedPlaylist just before; when it reports a match, the index repair is
                // skipped.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // Index repair is only meaningful for the same playlist; another playlist in
                    // the service is left alone.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it is set and, in the loaded list,
                    // points at the item the service is playing. Otherwise the playing item is looked up in the
                    // loaded list, first as the same item and then by uri, because a reloaded list
                    // may hold new objects for the same episodes.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4, but the reloaded list gained a new
                    // episode at the top, so item 4 is another episode; indexOf or indexOfUri then
                    // finds the playing episode at 5.
                    if (currentIndex == -1 || !loadedPlaylist.isValidIndex(currentIndex)
                            || !AudioItem.areSame(loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem threadTrack = audioService.getCurrentItem();
                        if (threadTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(threadTrack);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(threadTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // When the playing episode is found neither as the same item nor by uri, the
                    // index stays -1 and the loaded playlist keeps its own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied so the context menu, which reads
                // playlist.playbackState, reflects real playback.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // The service now works on the loaded playlist object, so changes made here reach it.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles only the write-settings screen; every result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Continue the pending request, now checking for storage permission.
                if (pendingPermissionGroup != -1 && pendingPermissionRequest != -1) {
                    // Only when both pending values survived, that is neither was cleared by a
                    // cancel, does the chain continue to the storage-permission step.
                    checkStoragePermission(pendingPermissionGroup, pendingPermissionRequest);
                }
            } else {
                // Still not allowed to write settings, so the pending ringtone request is dropped.
                pendingPermissionGroup = -1;
                pendingPermissionRequest = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the repeat indicator. Play, pause and stop go to the bound
     * service. Prev and next go to the service when it plays this playlist; otherwise they only
     * move the playlist cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track index 0 is sent.
                    play.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    play.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays something else, only the local cursor moves, so the next
                // Play starts from the new index.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // A missing playlist gives an error toast instead.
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
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (viewId == R.id.indicator_shuffle) {
                    if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        getString(R.string.audio_shuffle_is_off);
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // A null repeat mode or a missing playlist is treated as OFF, so the first tap
                    // selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // The modes cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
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
        }
    }

    /**
     * Runs the action chosen in a row's context menu. The group id picks the action and the item
     * id is the playlist position. Every handled group returns true, even when its feature switch
     * is off; unknown groups and item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem track;
        boolean requestedSync = false;
        final int itemId = menuItem.getItemId();
        // -1 is the item id of entries that carry no row position; they are left to the base
        // class.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case MENU_SET_AS_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked before storage permission. When it
                        // is missing, requestWriteSettings stores the same group and index, so the
                        // storage step can resume after the settings screen.
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_STORAGE_FOR_RINGTONE, itemId);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_STORAGE_FOR_RINGTONE, itemId);
                        }
                    }
                    break;
                }

                case MENU_SET_AS_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }

                case MENU_SET_AS_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_STORAGE_FOR_ALARM, itemId);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_STORAGE_FOR_ALARM, itemId);
                        }
                    }
                    break;
                }

                case MENU_SHARE: {
                    // The Share menu item exists only when shareEnabled, but the check is repeated
                    // because the switch may change while the menu is open.
                    if (shareEnabled) {
                        String contextNowPlaying = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);

                            if (item != null) {
                                contextNowPlaying = buildNowPlayingText(item);
                                // An item with neither title nor uri gives empty text, so the app
                                // name is shared instead.
                                if (contextNowPlaying.length() == 0) {
                                    contextNowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, contextNowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                case MENU_GET_INFO: {
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            // Only the track is stored here; showing the progress dialog triggers
                            // onPrepareDialog, which starts the actual lookup.
                            pendingTrack = track;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;
                }

                // Both download groups use setDownloadEnabled; only the autoplay flag differs.
                case MENU_DOWNLOAD_AND_PLAY: {
                    setDownloadEnabled(itemId, true);
                    break;
                }

                case MENU_DOWNLOAD: {
                    setDownloadEnabled(itemId, false);
                    break;
                }

                case MENU_CANCEL_DOWNLOAD: {
                    setCancelDownload(itemId);
                    break;
                }

                // Stream and Play share the same path, and playTrack tells the service to play
                // from cache when it can.
                case MENU_STREAM:
                case MENU_PLAY: {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_DELETE: {
                    deleteDownload(itemId);
                    break;
                }

                case MENU_PAUSE: {
                    // Pause and stop act only when the row is the service's current track in this
                    // playlist; a stale menu on another row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setPlayFromCache(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case MENU_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setPlayFromCache(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case MENU_REWIND: {
                    // Rewind resets the stored resume position to 0. On the current track it also
                    // seeks the service to the start. With no cache service and a row that is not
                    // current, nothing changes and the list is not redrawn.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setPlayFromCache(true);
                            // The seek happens before the saved position is cleared, so a position
                            // saved during the seek is then overwritten with 0.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(itemId), 0);
                            }
                            requestedSync = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(itemId), 0);
                            requestedSync = true;
                        }
                        if (requestedSync) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Rebuilds screen state, then obtains the playlist by one of three routes: loading the saved
     * file for expandable playlists, building it from resources, or waiting for the playlist
     * manager's broadcast when it is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view, so the findViewById calls below see the inflated
        // layout.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30473_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean stopPlayback = false;
        if (savedInstanceState != null) {
            // Set up track info if the track info dialog was showing
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Recreating with the info dialog open, or with a lookup pending, marks that a saved
            // playlist of any age must be accepted instead of a fresh expansion.
            stopPlayback = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingTrack makes onPrepareDialog start the lookup again for the reshown
            // progress dialog.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                stopPlayback = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplied right away so an error message survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The refresh progress and the menu flags are restored so a refresh still running
            // keeps its indicator.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on a fresh start, so recreation does not replay the requested
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from a notification shows the list without starting playback.
        startPlayback = (savedInstanceState == null && !fromNotification);

        // While the manager is loading or expanding, a second request could race it, so this
        // screen waits for its broadcast instead.
        if (!Podcast30473_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30473_track_types, R.array.Podcast30473_track_files);
            if (playlistExpandable) {
                // The refresh menu item is shown for expandable playlists. Load the saved
                // playlist; any age is accepted while track info is being shown.
                needRefresh = true;
                // 86,400,000 ms is one day. Example: a saved playlist 30 hours old is too old on a
                // normal start, and the manager reports PLAYLIST_NOT_LOADED, which leads to a
                // fresh expansion.
                long maxAgeMilliseconds = (!showingTrackInfo && !stopPlayback ? 86400000L : 0L);
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, so the list can be shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Podcast30473/podcast_playlist_2";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Podcast30473_track_files, R.array.Podcast30473_track_titles,
                        R.array.Podcast30473_track_descriptions, R.array.Podcast30473_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.MANUAL;
                tracksBuilder.shuffleMode = getPlaylistOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailClassName = "com.mivorio.dev341420.app415676.Podcast30473_Episode";
                // refreshList may run before the service binds; then the playback flags wait for
                // onServiceConnected.
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // The playlist manager is still busy; its broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                // On recreation these values came from the bundle; they are computed only on a
                // fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30473_track_types, R.array.Podcast30473_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion keeps the refresh progress visible on the new screen.
            if (Podcast30473_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display can be unavailable, so the rotation field may stay -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    // This is only called the first time the dialog is created, not each time
    // it is shown.
    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_TRACK_INFO inflates the view kept in trackInfoView, which onPrepareDialog fills
        // and onSaveInstanceState reads. DIALOG_GET_INFO is an indeterminate progress dialog whose
        // cancel stops the running loader. Other ids are left to the base class.
        Dialog dialog = null;

        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept because onPrepareDialog and onSaveInstanceState both work on it
                // after creation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int value) {
                                // Both OK and cancel clear the flag, so the dialog is not
                                // recreated after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case DIALOG_GET_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a loader runs stops it and discards the dialog; when no loader
                // is set, cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;
            }
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then adjusts it. Share is pinned to the toolbar or removed, and
     * the refresh item is kept only when needRefresh. A progress requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned with its icon only when shareVisible; otherwise it is removed.
        if (shareVisible) {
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

        // refreshItem is kept only when refresh is needed; otherwise it is set to null so
        // showRefreshItem records the request instead of expanding it.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A delayed ad load fills the same banner container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the pending track and the service reference, so late
     * callbacks find nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }

        // onSaveInstanceState has already run by this point, so clearing pendingTrack does not
        // lose a lookup that is resumed after recreation.
        this.pendingTrack = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar actions; any action left with result false goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track in this playlist; otherwise
            // a toast says there is none. Unlike a row tap, this starts the activity directly
            // instead of through AdManager.
            case R.id.goto_current_track: {
                boolean foundCurrentTrack = false;
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (sameList && currentTrackIndex != -1) {
                        foundCurrentTrack = true;
                        Intent intent = new Intent(Podcast30473.this, Podcast30473_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast30473_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!foundCurrentTrack) {
                    Toast.makeText(Podcast30473.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(Podcast30473.this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // The scroll position is saved before expanding, so refreshList can return to it when
            // the new list arrives.
            case R.id.refresh:
                saveScrollPosition();
                loadExpandedPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // While the service is active, its now-playing text and the current uri are shared.
            // Otherwise the text is built from this playlist's current item, and empty text falls
            // back to the app name.
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The placeholder text for no track is ignored, so only the uri is shared.
                    // Example: now playing "Ep 3" with uri u gives the listening_to text for "Ep
                    // 3" followed by " u".
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is inactive and this playlist has a current
                    // index.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }

            // Shuffle entries are not handled here, so they reach super.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                result = false;
                break;

            // The repeat entries change the mode without a toast; without a playlist they are
            // passed on as unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default: {
                result = false;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The scroll position is saved on every pause, so restoreScrollPosition finds it after a
     * reload or recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For DIALOG_TRACK_INFO it fills the stored view from the
     * track fields; for DIALOG_GET_INFO it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Fill in the track info dialog, or start the task that gets the track info.
        if (dialogId == DIALOG_TRACK_INFO) {
            // Only the dialog that showTrackInfo opened gets filled, which is what
            // showingTrackInfo marks.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section shows or hides its heading, separator and text together. An empty
                // value hides all three, so no empty heading appears.
                View headingView = null, separatorView = null;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                separatorView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the text has been laid out;
                            // scrolling earlier has no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_GET_INFO) {
            // The lookup depends on the track: live streams read the stream's status page through
            // Downloader, assets are read through AssetInfoTask, and other tracks through
            // StreamTrackInfoTask. Each route ends in showTrackInfo or, for a missing asset, a
            // posted Podcast30473ShowInfoTask.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                // lastBadHtml holds the uri of the last stream whose status page failed, so a
                // repeat request for that stream shows an empty result without a second fetch.
                if (audioItem.type.isLiveStream()) {
                    // A live stream is fetched again only when its uri differs from the last one
                    // whose status page failed; repeating a request for that stream shows an
                    // empty result instead.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        // The Downloader is stored as infoLoader, so cancelling the progress
                        // dialog can stop it.
                        Downloader.DownloadListener2 listener = new Podcast30473DownloadListener(this, audioItem);

                        Downloader downloader = new Downloader(listener);
                        infoLoader = downloader;
                        downloader.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    // The listener hands every result to showTrackInfo for the same item.
                    pendingTrack = audioItem;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onResult(TrackResult result) {
                            showTrackInfo(audioItem, result);
                        }
                    };

                    // Assets are opened as file descriptors from the APK, so the task reads them
                    // without a network request.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Podcast30473TrackInfoListener(this, audioItem));
                        infoLoader = task;
                        try {
                            String localFilename = audioItem.uri;
                            // Without a playlist the folder comes from the playlist key. Example:
                            // folder "pod" and uri "ep1.mp3" open "pod/ep1.mp3"; an empty folder
                            // opens the uri as it is.
                            String folder = playlist != null ? playlist.folder : Playlist.folderOf("Podcast30473/podcast_playlist_2");
                            if (folder != null && !"".equals(folder)) {
                                localFilename = folder + "/" + localFilename;
                            }
                            // openFd fails on assets stored compressed as well as on missing ones;
                            // both land in the catch block.
                            AssetFileDescriptor afd = getAssets().openFd(localFilename);
                            task.execute(afd);
                        } catch (IOException e) {
                            // The failed lookup is cleared before anything else, so the progress
                            // dialog's cancel has no loader to stop.
                            e.printStackTrace();
                            infoLoader = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Podcast30473ShowInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks are read from their uri by
                        // StreamTrackInfoTask.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        infoLoader = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // No track is pending, for example after a restore without one, so the progress
                // dialog is discarded on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The "go to current track" item is visible only when the service plays this playlist and a
     * current index exists. supportInvalidateOptionsMenu, called after connects and loads, reruns
     * this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean enableGotoTrack = false;
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                enableGotoTrack = (sameList && currentTrackIndex != -1);
            }
            currentTrackItem.setVisible(enableGotoTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request. An empty grantResults array, which an interrupted
     * request produces, counts as denied. The pending fields are cleared for every code, including
     * those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted;
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE_FOR_RINGTONE: {
                // The track index comes from the pending field, because the permission callback
                // carries only the request code.
                isGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (isGranted) {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION: {
                isGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (isGranted) {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_STORAGE_FOR_ALARM: {
                isGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (isGranted) {
                    setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Codes other than the three storage requests belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionGroup = -1;
        pendingPermissionRequest = -1;
    }

    /**
     * On return to an expandable playlist, the manager's stored status decides what happens: an
     * expanded list is expanded again and a saved one is loaded if under a day old. Any other
     * status changes nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus playlistStatus;
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            playlistStatus = Podcast30473_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup still in progress is saved; after it completes pendingTrack is null and
        // the key is left out.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view, so rotation keeps the reader's
        // place in a long description.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Remember whether the refresh progress still has to be started once the menu is ready.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio service, starts and binds the cache service, and
     * registers the four receivers. The receivers must be in place before the services answer,
     * since their broadcasts drive list updates.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with a START action, not started; it stays alive
        // through the bind.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast30473_cache.dat");
        }

        // Cache broadcasts cover download completion, status changes, deletion, loading,
        // cancelling and errors; AudioCacheServiceReceiver handles them.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Audio broadcasts cover state, position, now-playing text, track changes and errors;
        // AudioServiceReceiver acts on them only while this playlist plays.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // The ringtone result and error broadcasts are received, and SetRingtoneReceiver takes no
        // action on either.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // These playlist manager broadcasts complete the asynchronous load, save and expand
        // requests made by this screen.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart in reverse: the playlist is saved, the task cancelled, both services unbound
     * and the receivers unregistered. Cached views are dropped and the refresh progress stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so the two writes do
        // not overlap.
        if (playlistExpandable && !Podcast30473_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled, so its onPostExecute does not redraw a stopped screen.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        // Both flags are cleared together, so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The adapter drops its cache reference before the service is unbound.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheRequest) null);
        }

        // requestSave is asked to persist the cache state before the service reference is set to
        // null.
        AudioCacheService.requestSave(this, audioCacheService);

        // audioCacheService is nulled here, so the context menu shows only Share until the cache
        // reconnects.
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached by lookup are dropped and found again on the next use.
        titleView = null;
        seekBar = null;

        // Stops the refresh progress; refreshSpinning is cleared too, so the progress does not
        // restart in onCreateOptionsMenu.
        hideRefreshItem();
    }

    /**
     * -1 is ignored, keeping the previous colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30473_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Reachability is decided by the shared navHelper for the "material" variant.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called by the base class during onCreate to inflate the audio layout, including the
     * RecyclerView that onCreate then looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expanding the refresh item's action view shows its progress. Without the item yet, the
     * request is recorded in refreshSpinning for onCreateOptionsMenu to pick up.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start the progress once the refresh item has been created
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the progress if the item exists; the pending flag is cleared either way.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMilliseconds. The answer arrives as PLAYLIST_LOADED or, when no file can be used, as
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.action.LOAD", null, this, Podcast30473_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30473_playlist.json");
        // Example: one day, 86,400,000 ms, accepts a file saved 10 hours ago; 0 is passed when any
        // age must be accepted.
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Publishes the current playlist to the manager and then asks it to write the file; the
     * manager reads the published playlist, not the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.action.SAVE", null, this, Podcast30473_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30473_playlist.json");
        // Must come before startService, so the save sees this screen's playlist and not one
        // published by another screen.
        Podcast30473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * On connect, the activity and service agree on one playlist object, the cache status check
     * starts, and any pending automatic playback runs. The options menu is rebuilt afterwards.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which is read once here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so this screen's playlist is handed
                // over instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a playlist; adopt it if it is ours.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means index and state changes from the
                        // service appear directly in the list.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setPlayFromCache(true);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it gets this playlist and is set to play
                    // from the cache.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayFromCache(true);
                }
                // The cache status check runs again now that service state is known; the previous
                // task is cancelled first.
                if (infoTask != null) {
                    infoTask.cancel(true);
                }
                infoTask = new CacheStatusTask();
                if (infoTask != null) {
                    infoTask.execute();
                }
                // These flags are consumed here only when the playlist already exists at connect
                // time; otherwise refreshList consumes them once the playlist arrives. Like
                // refreshList, this path plays only when the service is stopped, or paused on
                // another playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The flags are cleared here even when playback did not start, so refreshList does
                // not try again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
            
            // The "go to current track" item depends on the service, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles cache entries with the files on disk and, when the service is bound, with its
     * playback state. It runs in the background, and the returned Boolean tells onPostExecute
     * whether rows changed and the list must redraw.
     */
    final class CacheStatusTask extends AsyncTask<Void, Integer, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needAdapterSync = false;
            // The field is copied into a local once, so a concurrent onStop that nulls the field
            // does not change the object used in this pass.
            AudioCacheService audioCacheService = Podcast30473.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // With storage unmounted, every downloaded entry counts as missing. Example: an
                // entry marked downloaded loses its flag while the card is out.
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();

                // Queued items are downloaded only when StorageUtils allows downloading.
                boolean autodownload = StorageUtils.isDownloadAllowed();

                // With the service bound, play states are reconciled as well; the second loop
                // below only checks files.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and matchesCurrent is used below only together with isCurrentPlaylist.
                    AudioItem currentItem = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    // Each pass checks isCancelled, so a newer task replacing this one stops it
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean matchesCurrent = audioItem.isSameAs(currentItem);

                            if (audioCacheService.hasEntry(fromUri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                                // The flag and state are repaired both ways. A downloaded flag
                                // without a file is cleared. A DOWNLOADED state without the flag
                                // gets the flag when the file exists, and state NONE otherwise.
                                if (cacheItem.downloaded) {
                                    // A missing or empty file name counts as no file, without
                                    // touching the disk.
                                    boolean exists = storageMounted &&
                                            (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(fromUri)).exists());
                                    if (!exists) {
                                        audioCacheService.setEntryFlag(fromUri, false);
                                        needAdapterSync = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageMounted &&
                                            (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(fromUri)).exists());
                                    if (exists) {
                                        audioCacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        // Back to NONE, so the row offers download again.
                                        audioCacheService.setEntryState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needAdapterSync = true;
                                }

                                // The state is read after the repairs above.
                                final CacheItem.CacheState state = cacheItem.state;

                                // Only remote, non-live queued items are downloaded, as
                                // setDownloadEnabled also requires.
                                if (autodownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else {
                                    // PLAYING or STREAMING left on any item other than the
                                    // service's current one is stale and is set to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !matchesCurrent)) {
                                        audioCacheService.setEntryState(fromUri, CacheItem.CacheState.STOPPED);
                                        needAdapterSync = true;
                                    }
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry as it is.
                            if (isCurrentPlaylist && matchesCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setEntryState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setEntryState(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    needAdapterSync = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setEntryState(fromUri, CacheItem.CacheState.PAUSED);
                                    needAdapterSync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the download flags are repaired, by the same rules
                    // as above.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (audioCacheService.hasEntry(fromUri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.downloaded) {
                                    boolean exists = storageMounted &&
                                            (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(fromUri)).exists());
                                    if (!exists) {
                                        audioCacheService.setEntryFlag(fromUri, false);
                                        needAdapterSync = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageMounted &&
                                            (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(fromUri)).exists());
                                    if (exists) {
                                        audioCacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        audioCacheService.setEntryState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needAdapterSync = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                // Reached only without a cache service; the local copy is re-read, and
                // needAdapterSync stays false.
                audioCacheService = Podcast30473.this.audioCacheService;
            }

            return needAdapterSync;
        }

        /**
         * Only an uncancelled task with changes redraws the list; a cancelled task leaves the list
         * alone.
         */
        @Override
        protected void onPostExecute(Boolean needAdapterSync) {
            if (!isCancelled()) {
                if (needAdapterSync && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connect, the shared cache file is selected and this screen's file merged into it.
     * Play-from-cache is turned on when the service plays this playlist, and the adapter gets the
     * cache before a fresh status task runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectFile comes before loadAndMerge; the LOADED broadcast for either file starts
            // another status task.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast30473_cache.dat");
            // Play-from-cache is set only when the service's playlist is this one, not for another
            // screen's list.
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setPlayFromCache(true);
                }
            }
            // Hand the cache service to the adapter.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // The previous task is cancelled, so only one reconciliation writes to the cache at a
            // time.
            if (infoTask != null) {
                infoTask.cancel(true);
            }
            infoTask = new CacheStatusTask();
            if (infoTask != null) {
                infoTask.execute();
            }
        }

        // Clears the bound flag and the cache listener and detaches the cache from the adapter;
        // the audioCacheService field is unchanged.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;

            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheRequest) null);
            }
        }
    };
    
    /**
     * Copies the service's position into the seek bar and the elapsed-time view. It posts itself
     * again every 1000 ms while playing, so the loop stops once playback stops or either reference
     * is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar receives -1 and the time shows
                // "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String elapsedTime = TimeFormatter.formatTime(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(elapsedTime);
                    }
                } else {
                    seekBar.setProgress(pos);
                    String elapsedTime = "0:00";
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(elapsedTime);
                    }
                }

                // Update the progress again in one second while playing
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the repeat runs on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Only broadcasts for this playlist are handled; while the service plays another one they are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                // State changes redraw the rows, since icons and labels come from playback state.
                if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while a seek bar reference exists.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String elapsedTime = TimeFormatter.formatTime(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(elapsedTime);
                        }
                    }
                } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title text and is kept for recreation
                    // by setStatusText.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service. Status changes redraw the rows and a reloaded
     * cache file restarts the reconciliation task. Deletions of this playlist's files and cache
     * errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Download states show in the rows, so every change redraws them.
            if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
                // Deletion broadcasts for uris that are not in this playlist give no toast.
                String uri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast30473.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two files this screen uses restart the status check; other cache files
                // are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat")
                                || filename.equals("Podcast30473_cache.dat"))) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    infoTask = new CacheStatusTask();
                    if (infoTask != null) {
                        infoTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty messages are not shown.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30473.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Both ringtone results arrive here, and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Completes the manager requests. LOADED and EXPANDED adopt the manager's playlist and reset
     * its modes, then sync it with the service and refresh the list. NOT_LOADED starts an
     * expansion, and an ERROR with ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced: true when the service has no playlist or
                // holds this one. Example: the service playlist is null, so the result is true and
                // the loaded list is handed to the service below.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

                // The manager publishes the loaded playlist statically; a null one leaves the
                // screen unchanged.
                Playlist loadedPlaylist = Podcast30473_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;

                    // Syncing comes before refreshList, so the current index and state are right
                    // when the rows are bound and auto-play runs.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // The loaded playlist, with its reset modes, is written back at once.
                    savePlaylist();
                    // isCurrentPlaylist can only be true when audioService was non-null above.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it again.
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as for LOADED, without the save; the manager saves after expanding
                // because loadExpandedPlaylist asked it to.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

                Playlist loadedPlaylist = Podcast30473_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The expansion is over whether or not a playlist came back, so the refresh
                // progress stops.
                hideRefreshItem();
            } else if ("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev341420.app415676.Podcast30473.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other name.
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // Only ERROR_EXPANDING changes the screen; other errors leave the refresh
                    // progress as it is.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }
}
