/*
 * Hosts a playlist screen that shows audio tracks in a RecyclerView and drives playback through a
 * bound AudioService, sending it start-service intents whose actions come from the service itself.
 * The service reports state, position, now-playing text and errors back through local broadcasts,
 * which AudioServiceReceiver turns into seek bar, time, title and play/pause updates. Loading,
 * expanding and saving the playlist run in Audio47347_PlaylistManager, and PlaylistManagerReceiver
 * swaps in each new playlist and reconciles it with the one the service is playing. Shuffle and
 * repeat modes are kept in shared preferences and copied into both playlists. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio47347 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.ToolbarSwatchListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only user here.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Set in onCreate before onStart runs, because onStart registers all three receivers through
     * it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last text passed to setTitle and is saved under "StatusText". updateControls and
     * AudioServiceReceiver compare it with the no_track string to decide whether a title may be
     * overwritten or blanked.
     */
    private String statusText;
    /**
     * A sound request parked while a permission dialog or the system settings screen is open; -1
     * in both fields means nothing is pending. The code doubles as the request code handed to
     * requestPermissions, so onRequestPermissionsResult can switch on 1, 2 or 3 to pick the sound
     * again.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Root of the track-info dialog (id 2). onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Comes from serviceConnection once the bind completes; it is null before that and after
     * onDestroy, so every handler that uses it checks for null first or goes through
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When this is null, the cache actions in onContextItemSelected start AudioCacheService with
     * an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Both tints are recomputed by applyToolbarColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the palette's font color.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private TextView titleView;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound once
     * onServiceConnected runs. onStop unbinds when either is true, so a bind still in flight is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that did not come from the notification, so track 0 is
     * auto-played at most once and not again after rotation.
     */
    private boolean autoPlayPending;

    /**
     * Flipped on each blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * One Toast is reused so that quick successive messages replace each other on screen instead
     * of queuing.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so loader
     * callbacks can post dialog work back to the UI through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on fresh creation; -1 means none. The
     * service connection or refreshPlaylistView clears it once it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * onStart replaces this with PodcastPreferences.getDefaultPlayMode before anything else reads
     * it.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only while the menu is built and refresh is needed. progressWhenReady
     * remembers a spinner request made before the menu existed. refreshNeeded decides whether the
     * refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest activeLoader;

    private int toolbarColor;
    /**
     * Resolved lazily in onCreate; share text uses it when no track name is available.
     */
    int appNameId = -1;
    /**
     * State of the track-info dialog (id 2). It is all saved in onSaveInstanceState and restored
     * in onCreate, so the dialog comes back with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * a Parcelable, so a recreation restarts the fetch.
     */
    AudioItem pendingTrack;
    TrackInfoLoader trackInfoLoader;
    /**
     * Set from the Downloader listener's onError and read when the next info request starts, hence
     * volatile. Saved under "LastBad7Html".
     */
    volatile String lastBadPage;

    /**
     * Toggles the current-time label on each tick so a paused position blinks. The Paused state
     * starts it and restartBlink stops it with the label left visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily, so a tick can arrive before setCurrentTime has found
            // it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing and moves the seek bar and time label. It
     * reposts itself only while isPlaying is true, so the loop ends on pause or stop, and
     * updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String timeText;
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the label falls
                    // back to "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.formatTime(progress);
                        setCurrentTime(timeText);
                    } else {
                        // ProgressBar clamps a value below its range, so -1 shows as an empty bar.
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Posting on the seek bar ties the callback to that view's message queue;
                    // onStop drops the field, and the next updateControls finds the bar again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then any non-empty artist, album and year in
     * parentheses, then the uri if shareable. For example, title "Song", artist "Band", no album
     * and year "1999" give "Song (Band, 1999)". Without a title the uri alone is used, and a null
     * item yields "". A non-empty result is wrapped in the listening_to string.
     */
    private String buildTitleText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String part1 = audioItem.artist;
                boolean usePart1 = (part1 != null && part1.length() > 0);
                String part2 = audioItem.album;
                boolean usePart2 = (part2 != null && part2.length() > 0);
                String part3 = audioItem.year;
                boolean usePart3 = (part3 != null && part3.length() > 0);
                // The parts join with ", " in the fixed order artist, album, year, so artist
                // "Band" and album "Live" with no year give "Song (Band, Live)".
                if (usePart1 || usePart2 || usePart3) {
                    title += " (";
                    if (usePart1) {
                        title += part1;
                        if (usePart2) {
                            title += ", " + part2;
                        }
                        if (usePart3) {
                            title += ", " + part3;
                        }
                    } else if (usePart2) {
                        title += part2;
                        if (usePart3) {
                            title += ", " + part3;
                        }
                    } else if (usePart3) {
                        title += part3;
                    }
                    title += ")";
                }
                nowPlaying = title;
                // At this point nowPlaying holds the non-empty title, so the uri follows it after
                // a single space, as in "Song (Band) " plus the uri.
                if (audioItem.isRemote()) {
                    String counterPrefix = "";
                    if (nowPlaying.length() > 0) {
                        counterPrefix = " ";
                    }
                    nowPlaying += counterPrefix + audioItem.uri;
                }
            } else {
                // With no title the uri is used even for local items, and the remote check above
                // is skipped.
                String filePath = audioItem.uri;
                boolean hasFilePath = (filePath != null && filePath.length() > 0);
                if (hasFilePath) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // An item with neither a title nor a uri gives "", which the share paths replace with the
        // app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS is known to be granted. It checks
     * WRITE_EXTERNAL_STORAGE and either calls setSound at once or starts the runtime request. Menu
     * kind 3 (alarm) is passed to setSound as type 4, matching the alarm case in getSoundTypeName.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Stored before the check because the dialog callbacks and onRequestPermissionsResult read
        // them later to know which track and sound were asked for.
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (hasPermission == 0) {
            switch (soundType) {
                case 1:
                    setSound(trackIndex, 1);
                    break;
                case 2:
                    setSound(trackIndex, 2);
                    break;
                case 3:
                    setSound(trackIndex, 4);
                    break;
            }
            // The request finished synchronously, so the pending state is dropped and a later
            // permission result cannot replay it.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // The rationale dialog is shown only after the user has already refused once;
            // otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // permissionRequestCode becomes the request code, so the
                                    // result reaches the matching case in
                                    // onRequestPermissionsResult.
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio47347.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // showConfirmDialog gives both buttons this listener, so
                                    // Cancel lands here and discards the pending request.
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist if it is younger than
     * maxAge milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands the playlist on the latter.
     */
    private void loadPlaylist(long maxAge) {
        final Intent getPlaylistIntent = new Intent(
                "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.action.LOAD", null,
                this, Audio47347_PlaylistManager.class);
        getPlaylistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
                "Audio47347_playlist.json");
        getPlaylistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(getPlaylistIntent);
    }

    /**
     * Completion callback for every info loader. The fields are cleared first so
     * onSaveInstanceState no longer stores pendingTrack and a recreation does not restart the
     * fetch. The UI work is posted to the main-thread handler because the loader may call back
     * from another thread.
     */
    private void showTrackInfo(final AudioItem track, final TrackResult result) {
        trackInfoLoader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Discards the progress dialog (id 3) so the next showDialog(3) builds a fresh
                    // one and runs onPrepareDialog again.
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // The object returned by TrackResult.empty(), which the known-bad-page path
                    // passes, leaves only the track title with no stream status.
                    if (result != null && result != TrackResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A live song title goes under the station title after a blank line, for
                        // example "Radio", empty line, "Artist - Song".
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? track.title + nl + nl + result.getSongTitle()
                                : track.title;
                        // A nonzero status reads as online; the other lines list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastInfo += nl +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // These fields are cleared here so no values from a previous track survive;
                    // onPrepareDialog hides their rows when empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(2);

                    isNewBadPage(track.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the last page that failed; while lastBadPage is null,
     * every non-null uri counts as new.
     */
    private boolean isNewBadPage(String filename) {
        return filename != null && !filename.equals(lastBadPage);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, persists it
     * under "PLAYLIST_MODE" and optionally shows a toast. A null or empty message shows nothing,
     * which the options-menu paths rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling the local list first lets the check below see whether the service's
                // list already shares this new order.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service may hold a different playlist object; it is reshuffled on its own only when
        // its items are not shared with the local list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (servicePlaylist.sharesItemsWith(playlist)) {
                        // Orders already match
                    } else {
                        // Create a new shuffle order
                        servicePlaylist.shuffle();
                    }
                } else {
                    // Create a new shuffle order
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this reads the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Try to read from preferences first
        Playlist.ShuffleMode result = readShufflePref();
        // readShufflePref returns a non-null mode whenever getPrefs does, because it defaults to
        // SEQUENTIAL, so the chain below runs only when no preferences object is available.
        if (result == null) {
            // Else read from playlist
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                // Else read from current service
                result = audioService.getShuffleMode();
            } else {
                // Else use default
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable with the dimmed tint, and SHUFFLE keeps the
     * current drawable in the active tint. Other enum values fall to default, which returns early
     * with the dimmed tint already applied.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeButton != null) {
            int color = inactiveIconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    modeButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    modeButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            modeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Pushes the mode into the service first and then into the local playlist, so both agree even
     * when they are different objects. It persists the mode under "REPEAT_MODE" and shows the
     * toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Try to read from prefs first
        Playlist.RepeatMode result = readRepeatPref();
        // As with shuffle, readRepeatPref yields a non-null value whenever getPrefs does (default
        // OFF), so these fallbacks apply only without preferences.
        if (result == null) {
            // Else read from current playlist
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                // Else read from current service
                result = audioService.getRepeatMode();
            } else {
                // Else use default
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable. The
     * tint applied after the switch is active for ONE_TRACK and ALL_TRACKS and dimmed for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = inactiveIconColor;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument
     * (BUTTON_POSITIVE against anything else). The cancel listener covers the back key and taps
     * outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller says playing and
     * the service is on this activity's playlist, so playback of another list still shows Play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used when Settings.System.canWrite is false. The user is sent to the system screen that
     * grants WRITE_SETTINGS for this package, and onActivityResult with code 50 resumes the parked
     * request through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen needs a "package:" uri naming this
                                // application.
                                settingsIntent.setData(Uri.parse(
                                        "package:com.mivorio.dev341420.app415676"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty and null messages are ignored. The shared Toast is created lazily with "" and then has
     * its text replaced on each call.
     */
    private void showToast(String message) {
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

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Recolors the control bar. A color of -1 asks for a foreground color derived from the toolbar
     * theme's background. Play, pause, prev, next, title and both times get activeIconColor, while
     * shuffle and repeat get the dimmed inactiveIconColor until their update methods retint them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // Use automatically selected foreground color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute resolves to 0, activeIconColor keeps its previous value.
            if (toolbarTheme != 0) {
                int colors = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                color = ThemeUtils.getForegroundColor(colors);
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        // Without a toolbar theme the inactive tint equals the active one; with one it is dimmed
        // against the toolbar background.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int colors = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            inactiveIconColor = ThemeUtils.getDimmedColor(colors, activeIconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeIconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeIconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    /**
     * Types are 1 ringtone, 2 notification sound and 4 alarm sound, the three values
     * getSoundTypeName accepts; any other value throws there. The checks run in order: storage
     * mounted, playlist present, valid index, not a live stream, and a phone for ringtones. The
     * work then goes to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            // Read once, so the item and its folder come from the same playlist even if a
            // broadcast swaps the field meanwhile.
            Playlist tempPlaylist = playlist;
            if (tempPlaylist != null) {
                AudioItem audioItem = null;
                if (tempPlaylist.isValidIndex(trackIndex)) {
                    audioItem = tempPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need telephony; a device reporting PHONE_TYPE_NONE gets this
                        // toast instead.
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER",
                                    tempPlaylist.folder);
                            intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as the -1 an adapter reports when it has no position, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the playlist index as its item id and the action as its group id, and
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
     * alarm and 4 share. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony; setSound checks this again.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio47347_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The literal "material" is passed through as is to the shared helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Refreshes the whole control bar from the service. The seek bar is looked up again on every
     * call because onStop clears it. When the service is on this playlist it fills the duration,
     * position, title and buttons and starts the progress loop; otherwise it resets everything to
     * "0:00" with the no_track title.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached
                    // yet, nothing has been shown, or no_track is showing, so an error text set by
                    // a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);
                    // The position variable is reused for the duration; -1 again shows "0:00".
                    progress = audioService.getDuration();
                    setTotalTime(progress != -1 ? TimeFormatter.formatTime(progress) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // fromTouch filters out the setProgress calls made by progressUpdater and
                        // the broadcasts, so only user drags seek.
                        if (fromTouch && audioService != null) {
                            // If the service is on another playlist, the drag moves only the label
                            // here and playback is not touched.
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                restartBlink();
                // The adapter is redrawn so rows stop showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. canWriteSettings is checked instead of
     * resultCode, and a pending sound request is replayed only when both parked values are set.
     * There is no break, which is harmless because the case is last.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        // Play hands the service this playlist, starts it at the current index (0 without a
        // playlist) and sets the service's playerType to 0, an audio section.
        if (v != null) {
            final int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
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
                // Reading the mode fresh lets the button toggle: SEQUENTIAL turns into SHUFFLE,
                // and anything else turns into SEQUENTIAL.
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                setShuffleMode(newMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps the repeat mode through OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the playlist index set by onCreateItemContextMenu, and the group id
     * chooses the action. Any recognized group returns true, even when a guard skips the work, and
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Sound groups first need WRITE_SETTINGS; without it the request is parked and
                // resumed from the settings screen, and with it setSoundWithPermission checks
                // storage access next.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(
                                    1,
                                    index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(
                                    2,
                                    index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(
                                    3,
                                    index);
                        }
                    }
                    break;
                case 4:
                    // The share text comes from buildTitleText, so for example "Song (Band)"
                    // wrapped in listening_to, followed by the uri for remote items.
                    if (shareAllowed) {
                        AudioItem audioItem;
                        String prefix;
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                prefix = buildTitleText(audioItem);
                                // If we end up with (no track), replace with app title
                                if (prefix.length() == 0) {
                                    prefix = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, prefix);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            pendingTrack = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a remote, non-live item and has the cache start playback at this index
                // once it finishes, by handing over a ready-made play PendingIntent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A distinct request code keeps PendingIntents for different tracks
                            // apart; intents that differ only in extras would otherwise resolve to
                            // the same PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio47347_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that starts the
                            // playlist manager's load of the same JSON file.
                            Intent loadIntent = Audio47347_PlaylistManager.createLoadIntent(this,
                                    "Audio47347_playlist.json");
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    // A bound cache takes the PendingIntent directly; otherwise
                                    // the same request is sent as a DOWNLOAD intent with AUTOPLAY
                                    // true and the PendingIntent as an extra.
                                    cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same remote, non-live filter as group 11, with AUTOPLAY
                // false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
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
                // Cancelling needs the bound cache; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinding the current track seeks the service to 0. In both branches the cache
                // entry's integer for that uri is set to 0, and the list is redrawn whenever
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateListView = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setPlayFromCache(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setEntryInt(playlist.getUri(index), 0);
                            }
                            updateListView = true;
                        } else if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(index), 0);
                            updateListView = true;
                        }
                        if (updateListView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound cache or through a DELETE intent when
                // it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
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

    /**
     * Builds the screen in a fixed order: controls, click listeners, list, restored dialog and
     * title state, auto-play flags, then the playlist itself. The list must exist before
     * refreshPlaylistView runs. Colors are applied last, once every control view has been
     * inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio47347_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id set in its own file.
            controls.setInflatedId(-1);
            View inflatedControls = controls.inflate();
            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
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

        ImageButton buttons = (ImageButton) findViewById(R.id.prev);
        if (buttons != null) {
            buttons.setOnClickListener(this);
        }
        buttons = (ImageButton) findViewById(R.id.next);
        if (buttons != null) {
            buttons.setOnClickListener(this);
        }

        ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeButton != null) {
            modeButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout is expected to contain R.id.recycler; later code calls recyclerView without a
        // null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showTrackInfo = false;
        // The keys match onSaveInstanceState. A restored pendingTrack means an info fetch was
        // running, so it counts as showing track info for the load timing below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean restarted = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honored only on first creation, so a rotation does not
            // restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            restarted = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !restarted;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built directly from the resource arrays. When it is busy, its pending
        // broadcast will supply the playlist.
        if (!Audio47347_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio47347_track_types, R.array.Audio47347_track_files);
            if (playlistExpandable) {
                // Need to expand
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. While track info is shown the age
                // limit drops to 0.
                long expireInterval = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showTrackInfo) {
                    expireInterval = 0;
                }
                loadPlaylist(expireInterval);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio47347/playlist_28";
                expander = expander.fromResources(this,
                        R.array.Audio47347_track_files,
                        R.array.Audio47347_track_titles,
                        R.array.Audio47347_track_descriptions,
                        R.array.Audio47347_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name becomes the playlist id.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After a recreation the refresh flags were already restored from the bundle, so only
            // a fresh start recomputes them.
            if (savedInstanceState == null) {
                // Might need to expand another playlist
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio47347_track_types, R.array.Audio47347_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio47347_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 an indeterminate progress shown while info
     * loads. Both reset their state when closed: dialog 2 clears showingTrackInfo, and cancelling
     * dialog 3 stops the loader and removes the dialog so the next request rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * When shareAsAction is set, share is pinned to the toolbar with an icon; otherwise it is
     * removed. Refresh stays only when refreshNeeded, and a spinner requested before the menu
     * existed (progressWhenReady) is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Any running info loader is stopped with interruption and the references dropped. Unbinding
     * and unregistering already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * resultSet marks items handled here; everything else, including the shuffle items whose flag
     * stays false, also goes to super. Repeat items do nothing without a playlist. Share prefers
     * the service's now-playing text and falls back to the local current item, then to the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean resultSet = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding because refreshPlaylistView
                // restores it when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                resultSet = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    resultSet = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    resultSet = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    resultSet = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                resultSet = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                resultSet = true;
                break;
            case R.id.share:
                String text = "";
                // Only a prepared service's text is used, and the no_track placeholder is skipped,
                // so for example a name "Song" becomes listening_to("Song") followed by a space
                // and the uri when the item is remote.
                if (audioService != null && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    boolean hasName = (name != null && name.length() > 0);
                    if (hasName &&
                            !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildTitleText(audioItem);
                }
                // If we end up with (no track), replace with app title string
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                resultSet = true;
                break;
        }
        return resultSet || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position, playback state and current index so they survive the activity
        // being stopped.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each empty field hides its heading,
     * divider and text. Dialog 3 starts the background fetch that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            View labelView;
            boolean showField;

            TextView nameText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (nameText != null) {
                nameText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            showField = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (showField) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoArtist);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
            showField = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (showField) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoAlbum);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
            showField = trackInfoYear != null && trackInfoYear.length() > 0;
            if (showField) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoYear);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            showField = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (showField) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoShoutcast);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
            showField = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (showField) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoDescription);
                    infoText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling before layout would have nothing to move.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams are fetched with Downloader, whose result fills the info dialog; a
            // status page that can't be reached or isn't one is remembered, so that the next
            // request opens the info dialog at once with no stream data. Other tracks use
            // AssetInfoTask for bundled assets and StreamTrackInfoTask for everything else.
            if (pendingTrack != null) {
                if (pendingTrack.type.isLiveStream()) {
                    if (isNewBadPage(pendingTrack.uri)) {
                        Downloader.DownloadListener2 listener = new Downloader.DownloadListener2() {
                            // The track is captured in the listener because showTrackInfo and the
                            // cancel path clear pendingTrack.
                            AudioItem track = pendingTrack;

                            @Override
                            public void onError(String url, int errorCode) {
                                // -1: the server can't be reached; -3: its page is no status page.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadPage = url;
                                }
                                // A failed fetch only closes the progress dialog; no info dialog
                                // follows.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResult(final TrackResult result) {
                                showTrackInfo(
                                        track,
                                        result);
                            }
                        };
                        trackInfoLoader = new Downloader(listener);
                        trackInfoLoader.execute(pendingTrack.uri);
                    } else {
                        // A page that failed last time is not fetched again; the info dialog opens
                        // at once with only the title and description.
                        showTrackInfo(
                                pendingTrack,
                                TrackResult.empty());
                    }
                } else {
                    pendingTrack = pendingTrack;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        // Captured here because the callback may run after pendingTrack has been
                        // cleared.
                        AudioItem track = pendingTrack;

                        @Override
                        public void onResult(final TrackResult result) {
                            showTrackInfo(track, result);
                        }
                    };
                    if (pendingTrack.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(listener);
                        trackInfoLoader = loader;
                        AssetFileDescriptor assetFD = null;
                        try {
                            String assetFilename = pendingTrack.uri;
                            // Asset uris are relative to the playlist folder, or to the folder of
                            // the resource key when there is no playlist, so "a.mp3" in folder "x"
                            // opens "x/a.mp3".
                            String folderName = playlist != null ? playlist.folder : Playlist.folderOf("Audio47347/playlist_28");
                            if (folderName != null && !"".equals(folderName)) {
                                assetFilename = folderName + "/" + assetFilename;
                            }
                            assetFD = getAssets().openFd(assetFilename);
                            loader.execute(assetFD);
                        } catch (IOException e) {
                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor, for instance when it is stored compressed. The fetch is
                            // abandoned and an alert names the track.
                            e.printStackTrace();
                            final AudioItem track = pendingTrack;
                            trackInfoLoader = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        new android.app.AlertDialog.Builder(Audio47347.this)
                                                .setTitle(R.string.track_info_dialog_title)
                                                .setMessage(getString(R.string.unable_to_load_track_info, track.title))
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setCancelable(true)
                                                .show();
                                    }
                                });

                            }
                        }
                    } else {
                        StreamTrackInfoTask loader = new StreamTrackInfoTask(listener);
                        trackInfoLoader = loader;
                        loader.execute(pendingTrack.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        new android.app.AlertDialog.Builder(Audio47347.this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setMessage(getString(R.string.unable_to_get_track))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(true)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Checks the radio item matching the current shuffle mode and repeat mode in each submenu; an
     * unmatched repeat mode leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the parked sound kind, so 1, 2 and 3 map to setSound types 1, 2 and 4.
     * An empty grantResults, as when the prompt is interrupted, counts as denied. The pending
     * state is cleared on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable playlists. Depending on the manager's saved status it expands
     * again or reloads the saved file with a one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio47347_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors every key read back in onCreate. The dialog scroll offset is read from the live view
     * only while the info dialog is up; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once per start: the guard on both flags stops a second bindService while a bind is
     * pending. Each receiver is registered only when its field is null, which onStop restores.
     * updateControls runs right away and again when the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action with
            // player type 0 identifies this caller.
            Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache pass, unbinds (including a bind still pending), unregisters the receivers
     * and forgets the cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving here keeps the expanded list and its current index for onRestart and the next
        // creation.
        if (playlistExpandable && !Audio47347_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int fontColor) {
        // -1 means the palette produced no color, so the control bar background is left alone; the
        // font color is still applied, and -1 there selects the theme-derived tint.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

        }
        applyToolbarColors(fontColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect it takes the service from the binder and refreshes the controls. If the service
     * plays an equivalent playlist, that object is adopted; if it holds none, it is given this
     * one. Auto-play then runs when the service is stopped, or paused on another playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            Audio47347.this.serviceBound = true;
            updateControls();
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused &&
                        blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object makes the list show the service's own
                        // current index and shuffle order.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it gets this activity's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                }
                // For example, a service paused on another screen's list counts as free, while one
                // paused on this list keeps its paused track.
                boolean startAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit auto-play index takes priority over the default of starting at track
                // 0, and both flags are consumed either way.
                if (autoPlayTrack >= 0) {
                    if (startAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio47347.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // selectFile runs before loadAndMerge, so this playlist's cache file is merged into the
        // shared "audio_cache.dat" store chosen first.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            String cacheStorage = "audio_cache.dat";
            cacheService.selectFile(cacheStorage);
            String filename = "Audio47347_cache.dat";
            cacheService.loadAndMerge(filename);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            activeLoader = null;
        }
    };

    /**
     * The playlist is published through the manager's static setter before the SAVE intent starts,
     * because the service reads it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent wrapupIntent = new Intent(
                "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.action.SAVE", null,
                this, Audio47347_PlaylistManager.class);
        wrapupIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
                "Audio47347_playlist.json");
        Audio47347_PlaylistManager.setCurrentPlaylist(playlist);
        startService(wrapupIntent);
    }

    /**
     * Every title change goes through here so statusText and the view stay in step.
     */
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets the local cursor, then resolves the item through the adapter, so the index is an
     * adapter position. Playback starts only when both the item and the service exist. If the
     * service is not bound yet, it is bound with the same play intent; otherwise the controls
     * refresh at once.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapterObj = recyclerView.getAdapter();
        PlaylistAdapter adapter = (adapterObj != null) ? (PlaylistAdapter) adapterObj : null;
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayFromCache(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view lets updateControls write the new track's now-playing text,
            // since it replaces the title whenever titleView is null.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * True only when the service holds a playlist for which isSamePlaylist is true against this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Read once so the service cannot become null between the check and the call.
        AudioService tempService = audioService;
        return tempService != null && playlist != null
                && playlist.isSamePlaylist(tempService.getPlaylist());
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track it is
     * playing. If the service holds a different playlist (isSamePlaylist is false), it returns early and
     * the service keeps its own list. Otherwise the service's current item is looked up in the new
     * list, first by item and then by uri. For example, if the service is at index 3 on "b.mp3"
     * and that file sits at index 5 after expansion, the new list's current index becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // When the service's playlist matches the activity's playlist field, which callers
                // have just set to newPlaylist, the index search is skipped and only the state and
                // list are handed over.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The stored index is trusted only while it points, in the new list, at the
                    // item the service reports as current. Both -1 and a mismatch trigger the search below.
                    if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex)
                            || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            currentIndex = newPlaylist.indexOf(playerItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            //  Unable to determine current index
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state so rows show the same
                // playing or paused state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Builds an empty playlist shell with the same key, modes and id used in onCreate, publishes
     * it to the manager and starts the EXPAND request with the four resource arrays.
     * SAVE_AFTER_EXPANDING makes the manager save the result. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio47347_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio47347/playlist_28";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio47347_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio47347_track_files);
        expandIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio47347_track_titles);
        expandIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio47347_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio47347_track_types);
        expandIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
                "Audio47347_playlist.json");
        expandIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Auto-play follows the same rule as the service connection. When neither
     * auto-play flag is set it returns early, leaving autoPlayPending as it was.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio47347));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !newPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean equivalent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !equivalent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Same pattern as readRepeatPref, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved value the list scrolls to position 0.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 (nothing fully visible, for example an empty list) is stored as 0 so
            // restoreScrollPosition gets a valid position.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and other states count as unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as telephony present; a phone type of 0 (PHONE_TYPE_NONE)
     * does not.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != 0);
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and, when the
     * service plays this playlist, with its playback state. doInBackground returns whether any
     * entry changed, and onPostExecute then redraws the list. The activity field must be assigned
     * before execute, as every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio47347 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist localPlaylist = activity.playlist;
            if (localPlaylist == null ||
                    activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService localCache = activity.cacheService;
                }
                return false;
            }
            boolean playlistChanged = false;
            boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
            boolean autoDownloadEnabled = StorageUtils.isDownloadAllowed();

            if (activity.audioService != null) {
                AudioService localService = activity.audioService;
                boolean play = activity.playlist.isSamePlaylist(localService.getPlaylist());
                // When the service plays another list, items are compared against
                // AudioItem.empty(), so no row is treated as the playing one.
                AudioItem currentItem = play ? localService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // The loop stops early once the task is cancelled, for example from onStop.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        boolean cachedFile = item.isSameAs(currentItem);
                        if (activity.cacheService.hasEntry(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            AudioCacheService cacheService;
                            // An entry marked downloaded whose file is gone, or whose storage is
                            // unmounted, loses its downloaded flag.
                            if (cacheItem.downloaded) {
                                boolean fileExists = externalStorageMounted &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(key)).exists();
                                if (!fileExists) {
                                    cacheService = activity.cacheService;
                                    cacheService.setEntryFlag(key, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = externalStorageMounted &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(key)).exists();
                                cacheService = activity.cacheService;
                                if (fileExists) {
                                    cacheService.setEntryFlag(key, true);
                                } else {
                                    cacheService.setEntryState(key, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when StorageUtils allows
                            // downloads.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                // Only remote files that are not live streams can be downloaded
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService = activity.cacheService;
                                    cacheService.downloadFile(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming that is not the
                                // service's current item is reset to STOPPED.
                                if (!play || !cachedFile) {
                                    // Play state needs to be reset when not playing
                                    cacheService = activity.cacheService;
                                    cacheService.setEntryState(key, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }
                        // The current item's entry follows the service: playing and streaming give
                        // STREAMING, playing from a file gives PLAYING, paused gives PAUSED, and
                        // any other state leaves the entry alone.
                        if (play && cachedFile) {
                            CacheItem.CacheState playState;
                            if (localService.isPlaying()) {
                                if (localService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (localService.isPaused()) {
                                playState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setEntryState(key, playState);
                            playlistChanged = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; the play states are left as they
                // are.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        if (activity.cacheService.hasEntry(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            boolean fileExists = externalStorageMounted &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(key)).exists();
                            if (cacheItem.downloaded) {
                                if (fileExists) {
                                    continue;
                                }
                                activity.cacheService.setEntryFlag(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (fileExists) {
                                    activity.cacheService.setEntryFlag(key, true);
                                } else {
                                    activity.cacheService.setEntryState(key, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
            return;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean in every path, so this cast and the unboxing in the
            // check below hold.
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled()) {
                if (playlistChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Stops blinking and leaves the time label visible; with no label found yet it does nothing.
     */
    private void restartBlink() {
        if (blinker != null &&
                currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "Audio" lower-cased plus "_event" gives "audio_event" on every call.
     */
    private static String getEventName() {
        return new StringBuilder().append("Audio").toString().toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view now if the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a menu built afterwards shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Accepts only the setSound types 1, 2 and 4 and throws IllegalArgumentException for anything
     * else.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Below API 23 the settings permission is granted at install, so the check reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored while the service plays a playlist other than this one, which keeps
     * another list's state off these controls. Each state change ends with a list redraw so row
     * indicators follow it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        restartBlink();
                        // Blanks a real track title on stop but leaves the no_track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        // Pause shows while preparing, so a second tap cannot queue another play.
                        updatePlayPauseButtons(true);
                        restartBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        restartBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Without the extra the position defaults to 0.
                    int progress = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.formatTime(progress);
                    seekBar.setProgress(progress);
                    setCurrentTime(timeText);
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped with a real title shown, the title
                // is blanked instead, matching the Stopped case above.
                if (text == null ||
                        text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitle(text);
            } else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do yet
            } else if ("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do yet
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the current one and
     * is synced with the service; a playlist that could not be loaded is expanded instead; and an
     * expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the swap: the service keeps the playlist only if it exists and
                // holds no playlist or an equivalent one; && binds tighter than || in the
                // condition below.
                boolean shouldBePlaying = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldBePlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio47347_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes are reapplied so a loaded file cannot override the user's
                    // shuffle and repeat choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again straight away with the reapplied modes.
                    savePlaylist();
                    if (shouldBePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused &&
                                blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean shouldBePlaying = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldBePlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio47347_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same handover as the load case, without the save, because the EXPAND request
                    // already asked the manager to save.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (shouldBePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev341420.app415676.Audio47347.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus error = PlaylistStatus.valueOf(statusString);
                    switch (error) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
