/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, ringtone assignment,
 * sharing and a track-info dialog through bound services and service intents. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers. onStop saves an
 * expandable playlist, cancels the cache sync task, unbinds the services and unregisters the
 * receivers. Expandable playlists come from Podcast30462_PlaylistManager through LOAD or EXPAND
 * intents, and its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts replace the playlist field,
 * hand it to the audio service and rebuild the list; other playlists are built from resource
 * arrays in onCreate. CacheSyncTask reconciles cache entries with files on disk and with player
 * state after connections and cache loads, and context menu items carry the track index as item id
 * and the action as group id.
 */
package com.mivorio.dev341420.app415676;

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
 * Activity listing the episodes of a podcast playlist, with playback,
 * download and sharing actions.
 */
public class Podcast30462 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.ToolbarSwatchListener {
    /**
     * Sentinel for appNameId meaning the app name resource id has not been looked up yet; onCreate
     * replaces it with AppInfo.getAppNameId.
     */
    private final static int APP_NAME_NONE = -1;
    /**
     * Launch intent extra holding the index of a track to play as soon as the list and the audio
     * service are ready; onCreate reads it only when there is no saved state.
     */
    private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Launch intent extra that, when true, stops onCreate from setting autoPlayPending, so opening
     * from a notification does not start the first track.
     */
    private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Playlist file name given to the playlist manager for LOAD, SAVE and EXPAND, and used to
     * build the load intent nested inside play pending intents.
     */
    private static final String PLAYLIST_FILENAME = "Podcast30462_playlist.json";
    /**
     * The cache service first selects AUDIO_CACHE_FILENAME and then merges
     * AUDIO_CACHE_MY_FILENAME; a LOADED broadcast naming either file restarts the cache sync and
     * refreshes the rows.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_MY_FILENAME = "Podcast30462_cache.dat";
    /**
     * Key given to every PlaylistExpander built here; onPrepareDialog also derives a fallback
     * asset folder from it with Playlist.folderOf when no playlist is loaded.
     */
    private static final String PLAYLIST_EXPANSION_KEY = "Podcast30462/podcast_playlist_21";
    /**
     * These three values serve both as runtime permission request codes and as the type stored in
     * pendingPermissionRequest; setRingtoneWithPermission maps them to RingtoneManager types 1
     * (ringtone), 2 (notification) and 4 (alarm).
     */
    private static final int EXTERNAL_FILE_REQUEST_CODE_RINGTONE = 1;
    private static final int EXTERNAL_FILE_REQUEST_CODE_NOTIFICATION = 2;
    private static final int EXTERNAL_FILE_REQUEST_CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private final static int REQUEST_CODE_PERMISSIONS_WRITE_SETTINGS = 50;

    /**
     * Ids for the deprecated managed-dialog API: the info dialog itself, and the progress dialog
     * whose onPrepareDialog starts the fetch that later opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids; onCreateItemContextMenu adds each entry with one of these as group
     * and the track index as item id, and onContextItemSelected switches on the group, sending an
     * item id equal to IDENTIFIER_GROUP_NONE (-1) to the superclass.
     */
    private static final int IDENTIFIER_GROUP_NONE = -1;
    private static final int IDENTIFIER_GROUP_RINGTONE = 1;
    private static final int IDENTIFIER_GROUP_NOTIFICATION = 2;
    private static final int IDENTIFIER_GROUP_ALARM = 3;
    private static final int IDENTIFIER_GROUP_SHARE = 4;
    private static final int IDENTIFIER_GROUP_TRACK_INFO = 6;
    private static final int IDENTIFIER_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int IDENTIFIER_GROUP_DOWNLOAD = 12;
    private static final int IDENTIFIER_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int IDENTIFIER_GROUP_STREAM = 14;
    private static final int IDENTIFIER_GROUP_PLAY = 15;
    private static final int IDENTIFIER_GROUP_PAUSE = 16;
    private static final int IDENTIFIER_GROUP_STOP = 17;
    private static final int IDENTIFIER_GROUP_REWIND = 18;
    private static final int IDENTIFIER_GROUP_DELETE = 19;

    /**
     * Static, so it is shared by every instance of this activity; when false,
     * onCreateItemContextMenu adds neither the download nor the download-and-play entry.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared helper consulted by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; almost every method checks
     * it for null because playback actions can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A bound flag and a binding flag per service: binding is set before bindService so onStart
     * does not bind twice while a connection is pending, and onStop unbinds when either is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks in onStart keep each one registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept; every place that starts a new one cancels the previous one
     * first so two tasks never rewrite the same cache entries together.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read in
     * onSaveInstanceState to capture the description scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog; they are written to and read back from the instance state
     * bundle so the dialog can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(DIALOG_GET_TRACK_INFO), read in
     * onPrepareDialog, and cleared by showTrackInfo, by cancelling the progress dialog and in
     * onDestroy.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader trackInfoTask;
    // Last stream URI for which no track info could be read
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded; it decides whether
     * the list comes from the playlist manager, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch not from a notification; the first track is played once,
     * from refreshList or from the audio connection, whichever first finds both playlist and
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action view; null until the options menu is created or when the menu drops the
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it; it is saved across recreation under StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the OK button and cancel clear it, and onCreate uses
     * it to skip a remote refresh while restoring the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter; it is replaced by the manager's playlist on load or expand
     * broadcasts, and by the service's own instance when the connected service holds a matching
     * one.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest adapterCacheState;
    /**
     * Seek bar and time views; seekBar and trackTitleView are nulled in onStop, and the text views
     * are looked up lazily when first needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Updated from onToolbarSwatchReady when a colour other than -1 is reported.
     */
    private int toolbarColor;
    /**
     * Last status message shown in the title view; saved in the instance state and shown again in
     * onCreate.
     */
    private String statusText;

    int appNameId = APP_NAME_NONE;

    /**
     * A pending ringtone request: the type (one of the EXTERNAL_FILE_REQUEST_CODE values) and the
     * track index, with -1 meaning none; they survive the trip through the permission dialog or
     * the settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so quick repeated taps change the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Gate the ringtone, notification and alarm actions in onContextItemSelected; with these false
     * the corresponding groups do nothing.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;

    /**
     * shareEnabled adds the share entry to the context menu and allows the share action;
     * shareMenuVisible keeps the share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Toggled by timeBlinker on every run so the time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created during construction, so it posts to the main thread's looper; the info callbacks use
     * it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to play on start, read from EXTRA_AUTO_PLAY_TRACK; -1 means none, and refreshList or
     * the audio connection resets it after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Wraps the play intent in a service PendingIntent. Because PendingIntents that differ only in
     * extras are treated as the same one, callers pass a distinct requestCode (IdGenerator.next
     * for download-and-play) so each track keeps its own extras.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist p, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, p, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an AudioService PLAY intent with track index, player type 2, the playlist id when
     * known, the manager's key prefix and an optional title, plus a nested service PendingIntent
     * for the manager's load intent of PLAYLIST_FILENAME under a fresh request code.
     */
    private static Intent createPlayIntent(Context context, Playlist p, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
        if (p != null) intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", p.id);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30462_PlaylistManager.getKeyPrefix());
        // The title extra is left out for null or empty titles.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
        }
        Intent loadIntent = Podcast30462_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    // utility to determine if the audio service is using this activity's playlist
    private boolean isPlayingPlaylist() {
        // False when either the service or the playlist is missing; playlist.matches decides
        // whether the service's playlist counts as this one.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    // utility to determine if we have permission to modify settings
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; before that the write-settings permission
        // is granted at install, so older devices return true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return Settings.System.canWrite(this);
    }

    // Show status text, e.g. an error reported by the audio service
    private void showStatusText(String s) {
        // The text is stored before the view lookup so it is saved in onSaveInstanceState even
        // when the title view does not exist yet.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    // Save list scroll position and player state
    private void saveListPosition() {
        // Nothing to save before onCreate has created the layout manager.
        if (layoutManager == null) return;

        // NO_POSITION is returned when no row is fully visible, for example an empty list or a row
        // taller than the screen; position 0 is stored then.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) position = 0;

        // Activity-private preferences; commit writes synchronously, so the values are on disk
        // before onPause or a refresh returns.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // restore last list scroll position
    private void restoreListPosition() {
        // Reads back the listIndex written by saveListPosition, defaulting to the top when none
        // was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings == null) return;

        int position = settings.getInt("listIndex", 0);
        if (layoutManager != null) layoutManager.scrollToPosition(position);
    }

    /**
     * A missing TelephonyManager is treated as phone capable; PHONE_TYPE_NONE marks a device
     * without voice radio, on which setRingtone refuses the ringtone type.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Display human-friendly track info
    private String describeTrack(AudioItem track) {
        // Builds "Title (Artist, Album, Date) uri", leaving out empty parts and their commas.
        // Example: title "Ep 1", no artist, album "B" and a date give "Ep 1 (B, formatted date) "
        // followed by the uri. Without a title only the uri is used; with neither, the result is
        // empty, so the callers fall back to the app name.
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                // optional info
                String artist = track.artist;
                String album = track.album;
                String date = track.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted as a short
                            // date with abbreviated month and weekday names, according to the
                            // device locale.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL
                                );
                            }
                        } else {
                            // With neither artist nor album the date follows the opening
                            // parenthesis directly, so no leading comma appears.
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                title += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL
                                );
                            }
                        }
                    }
                    title += ")";
                }
                description = title;
                // The title part is non-empty here, so a single space always separates it from the
                // uri appended next.
                if (description.length() > 0)
                    description += " ";

                String uri = track.uri;
                description += uri;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }

        // A non-empty description is wrapped in the listening_to format string; the empty string
        // is returned unformatted so callers can test its length.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    // Ringtone or notification file needs to be copied. Request file system permission if needed
    private void setRingtoneWithPermission(int type, int track) {
        // Type and track are stored first because the permission result callback receives only the
        // request code; the type doubles as that code.
        pendingPermissionRequest = type;
        pendingTrackIndex = track;
        // Check permission to write external storage
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // should we explain why we need this permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // button click handler
                DialogInterface.OnClickListener clicked =
                        new DialogInterface.OnClickListener() {
                            // OK requests the storage permission with the stored type as request
                            // code; Cancel and any other button drop the pending request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast30462.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                // dialog cancel handler
                DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
                    // Dismissing the rationale dialog without a button also drops the pending
                    // request.
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clicked, cancelled);
            } else {
                // No rationale needed: request directly, and the answer arrives in
                // onRequestPermissionsResult with type as requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Without the permission the method stops here; setting the tone continues in
            // onRequestPermissionsResult if it is granted.
            return;
        }

        // Permission already held: map the request type to the RingtoneManager type and act now,
        // then clear the pending request.
        switch (type) {
            case EXTERNAL_FILE_REQUEST_CODE_RINGTONE:
                setRingtone(track, 1);
                break;
            case EXTERNAL_FILE_REQUEST_CODE_NOTIFICATION:
                setRingtone(track, 2);
                break;
            case EXTERNAL_FILE_REQUEST_CODE_ALARM:
                setRingtone(track, 4);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAgeMillis along; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading
     * to reloadPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.action.LOAD", null,
                this, Podcast30462_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem track, final TrackResult info) {
        // The fetch is over, so the task and pending item are cleared before the UI work is posted
        // to the main thread.
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed so the next request
                    // recreates it and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcast = "";
                    // TrackResult.empty() is compared by reference and handled like null: only the
                    // item title is shown and the stream section stays blank.
                    if (info != null && info != TrackResult.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        // Example: item title "Live" and song title "Song A" give "Live", a blank
                        // line and "Song A"; an empty song title leaves just "Live".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? track.title + lineEnd + lineEnd + info.getSongTitle() : track.title;

                        // A non-zero status reads as online; the listener, peak, max and bitrate
                        // lines follow, each separated by the platform line separator.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // New info starts scrolled to the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // The info dialog is created once by onCreateDialog; onPrepareDialog refills
                    // its views from the fields set above on every show.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    // plug into Ad Manager's retry mechanism to load ads
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE, then shows the help text in the reused toast; callers from the options menu
     * pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String help) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // A named preferences file, separate from the activity-private preferences used by
        // saveListPosition.
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (help != null && help.length() > 0) {
            // show context sensitive help
            if (help != null && help.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null) {
                    toast.setText(help);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); back or an outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // checks whether the cached file of a cache entry is present
    private boolean cachedFileExists(AudioCacheService service, String filename) {
        // False for a missing service or an empty name; the path is resolved by the cache service,
        // and CacheSyncTask passes the track uri as filename.
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null value that differs from the last failed one; while lastBadHtml is
        // null every non-null uri counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    // Ask permission to modify system settings
    private void requestWriteSettingsPermission(int type, int track) {
        // Stores type and track so onActivityResult can resume; OK opens the system write-settings
        // screen for this package, while Cancel or dismissal drops the request.
        pendingPermissionRequest = type;
        pendingTrackIndex = track;
        // button click handler
        DialogInterface.OnClickListener clicked =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
                                startActivityForResult(intent, REQUEST_CODE_PERMISSIONS_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        // dialog cancel handler
        DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clicked, cancelled);
    }

    // hand a reloaded playlist to the audio service, keeping the current track
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) return;

        Playlist old = audioService.getPlaylist();
        if (old != null) {
            // Playlist's static setup is ensured before playlists are compared.
            Playlist.ensureInitialized();
            // When the service already holds the same playlist as this activity, its index is left
            // alone; a different instance is replaced only if it matches the new list, otherwise
            // the method returns without touching the service.
            if (!old.isSamePlaylist(playlist)) {
                if (!old.matches(newPlaylist)) return;

                // The service's index is kept only if the new list's item at that index is the
                // playing item. Otherwise the playing item is looked up in the new list, first
                // by item, then by uri. Example: with no index recorded (-1) and the playing item
                // at position 4 of the new list, indexOf gives 4.
                int trackIndex = old.getCurrentIndex();

                // if this track doesn't match the one playing by index try by item, then by uri
                if (trackIndex == -1 || !newPlaylist.isValidIndex(trackIndex)
                        || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        trackIndex = newPlaylist.indexOf(current);
                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(current.uri);
                    } else {
                        trackIndex = -1;
                    }
                }

                // if we've found the track in the old list, pick up at the same position
                if (newPlaylist.isValidIndex(trackIndex)) {
                    // An index that is not valid in the new list leaves the new list's own current
                    // index in place.
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The new list takes the service's playback state so both report the same state.
            newPlaylist.playbackState = audioService.getState();
        }

        // Player type 2 is the value this activity uses in every play intent and service
        // assignment.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    // start playback of selected track in list
    private void playTrack(int track) {
        // The index is set first so the service receives a playlist already pointing at the chosen
        // track; nothing is sent when the adapter or the row item is missing.
        if (playlist != null) playlist.setCurrentIndex(track);
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) adapter.getItem(track);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setStateChanged(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", track);
                // A stored position of 0 or more for this uri is passed as SEEK_TO so playback
                // resumes there; the rewind action resets it to 0.
                if (cacheService != null) {
                    int seekTo = cacheService.getEntryInt(item.uri);
                    if (seekTo >= 0)
                        intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
                }
                startService(intent);

                // Dropped so showStatusText looks the view up again after playback starts.
                trackTitleView = null;
                // If the service connection was lost, bind again with the same intent; the binding
                // flag keeps onStart from issuing a second bind meanwhile.
                if (!audioServiceBound) {
                    audioServiceBinding = true;

                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    // Set selected item as Ringtone/Notification/Alarm tone
    private void setRingtone(int track, int ringtoneType) {
        // check if external storage is available
        if (!isExternalStorageMounted()) {
            // Checks run in order: storage mounted, playlist present, valid index, not a live
            // stream, phone capable for the ringtone type; the first failure shows a toast and
            // returns. getRingtoneTypeName throws for other types, and the callers here pass only
            // 1, 2 or 4.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // safety check to ensure playlist exists
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // get selected item from the playlist
        AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

        // safety check to ensure an item was selected
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // live streams can't be used as a ringtone
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Ringtone only works if device has phone capability
        if (!isPhoneCapable() &&
                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // start service to copy and set this file as the desired ringtone type:
        // ringtone, notification, alarm tone
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        // The item, the playlist folder and the type go to SetRingtoneService, which does the
        // copying; its result arrives as a RINGTONE_SET or ERROR broadcast.
        setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    // ask the playlist manager to expand and save the playlist
    private void reloadPlaylist() {
        // Uses the application context so the intent does not hold a reference to this activity.
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30462_PlaylistManager.class);
        // The expander is given only settings here (MANUAL load mode, repeat off, the episode
        // detail class); the track data travels as resource array ids in the EXPAND intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_EXPANSION_KEY;
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30462_Episode";
        // The built playlist is set as the manager's current playlist before startService, so it
        // is in place when the EXPAND intent is handled.
        Podcast30462_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30462_track_files);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30462_track_titles);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30462_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30462_track_types);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    // Update contents of list
    private void refreshList() {
        if (recyclerView == null) return;

        // The first call creates the adapter with whatever cache service exists at that moment,
        // possibly null; later calls swap the playlist and attach the cache once bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this,
                    this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30462));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }

        // The saved scroll position is restored after the adapter has its data, so the target row
        // exists.
        restoreListPosition();

        if (playlist != null &&
                audioService != null) {
            // play immediately if requested
            if (autoPlayTrackIndex >= 0) {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed after one attempt whether or not it played.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                // don't start playing unless auto play is pending
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            } else return;

            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30462_activity_title);
    }

    private static String getAnalyticsEvent() {
        // "Podcast".toLowerCase() gives "podcast", so the event name is "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means the shared storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its label for toasts; other values throw
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, and get() yields the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null &&
                    audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's list; a
                // matching one replaces the local list so activity and service share one instance
                // with its current index and state.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setStateChanged(true);
                } else {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = 2;
                        // Update state
                        audioService.setStateChanged(true);

                        // Update adapter to show highlighted cell
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                }

                // start background thread to sync cache state with the playlist
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // As in refreshList, playback starts only if the service is stopped, or paused on
                // another playlist. Both flags are cleared after one attempt.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both auto-play requests are cleared here after one attempt, whether or not
                // mayAutoPlay allowed playback.
                if (autoPlayTrackIndex >= 0) {
                    // start requested track immediately
                    if (mayAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // play first track of playlist if autoPlayPending is set
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared on disconnect.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // selectFile is called before loadAndMerge, the same order onStart uses when the
            // service is already bound.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge(AUDIO_CACHE_MY_FILENAME);

            // State is re-announced only when the service is playing this playlist.
            if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()))
                audioService.setStateChanged(true);

            // The adapter receives the cache service so its rows can show download state.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(cacheService);

            // start background thread to sync cache state with the playlist
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            adapterCacheState = null;

            // The adapter drops the cache reference so its rows stop reading from a disconnected
            // service.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheRequest) null);
        }
    };

    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run applies the current blinkOn value and then flips it, so successive runs
                // alternate between showing and hiding the time.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling when the service or the seek bar is gone; onStop nulls
            // seekBar, which ends the loop.
            if (audioService == null ||
                    seekBar == null)
                return;

            int position = audioService.getCurrentPosition();
            // -1 means the position is unknown; the bar is still set to -1 but the label shows
            // 0:00 instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);

                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);

                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(position);

                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);

                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
            }

            // Reschedules itself one second later only while playing, so pausing or stopping ends
            // the updates.
            if (audioService.isPlaying()) {
                // update every second
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////
    // Public classes
    ///////////////////////////////////////////////////////////////////////////////////////

    // Receiver for receiving local broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this activity's playlist, so
         * another playlist's events do not move this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);

                // A state change can affect any row's indicator, so every row is redrawn.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time label follow the position carried by the broadcast,
                    // defaulting to 0 when it is absent.
                    int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);

                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                // A service error replaces the track title text through showStatusText, which also
                // saves it for recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    showStatusText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Cache status changes redraw every row, since the adapter shows per-row download
            // state.
            if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");

                if (track != null &&
                        track.length() > 0 &&
                        playlist != null) {
                    playlist.indexOfUri(track);
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
                // A deleted file is announced only when its uri belongs to this playlist.
                String track = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");

                if (track != null &&
                        track.length() > 0) {
                    if (playlist != null) {
                        int i = playlist.indexOfUri(track);
                        if (i != -1) {
                            Toast.makeText(Podcast30462.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
                // if cache service pref file has been loaded clean up playlist
                String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
                // Only the two cache files this activity uses trigger a new sync and redraw.
                if (filename != null) {
                    if (filename.equals(AUDIO_CACHE_FILENAME) ||
                            filename.equals(AUDIO_CACHE_MY_FILENAME)) {
                        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                            cacheSyncTask.execute();

                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) a.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
                // the download was canceled
            } else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty messages are not shown.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast30462.this, errorMessage, Toast.LENGTH_LONG).show();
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or one matching the old list, so the new list can be handed over
                // afterwards.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's current playlist is the result; repeat is reset to OFF and shuffle
                // comes from getShuffleMode before syncing with the service.
                Playlist p = Podcast30462_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();
                    // A loaded playlist is saved back through the manager right after the list is
                    // rebuilt.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resource arrays
                // instead.
                reloadPlaylist();
            } else if ("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast30462_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Background pass that corrects cache entries against files on disk and against the player;
     * onPostExecute redraws the list only when an entry changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... parms) {
            // find all items in playlist and sync up any information that
            // may have gone out of sync between the activity and service
            boolean modified = false;
            int len;
            // The service fields are copied into locals at the start because onStop can null
            // cacheService while the loop runs.
            final AudioCacheService cacheService = Podcast30462.this.cacheService;
            final AudioService audioService = Podcast30462.this.audioService;

            if (playlist != null &&
                    cacheService != null) {
                // When external storage is unavailable, every entry marked downloaded is treated
                // as having no file.
                boolean cache = StorageUtils.isExternalStorageAvailable();
                boolean queue = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // Computed once per pass, so a track change during the loop is picked up only
                    // by the next sync.
                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                    // When this playlist is not the one playing, items are compared with
                    // AudioItem.empty(), so none of them counts as playing.
                    AudioItem item = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    len = playlist.size();
                    // The loop checks isCancelled on every item so a cancelled task stops early.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem a = playlist.getItem(i);
                        if (a == null) continue;

                        String uri = a.uri;
                        boolean playing = a.isSameAs(item);

                        // make sure cache entries marked as downloaded actually have
                        // a file in cache
                        if (cacheService.hasEntry(uri)) {
                            CacheItem c = cacheService.getCacheItem(uri);
                            if (c.downloaded) {
                                boolean exists = cache && cachedFileExists(cacheService, uri);
                                if (!exists) {
                                    cacheService.setEntryFlag(uri, false);
                                    modified = true;
                                }
                            } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                // update cache state so that it is marked as downloaded
                                boolean exists = cache && cachedFileExists(cacheService, uri);
                                if (exists)
                                    cacheService.setEntryFlag(uri, true);
                                else
                                    cacheService.setEntryState(uri, CacheItem.CacheState.NONE);

                                modified = true;
                            }

                            CacheItem.CacheState state = c.state;
                            // Queued entries are resubmitted for download when downloads are
                            // allowed, except local items and live streams.
                            if (queue && state == CacheItem.CacheState.QUEUED) {
                                if (a.isRemote() && !a.type.isLiveStream())
                                    cacheService.downloadFile(a.uri, false);
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // make sure no stale entries are marked as playing
                                if (!playlistIsPlaying || !playing) {
                                    cacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // Correct cache status to show the track as playing
                        if (playlistIsPlaying && playing) {
                            if (audioService.isPlaying()) {
                                cacheService.setEntryState(uri,
                                        audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                modified = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setEntryState(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-file checks run; playing marks
                    // are left as they are.
                    len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem a = playlist.getItem(i);
                        if (a == null) continue;

                        String uri = a.uri;

                        // make sure cache entries marked as downloaded actually have
                        // a file in cache
                        if (cacheService.hasEntry(uri)) {
                            CacheItem c = cacheService.getCacheItem(uri);
                            if (c.downloaded) {
                                boolean exists = cache && cachedFileExists(cacheService, uri);
                                if (!exists) {
                                    cacheService.setEntryFlag(uri, false);
                                    modified = true;
                                }
                            } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                // update cache state so that it is marked as downloaded
                                boolean exists = cache && cachedFileExists(cacheService, uri);
                                if (exists)
                                    cacheService.setEntryFlag(uri, true);
                                else
                                    cacheService.setEntryState(uri, CacheItem.CacheState.NONE);

                                modified = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: when writing is now allowed and a request is
        // pending, continue with the storage permission step; otherwise drop the request.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indexes and group ids are actions, as added in
        // onCreateItemContextMenu.
        int track = item.getItemId();
        if (track != IDENTIFIER_GROUP_NONE) {
            int group = item.getGroupId();

            // The item is stored and the progress dialog shown; onPrepareDialog of that dialog
            // starts the actual fetch.
            if (group == IDENTIFIER_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);

                    if (audioItem != null) {
                        pendingTrackInfo = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }

            boolean trackAnalytics = false;
            boolean updated;
            switch (group) {
                case IDENTIFIER_GROUP_RINGTONE:
                    if (allowRingtone) {
                        // Ringtone-type actions first need write-settings access and then the
                        // storage permission; either step may pause the flow until its result
                        // callback.
                        if (canWriteSettings()) setRingtoneWithPermission(EXTERNAL_FILE_REQUEST_CODE_RINGTONE, track);
                        else requestWriteSettingsPermission(EXTERNAL_FILE_REQUEST_CODE_RINGTONE, track);
                    }
                    break;
                case IDENTIFIER_GROUP_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) setRingtoneWithPermission(EXTERNAL_FILE_REQUEST_CODE_NOTIFICATION, track);
                        else requestWriteSettingsPermission(EXTERNAL_FILE_REQUEST_CODE_NOTIFICATION, track);
                    }
                    break;
                case IDENTIFIER_GROUP_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) setRingtoneWithPermission(EXTERNAL_FILE_REQUEST_CODE_ALARM, track);
                        else requestWriteSettingsPermission(EXTERNAL_FILE_REQUEST_CODE_ALARM, track);
                    }
                    break;
                case IDENTIFIER_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);

                            if (audioItem != null) {
                                // Falls back to listening_to with the app name when the track has
                                // neither title nor uri.
                                String s = describeTrack(audioItem);
                                if (s.length() == 0)
                                    s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                // safety check to ensure an item was selected
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case IDENTIFIER_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        // Only remote, non-live items are downloaded; live streams cannot be
                        // cached.
                        if (audioItem != null &&
                                audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            int request = IdGenerator.next();
                            // The pending intent lets the cache service start playback of this
                            // track once the download finishes; a fresh request code keeps it
                            // distinct from other tracks' intents.
                            PendingIntent pintent = getPlayPendingIntent(this, playlist, track, audioItem.title, request);
                            if (pintent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carrying the same autoplay data starts it.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pintent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", pintent);
                                    startService(intent);
                                }
                                trackAnalytics = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case IDENTIFIER_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null &&
                                audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            // Same two routes as download-and-play, with autoplay false and no
                            // play intent.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                case IDENTIFIER_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; without it the entry does nothing.
                    if (playlist != null &&
                            cacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case IDENTIFIER_GROUP_STREAM:
                case IDENTIFIER_GROUP_PLAY:
                    // Stream and play share playTrack; both mark the action for analytics.
                    playTrack(track);
                    trackAnalytics = true;
                    break;
                case IDENTIFIER_GROUP_PAUSE:
                    // Pause and stop act only when this playlist is the service's and the track is
                    // its current one; otherwise the entry does nothing.
                    updated = audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track);
                    if (updated) {
                        audioService.playerType = 2;
                        audioService.setStateChanged(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case IDENTIFIER_GROUP_STOP:
                    updated = audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track);
                    if (updated) {
                        audioService.playerType = 2;
                        audioService.setStateChanged(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case IDENTIFIER_GROUP_REWIND:
                    // For the current track the player seeks to 0 and the stored position is
                    // reset; for any other track only the stored position is reset, which needs
                    // the cache service.
                    if (audioService != null &&
                            playlist != null) {
                        updated = false;
                        // Reset current track position to zero
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(track)) {
                            audioService.playerType = 2;
                            audioService.setStateChanged(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setEntryInt(playlist.getUri(track), 0);
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(track), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) a.notifyDataSetChanged();
                        }
                    }
                    break;
                case IDENTIFIER_GROUP_DELETE:
                    if (playlist != null) {
                        // delete file. This will queue a request to clear the cache
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            // Without a bound cache service the deletion goes through a DELETE
                            // intent to AudioCacheService.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else
                                cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;
                default:
                    // Groups not handled here belong to the superclass's menu entries.
                    return super.onContextItemSelected(item);
            }

            if (trackAnalytics) {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // The service receives this playlist and starts at its current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist the request goes to the service; otherwise
                // only the local current index moves and the rows are redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    String helpText;
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        helpText = getString(R.string.audio_shuffle_is_on);
                        mode = Playlist.ShuffleMode.SHUFFLE;
                    } else {
                        helpText = getString(R.string.audio_shuffle_is_off);
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                } else {
                    if (id == R.id.indicator_repeat) {
                        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                        // help toast for the new mode.
                        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch (mode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                        getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                        getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF,
                                        getString(R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30462_activity_title);

        // Use a RecyclerView with a LinearLayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets layout skip remeasuring it on
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // APP_NAME_NONE (-1) marks the app name as unset, so it is read only once.
        if (appNameId == APP_NAME_NONE)
            appNameId = AppInfo.getAppNameId(this);

        // True when the dialog was open or a fetch was pending at save time; it stops onCreate
        // from starting a one-day-old remote refresh.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;

            // The bundle keys here must match those written in onSaveInstanceState, including the
            // odd LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfo != null)
                restoringTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                showStatusText(this.statusText);

            // Restores a refresh animation that was running, so onCreateOptionsMenu starts it
            // again.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // determine if we are expecting to immediately play a track
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play track is taken from the intent only on a fresh create, so recreation
            // after rotation does not play it again.
            autoPlayTrackIndex = savedInstanceState == null
                    ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle the playlist is loaded (expandable) or built here; when it is
        // busy, its broadcast will deliver the playlist.
        if (!Podcast30462_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30462_track_types,
                    R.array.Podcast30462_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A normal start accepts a saved playlist up to one day old; restoring a track
                // info dialog passes 0 instead.
                boolean fetchRemote = !this.showingTrackInfo &&
                        !restoringTrackInfo;
                if (fetchRemote) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Create array of tracks based on the resource arrays
                Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
                p.key = PLAYLIST_EXPANSION_KEY;
                p = p.fromResources(this,
                        R.array.Podcast30462_track_files,
                        R.array.Podcast30462_track_titles,
                        R.array.Podcast30462_track_descriptions,
                        R.array.Podcast30462_track_types);
                p.loadMode = Playlist.LoadMode.MANUAL;
                p.shuffleMode = getShuffleMode();
                p.repeatMode = Playlist.RepeatMode.OFF;
                p.detailClassName = "com.mivorio.dev341420.app415676.Podcast30462_Episode";
                playlist = p.build();

                refreshList();
            }
        } else {
            // determine if playlist is expandable at least once
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30462_track_types,
                        R.array.Podcast30462_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation, or records it until the menu
            // exists.
            if (Podcast30462_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // This allows users to set the volume on our activity from any
        // volume buttons on the device.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle ads
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // phone could be rotated
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The default display's rotation is recorded for the lifetime of this instance.
        Display d = wm.getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is forced into the action bar with the share icon, or removed entirely.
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

        // The refresh item is kept only for expandable playlists; an animation requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch (id) {
            // Built once and reused; OK and cancel both clear showingTrackInfo so the next save
            // does not try to restore it.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            case DIALOG_GET_TRACK_INFO: {
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates it again and onPrepareDialog starts a new fetch.
                final ProgressDialog dialog = new ProgressDialog(this);
                d = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface p1) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback cannot post dialog work after the activity
        // is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean executed = true;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track when this playlist is the
            // one playing; otherwise shows no_current_track.
            case R.id.goto_current_track:
                // go back to the screen of the actively playing item
                if (playlist != null && audioService != null) {
                    boolean match = playlist.matches(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if (match && track != -1) {
                        intent = new Intent(this, Podcast30462_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);
                        Podcast30462_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                reloadPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String body = "";
                // An active service supplies its now-playing text (unless it is the no_track
                // placeholder) followed by the current uri. Example: text "Ep 3" and uri u give
                // listening_to("Ep 3"), a space, then u.
                if (audioService != null && audioService.isActive()) {
                    String desc = audioService.getNowPlayingText();
                    if (desc != null && desc.length() > 0 &&
                            !desc.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, desc);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (body.length() > 0)
                            body += " ";
                        body += audioItem.uri;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        body = describeTrack(playlist.getCurrentItem());
                    }
                }

                // With nothing to describe, listening_to with the app name is shared instead.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity((intent));
                break;
            }
            // Shuffle items report unhandled, so the superclass gets them.
            case R.id.shuffle_mode_on:
                executed = false;
                break;
            case R.id.shuffle_mode_off:
                executed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    executed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    executed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    executed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                executed = false;
                break;
        }

        // executed short-circuits, so the superclass is consulted only for items not handled here.
        return executed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so a later refresh or restart can restore
        // it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        if (id == DIALOG_TRACK_INFO) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when the text is non-empty; otherwise all three are
            // GONE.
            if (this.showingTrackInfo &&
                    trackInfoView != null) {
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);

                    v.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (v != null) {
                        v.setText(this.trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (v != null) {
                        v.setText(this.trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null &&
                        this.trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (v != null) {
                        v.setText(this.trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (v != null) {
                        v.setText(this.trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (v != null) {
                        v.setText(this.trackInfoDescription);
                        v.setVisibility(View.VISIBLE);

                        // scroll to previous position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (v != null)
                        v.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Without a pending item the dialog is removed and a toast shown, posted to run after
            // onPrepareDialog returns.
            final AudioItem item = this.pendingTrackInfo;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            // Indicate no track information was found
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Podcast30462.this,
                                    getString(R.string.track_has_no_title),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }

            // Live streams get their status page fetched by Downloader unless the uri is the last
            // one that failed, in which case an empty result shows just the title.
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    pendingTrackInfo = item;
                    Downloader.DownloadListener2 l =
                            new Downloader.DownloadListener2() {
                                public void onResult(TrackResult result) {
                                    showTrackInfo(item, result);
                                }

                                // Only the not-a-status-page and unreachable errors record the
                                // uri, so the next request for it skips the download.
                                public void onError(String uri, int errorCode) {
                                    // Remembers an unreachable server or one with no status page,
                                    // so the next request for it skips the download.
                                    if (errorCode == Downloader.ERROR_NOT_STATUS_PAGE
                                            || errorCode == Downloader.ERROR_UNREACHABLE)
                                        lastBadHtml = uri;
                                }
                            };

                    // read the status information of the live stream
                    Downloader task = new Downloader(l);
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, TrackResult.empty());
                }
            } else {
                pendingTrackInfo = item;
                final TrackInfoLoader.Listener trackListener =
                        new TrackInfoLoader.Listener() {
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            public void onFailed(String uri) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // Indicate no track information was found
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Podcast30462.this, getString(R.string.track_has_no_title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                // Asset tracks are read from a file descriptor. Example: folder "audio" and uri
                // "ep1.mp3" give "audio/ep1.mp3"; an empty or null folder leaves the uri
                // unchanged.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(trackListener);
                    trackInfoTask = task;
                    try {
                        // get the full path including the asset folder
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder
                                : Playlist.folderOf(PLAYLIST_EXPANSION_KEY);
                        if (folder != null &&
                                !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        task.execute(getAssets().openFd(filename));
                    } catch (IOException ex) {
                        // openFd throws IOException for a missing asset; the fetch state is
                        // cleared and the same no-info toast as a failed lookup is posted.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfo = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    // Indicate no track information was found
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    Toast.makeText(Podcast30462.this,
                                            getString(R.string.track_has_no_title),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // Other tracks are read from their uri by StreamTrackInfoTask, reporting to
                    // the same listener.
                    StreamTrackInfoTask task = new StreamTrackInfoTask(trackListener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is shown only when this playlist is the service's and has a current
        // index.
        MenuItem gotoCurrentTrack =
                menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean match = playlist.matches(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                enabled = match && track != -1;
            }

            gotoCurrentTrack.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone request types; a grant sets the tone for the
        // stored track, and the pending request is cleared whatever the result.
        switch (requestCode) {
            case EXTERNAL_FILE_REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case EXTERNAL_FILE_REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case EXTERNAL_FILE_REQUEST_CODE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status expands again and SAVED
        // loads the saved file with a one-day limit; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Podcast30462_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is running, so onCreate can restart it.
        if (pendingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown; otherwise the bundle
        // lacks the key and onCreate reads 0.
        if (this.showingTrackInfo &&
                trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // The refresh flags and expandability are saved so a recreated activity shows the same
        // menu and animation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is reread on every start so preference changes take effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound, and created if needed, without being started; the binding
        // flag blocks a second bind until the connection arrives.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge(AUDIO_CACHE_MY_FILENAME);
        }

        // All receivers use LocalBroadcastManager, so they hear only broadcasts sent inside this
        // app process.
        if (cacheServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
            f.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
            f.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                broadcastManager.registerReceiver(cacheServiceReceiver, f);
        }

        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, f);
        }

        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, f);
        }

        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, f);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable &&
                !Podcast30462_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding runs even while a bind is still pending, and both flags are cleared so the
        // next onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops the cache before the service is unbound.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) adapter.setCache((CacheRequest) null);

        // The save request is made while cacheService still refers to the bound service, just
        // before it is nulled.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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

        trackTitleView = null;
        seekBar = null;

        // The animation is stopped and the pending request dropped; onCreateOptionsMenu starts it
        // again if needed.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the context menu for one row; it stays empty apart from share when the cache service
     * is not bound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int track) {
        if (playlist != null &&
                playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) menu.setHeaderTitle(item.title);
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null) {
                boolean found, current;

                // Remote tracks not yet downloaded get download, stream and transport actions
                // based on the cache state. Local or downloaded tracks get play, transport and
                // delete actions based on playlist.playbackState.
                if (item != null &&
                        item.isRemote() &&
                        !item.isAsset() &&
                        !cacheService.isCached(item.uri)) {
                    String uri = item.uri;

                    if (downloadEnabled) {
                        CacheItem.CacheState state;
                        // Downloading is offered unless the entry is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; download-and-play is also hidden while streaming.
                        // Example: state STREAMING gives only the plain download entry.
                        boolean downloadable = cacheService != null &&
                                (state = cacheService.getEntryState(uri)) != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                        if (downloadable) {
                            if (cacheService.getEntryState(uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(IDENTIFIER_GROUP_DOWNLOAD_AND_PLAY,
                                        track, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(IDENTIFIER_GROUP_DOWNLOAD,
                                    track, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    found = cacheService != null &&
                            cacheService.getEntryState(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (found) {
                        menu.add(IDENTIFIER_GROUP_CANCEL_DOWNLOAD,
                                track, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the entry is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    found = cacheService != null &&
                            (streamState = cacheService.getEntryState(uri)) != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING;
                    if (found)
                        menu.add(IDENTIFIER_GROUP_STREAM,
                                track, Menu.NONE,
                                R.string.audio_context_menu_stream);

                    // Pause, stop and rewind apply only to the service's current track of this
                    // playlist; other tracks can be rewound only when a position above 0 is
                    // stored.
                    current = audioService != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track);
                    if (current && audioService.isPlaying())
                        menu.add(IDENTIFIER_GROUP_PAUSE,
                                track, Menu.NONE,
                                R.string.audio_context_menu_pause);

                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(IDENTIFIER_GROUP_STOP,
                                track, Menu.NONE,
                                R.string.audio_context_menu_stop);

                        if (audioService != null &&
                                audioService.getCurrentPosition() > 0)
                            menu.add(IDENTIFIER_GROUP_REWIND,
                                    track, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                    } else {
                        if (cacheService.getEntryInt(item.uri) > 0)
                            menu.add(IDENTIFIER_GROUP_REWIND,
                                    track, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                    }
                } else {
                    current = audioService != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track);

                    // For local or downloaded tracks the entries depend on the playlist's stored
                    // playback state: play unless this track is current and Playing, pause while
                    // Playing or Preparing, stop unless Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!current || state != AudioService.PlaybackState.Playing)
                        menu.add(IDENTIFIER_GROUP_PLAY,
                                track, Menu.NONE,
                                R.string.audio_context_menu_play);

                    if (current) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(IDENTIFIER_GROUP_PAUSE,
                                    track, Menu.NONE,
                                    R.string.audio_context_menu_pause);

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(IDENTIFIER_GROUP_STOP,
                                    track, Menu.NONE,
                                    R.string.audio_context_menu_stop);

                        if (audioService != null &&
                                audioService.getCurrentPosition() > 0)
                            menu.add(IDENTIFIER_GROUP_REWIND,
                                    track, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                    } else {
                        if (cacheService.getEntryInt(item.uri) > 0)
                            menu.add(IDENTIFIER_GROUP_REWIND,
                                    track, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the track's file is in the cache.
                    if (item != null && cacheService.isCached(item.uri))
                        menu.add(IDENTIFIER_GROUP_DELETE,
                                track, Menu.NONE,
                                R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled)
                menu.add(IDENTIFIER_GROUP_SHARE,
                        track, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows without an adapter position and are ignored.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast30462_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The playlist is published to the manager before the episode screen starts;
        // AdManager.launch performs the start through ActivityLauncher.
        Podcast30462_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Without the menu item the request is only recorded, and onCreateOptionsMenu starts the
     * animation when the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else
            refreshInProgress = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Publishes the playlist to the manager and asks it to save under PLAYLIST_FILENAME; a
     * PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        // save playlist to persistent storage
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.action.SAVE", null,
                this, Podcast30462_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast30462_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int targetTextColor, int targetTitleTextColor) {
        // -1 is treated as no colour, leaving toolbarColor unchanged.
        if (targetTextColor != -1)
            toolbarColor = targetTextColor;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
