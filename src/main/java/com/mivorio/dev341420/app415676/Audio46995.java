/*
 * Shows a playlist of audio tracks in a list with a play-control bar, and drives playback through
 * a bound AudioService that it commands with started-service intents. The playlist is either built
 * straight from resource arrays or, when expandable, loaded from a JSON file by
 * Audio46995_PlaylistManager, whose broadcasts swap in the loaded or expanded playlist and sync it
 * with the service. onStart binds the service and registers three local receivers; onStop saves an
 * expandable playlist, unbinds and unregisters, so the screen follows service state only between
 * those calls. Shuffle and repeat modes are stored in shared preferences and copied to both the
 * local and the service playlist. Per-row context actions set sounds after settings and storage
 * permission checks, share text, manage cache downloads and open a track-info dialog filled by
 * background loaders.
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

/**
 * Receives clicks from the control-bar buttons, and row clicks and context-menu creation from
 * PlaylistAdapter, routing them to onClick, onItemClick and onCreateItemContextMenu.
 */
public class Audio46995 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener
{
    /**
     * Root of the inflated track-info dialog layout, created in onCreateDialog for id 2;
     * onPrepareDialog fills its children and onSaveInstanceState reads its scroll offset, so it
     * stays null until that dialog has first been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the track-info dialog. It is saved only while
     * the dialog shows, restored in onCreate, and reset to 0 whenever fresh info arrives so a new
     * track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * This title and the five texts below are what the track-info dialog displays; applyTrackInfo
     * fills them, onSaveInstanceState and onCreate carry them across recreation, and a null or
     * empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being looked up. onPrepareDialog for id 3 reads it to start the
     * lookup; it is saved in the bundle, and a non-null value on recreation sets needProgress. It
     * is cleared when the result is shown, when the lookup fails or is cancelled, and in
     * onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Background task of the running lookup; the progress dialog's cancel and onDestroy cancel it
     * with interruption allowed, and showTrackInfo drops it once a result arrives.
     */
    TrackInfoLoader currentLoadTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml: an equal uri makes onPrepareDialog show
     * empty info at once instead of downloading. Kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio46995_PlaylistManager and its file rather than being
     * built directly from resource arrays; only then does onStop save the playlist and onRestart
     * reload it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that was not opened from a notification. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service plays
     * track 0 if the service is free, then clears it so it fires at most once.
     */
    private boolean autoPlayPending;
    private boolean paused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh item whose action view shows progress while the playlist expands. It is null until
     * onCreateOptionsMenu runs, and also when needRefreshAction is false, in which case
     * showRefreshItem only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before refreshMenuItem existed; onCreateOptionsMenu
     * replays it, and it survives recreation under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. When the bound service already holds an equal playlist, this
     * field is switched to the service's instance so both see the same current index and state.
     */
    private Playlist playlist;
    private CacheRequest cacheBinder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until AppInfo.getAppNameId is looked up in onCreate; the id names the app in share text
     * when no track text is available.
     */
    int appNameId = -1;
    private int toolbarColor;
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();
    /**
     * Sound request carried across the settings screen and the permission dialog: the type is 1, 2
     * or 3 for ringtone, notification or alarm, the index is the playlist row, and -1 in both
     * means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track string to tell a real title from the idle one, and it is saved
     * in the bundle.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Full and dimmed tint colors for the control bar; applyThemeColors sets both during onCreate.
     * The dimmed one marks shuffle and repeat as off, the full one marks them on.
     */
    private int baseColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bindService call that
     * may not have connected yet. onStart binds only when both are false and onStop unbinds when
     * either is true, so a bind is not issued twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Switches for the four context-menu actions and for pinning share to the app bar; they start
     * true and are read when the menus are built or an action is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blink; flipped on every timer tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted work runs on the thread that built it; dialog changes
     * from lookup results go through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only when there is no saved state so a
     * rotation does not replay it; -1 means none. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Connection for AudioService. On connect it reconciles the activity's playlist with the
     * service's and may start auto-play; on disconnect it only clears serviceBound and keeps the
     * audioService reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; if get() yields null, the later
            // null checks skip the playlist work.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Resumes the blinking time when the service is paused on this same playlist, matching
            // the Paused broadcast handling.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkTimer != null) {
                    titleBlinkTimer.start();
                }
            }
            // Reconciliation: if the service holds a non-empty playlist equal to this one, the
            // activity adopts the service's object and points the adapter at it; if the service's
            // playlist is missing or empty, the service takes this activity's playlist. A
            // different, non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                }
                // Auto-play runs only when the service is stopped, or paused on another playlist.
                // Example: paused on this playlist gives playlistsAreDifferent false, so
                // canAutoPlay is false and the paused track is left as it is.
                boolean playlistsAreDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && playlistsAreDifferent);
                // An explicit track index wins over the plain auto-play flag; both are cleared
                // whether or not playback started, so the request is used up on the first
                // connection that has a playlist.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Done after the playlist swap, since the fallback in these getters reads the
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService still points at the old object until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    /**
     * Connection for AudioCacheService. On connect it stores the service and calls selectFile and
     * then loadAndMerge with the two cache file names, in that order; on disconnect it clears
     * cacheBound and cacheBinder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio46995_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    private boolean cacheBound;
    /**
     * Each tick toggles the current-time label between visible and invisible, making it blink
     * while playback is paused; stopTitleBlink stops it and makes the label visible again.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service once per second. It reposts itself only
     * while the service reports playing, so after a pause or stop the chain ends until
     * refreshPlaybackUi starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent storage makes setAsRingtone refuse with a
     * toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Negative indexes, such as a row that no longer has a position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio46995_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Turns a RingtoneManager type into its label for error toasts; any other value throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                String msg = "Invalid type: " + String.valueOf(type);
                throw new IllegalArgumentException(msg);
        }
        return getString(res);
    }

    /**
     * Each added item uses the action as group id and the row position as item id;
     * onContextItemSelected reads both back. Group 6 opens track info, 1 to 3 set ringtone,
     * notification or alarm, 4 shares.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Don't do anything unless the playlist is valid
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // A null item still gets a generic header and the sound and share actions, but no
        // track-info entry.
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone is offered only on devices with telephony, the same rule setAsRingtone
        // enforces.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, whether it is playing, paused
     * or stopped; false with no service or no playlist.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null gives false. While lastBadHtml
     * is null, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields from a lookup. A null result, or the TrackResult.empty() object
     * itself, yields just the item title with no status note. Otherwise the song title follows
     * after a blank line, e.g. item "Radio" and song "Tune" give "Radio", a blank line, "Tune",
     * and the note lists status, current and unique listeners, peak, max and bitrate. Artist,
     * album and year are cleared, so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackResult result) {
        String note = "";
        if (result == null || result == TrackResult.empty()) {
            trackInfoTitle = item.title;
        } else {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int resId = R.string.metadata_status_offline;
            // A non-zero status selects the online label, zero the offline one.
            if (result.status != 0) {
                resId = R.string.metadata_status_online;
            }
            note = new StringBuilder()
                .append(getString(resId)).append(newline)
                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline)
                .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                .append(getString(R.string.metadata_bitrate, result.bitrate))
                .toString();
        }
        trackInfoShoutcast = note;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show track information in a dialog. Before showing the dialog, removes
     * the "progress" dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Clears the lookup state at once on the caller's thread, so a cancel arriving afterwards
        // finds no task; the dialog work is posted to the handler so it runs in order on the
        // handler's thread.
        currentLoadTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next lookup builds
                // it anew. showingTrackInfo must be set before showDialog(2), because
                // onPrepareDialog fills the views only when it is true.
                removeDialog(3);
                applyTrackInfo(item, result);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Ends the track-info lookup: no task runs for it any more and no item waits for it.
     */
    void clearTrackInfo() {
        currentLoadTask = null;
        pendingItem = null;
    }

    /**
     * Dialog 2 opens at the top of its text.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is built again with the new fields when it is next shown.
     */
    void updateTrackInfoViews() {
        removeDialog(2);
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by its which argument;
     * the cancel listener handles back and touches outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancel).create().show();
    }

    /**
     * The stored value comes first. Since loadSavedRepeatMode defaults to OFF, the playlist,
     * service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Applies a repeat mode everywhere it lives: service, local playlist, indicator, and the
     * REPEAT_MODE preference, written synchronously with commit. A non-empty message is toasted;
     * menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String describeBehavior) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (describeBehavior != null && describeBehavior.length() > 0) {
            showToast(describeBehavior);
        }
    }

    /**
     * OFF draws the plain repeat icon in the dimmed color; ONE_TRACK swaps to the repeat-one icon
     * in the full color; ALL_TRACKS shows the plain icon in the full color. Nothing happens when
     * the layout has no indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(color);
                repeatIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL, then the
     * playlist, the service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads REPEAT_MODE by enum name; Enum.valueOf throws IllegalArgumentException for a stored
     * name that is not a constant. Returns null only when getPrefs does.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * SHUFFLE only recolors and keeps whatever icon the button has; the other modes reset the
     * shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local playlist each time. The service's playlist gets the
     * same mode, but is shuffled on its own only when there is no local playlist or
     * sharesItemsWith reports no shared items, so a shared list is not shuffled a second time. The
     * mode is stored under PLAYLIST_MODE with commit.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String describeBehavior) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sharesItemsWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (describeBehavior != null && describeBehavior.length() > 0) {
            showToast(describeBehavior);
        }
    }

    /**
     * Null or empty messages are dropped. The Toast is created once with empty text, and
     * afterwards only its text is changed before each show.
     */
    private void showToast(String msg) {
        if ((msg == null) || (msg.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Pause shows only when the service is playing this activity's playlist and play shows
     * otherwise, so the pair act as one toggle. The buttons are looked up lazily because onCreate
     * may not have found them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up every time, since
     * onStop drops it; if it is missing nothing changes. Controls are enabled only when the
     * service holds this playlist; otherwise everything returns to the idle no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            // Before preparation, duration and position are not read; the bar shows 0 but still
            // gets its listener below.
            if (!audioService.isPrepared()) {
                seekBar.setProgress(0);
            } else {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when there is no title view yet, no status text, or
                // the idle text, so an error message or a blanked title set by the receiver is
                // kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTime(TimeFormatter.formatTime(total));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second progress chain while audio is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            // User drags seek the service only when it holds this playlist, but the time label
            // follows the thumb in any case; progress changes made in code are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // We don't care about this
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // We don't care about this
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Reset everything because we're not playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            // Idle state: bar disabled at 0, play button shown, both times "0:00", idle title,
            // blinking stopped, and the list redrawn so no row stays marked.
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout lacks it; setTotalTime below works
     * the same way.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes the label visible after stopping, since the timer may have left it hidden mid-blink.
     */
    private void stopTitleBlink() {
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * From API 23, writing system settings is a special permission checked with
     * Settings.System.canWrite, and the sound flow asks for it first; older versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of setting a sound on API 23 and up. It remembers the type and row, asks the
     * user, and on OK opens the system write-settings screen for this package with request code
     * 50, which onActivityResult matches to continue. The negative button, back or a touch outside
     * clears the pending request.
     */
    private void requestSettingsForRingtone(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    Uri uri = Uri.parse("package:com.mivorio.dev341420.app415676");
                    intent.setData(uri);
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * With no TelephonyManager the device is treated as having telephony; otherwise a phone type
     * of PHONE_TYPE_NONE means it has none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step, the storage permission. The sound type doubles as the permission request code,
     * so onRequestPermissionsResult knows which sound to set. With the permission already granted
     * it sets the sound at once and clears the pending request. If Android asks for a rationale, a
     * confirm dialog explains first and its OK requests the permission.
     */
    private void requestStorageForRingtone(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            ActivityCompat.requestPermissions(Audio46995.this, permissions, pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // Type 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm; any other
            // value sets nothing.
            switch (type) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types from requestStorageForRingtone. An empty
     * grantResults, as with an interrupted request, or a denial sets nothing. The pending request
     * is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings screen: the permission is checked again instead of relying on
     * resultCode; if it is now granted and a request is pending, the flow moves to the storage
     * step, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageForRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in order and the first failure shows a long toast and returns: no mounted
     * storage, no playlist, no item at the row, a live stream, or a ringtone on a device without
     * telephony. Otherwise SetRingtoneService is started with the item, the playlist's folder and
     * the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop do nothing until the
     * service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist; otherwise they
            // just move the local cursor and redraw the list, and nothing plays. With no playlist
            // an error toast appears.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button flips between SEQUENTIAL and SHUFFLE; the repeat button cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast naming the new
            // behavior.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio46995_activity_title);
        // The control bar is inflated from a stub; NO_ID lets the inflated root keep the id from
        // its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wires every control button to onClick; any button missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in later methods, so the layout
        // must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needProgress = false;
        // -1 means the app name hasn't been looked up yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Restores the lookup state, dialog texts, title and menu flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was under way when the activity was destroyed.
            needProgress = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean wasStartedFromNotification = false;
        if (intent != null) {
            // Read only on a fresh start; after recreation the value would replay a choice already
            // made.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            wasStartedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A start from a notification returns to playback already running, so it does not
        // auto-play.
        autoPlayPending = savedInstanceState == null && !wasStartedFromNotification;

        // If the manager is not already loading or expanding, the playlist is prepared now: an
        // expandable one is loaded from its JSON file through the manager, which answers by
        // broadcast, and a plain one is built straight from the resource arrays and shown at once.
        if (!Audio46995_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio46995_track_types, R.array.Audio46995_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum file age is 86400000 ms, one day, but 0 while the track-info dialog
                // or its lookup is being restored.
                loadPlaylistFile(!showingTrackInfo && !needProgress ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio46995/playlist_6";
                Playlist.PlaylistExpander configured = expander.fromResources(
                        this,
                        R.array.Audio46995_track_files,
                        R.array.Audio46995_track_titles,
                        R.array.Audio46995_track_descriptions,
                        R.array.Audio46995_track_types);
                // The built playlist carries the stored shuffle and repeat modes and the class
                // name as id, the same id expandPlaylist uses.
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.id = getClass().getName();
                playlist = configured.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist; only the flags are
            // set, on a fresh start, and the refresh progress shows while it expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio46995_track_types, R.array.Audio46995_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio46995_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdView);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service and registers the three local receivers, each guarded so repeated
     * starts do not double them; onStop undoes both. The closing refresh uses whatever service
     * reference is held until the connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, unbinds, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio46995_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // titleView and seekBar are dropped; the lazy lookups find them again after the next
        // start.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
            } else if ("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(broadcastAction)) {
            }
        }
    }

    /**
     * Applies results from Audio46995_PlaylistManager. LOADED and EXPANDED both swap in the
     * manager's current playlist with the present shuffle and repeat modes, sync it with the
     * service and redraw; LOADED also saves it and refreshes playback, EXPANDED ends the refresh
     * progress. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
                // Decided before the swap: the service should get the new playlist if it has none
                // or holds one equal to the old playlist.
                boolean playlistPlaying =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are captured first, since the getters can fall back on the playlist that
                // is about to be replaced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio46995_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is written back through the manager right away.
                    savePlaylistFile();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinkTimer != null) {
                                titleBlinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
                // No usable file, so the playlist is built again from resources; the manager then
                // answers with EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
                boolean playlistPlaying =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio46995_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress ends even when the manager has no playlist to give.
                hideRefreshItem();
            } else if ("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
            } else if ("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws for a name it
                // does not know. Only ERROR_EXPANDING changes the UI, by ending the refresh
                // progress.
                String codeString = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (codeString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(codeString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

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
     * Gives the service the new playlist while keeping its playback position. With no service or
     * no new playlist nothing happens, and a service with no playlist simply takes the new one.
     * Callers set the playlist field to newPlaylist before calling.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService == null) {
            return;
        }
        if (newPlaylist == null) {
            return;
        }
        Playlist loadedPlaylist = audioService.getPlaylist();
        if (loadedPlaylist != null) {
            Playlist.ensureInitialized();

            // When the service's playlist does not match this activity's, it must at least be the
            // same playlist as the new one, or the service keeps what it has; for the same
            // playlist the play position carries over to the new object.
            if (!loadedPlaylist.matches(playlist)) {
                if (!loadedPlaylist.isSamePlaylist(newPlaylist)) {
                    // If this is not the playlist being played, just return
                    // without assigning a new playlist to the service.
                    return;
                }
                // We're playing the same playlist.
                // Copy the current play position from the old playlist to
                // the new playlist.
                int playIndex = loadedPlaylist.getCurrentIndex();
                // The old index counts only if it points, in newPlaylist, at the item the service is
                // playing. Otherwise the current item is looked up in newPlaylist, first as an item and
                // then by its url. -1 means no match, and the index is then left as it is.
                if (playIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        playIndex = newPlaylist.indexOf(current);
                        if (playIndex == -1) {
                            playIndex = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        playIndex = -1;
                    }
                }
                // Example: the service was on index 3, but row 3 of the reloaded list holds
                // another item; indexOf finds the playing item at 5, and 5 becomes the new current
                // index.
                if (newPlaylist.isValidIndex(playIndex)) {
                    newPlaylist.setCurrentIndex(playIndex);
                }
            }
            // The new playlist takes the service's playback state, which saveListState later
            // stores.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    /**
     * Cancels any lookup task and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if (currentLoadTask != null) {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Saves the list position and playlist state each time the screen loses focus.
        super.onPause();
        saveListState();
        paused = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, a different file from getPrefs. With a playlist it also stores the playback
     * state name and current index; restoreListScroll reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", listIndex);
        if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
        }
        edit.commit();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no toolbar color, so the control bar keeps its background; the text color then goes
     * to applyThemeColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Tints the control bar. baseColor colors play, pause, previous, next and the texts;
     * indicatorColor is baseColor dimmed against the toolbar theme background and tints shuffle
     * and repeat, which the update methods raise to baseColor when a mode is on. Without a toolbar
     * theme, a -1 text color leaves baseColor as it was and indicatorColor equals it.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            // Derive the text color from the toolbar theme, if there is one
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int baseColorResId = ThemeUtils.getThemeBackgroundColor(this, themeId);
                baseColor = ThemeUtils.getForegroundColor(baseColorResId);
            }
        } else {
            baseColor = textColor;
        }

        indicatorColor = baseColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int baseColorResId = ThemeUtils.getThemeBackgroundColor(this, themeId);
            indicatorColor = ThemeUtils.getDimmedColor(baseColorResId, baseColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(baseColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(baseColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(baseColor);
        }
    }

    /**
     * Managed dialogs, built once per id until removed. Id 3 is an indeterminate progress shown
     * during a lookup; id 2 is the track-info dialog whose views onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dialog =  progress;
            String progressMsg = getString(R.string.getting_track_info);
            progress.setMessage(progressMsg);
            progress.setIndeterminate(true);
            // Cancelling the progress stops the lookup and removes the dialog, so it is rebuilt
            // and a new lookup starts next time. Without a running task the cancel changes nothing
            // else.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentLoadTask != null) {
                        currentLoadTask.cancel(true);
                        currentLoadTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both OK and cancel clear showingTrackInfo, so a later recreation does not
                    // reopen the dialog.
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
                });
            dialog = trackInfoBuilder.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog. For id 3 it starts the lookup for pendingItem; for id 2 it
        // copies the stored texts into the views.
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 3: {
            // Start loading the track information in the background; the
            // result is shown in the track info dialog.
            final AudioItem item = pendingItem;
            // With no item, as when the progress dialog comes back without one, the dialog is
            // removed through a post, outside this prepare call.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            // Live streams: a uri equal to lastBadHtml shows empty info at once; otherwise a
            // Downloader fetches the stream uri and its listener reports back.
            if (item.type.isLiveStream()) {
                if (!isNewBadHtml(item.uri)) {
                    showTrackInfo(item, TrackResult.empty());
                    break;
                }
                pendingItem = item;
                Downloader.DownloadListener2 streamCallback = new Audio46995DownloadListener(this, item);
                Downloader shoutcastTask = new Downloader(streamCallback);
                currentLoadTask = shoutcastTask;
                shoutcastTask.execute(new String[] {item.uri});
                break;
            }
            pendingItem = item;
            TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                @Override
                public void onResult(TrackResult result) {
                    showTrackInfo(item, result);
                }
            };
            // Assets are opened by path inside the playlist's folder. Example: folder "music" and
            // uri "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new Audio46995TrackInfoListener(this, item));
                currentLoadTask = assetTask;
                try {
                    String url = item.uri;
                    if (playlist == null) {
                        throw new IOException("Playlist not loaded");
                    }
                    String folder = playlist.folder;
                    String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    currentLoadTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Audio46995ShowInfoTask(this, item));
                    }
                }
                break;
            }
            // Other items go to StreamTrackInfoTask with the callback that shows the result.
            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
            currentLoadTask = streamTask;
            streamTask.execute(new String[] {item.uri});
            break;
        }

        case 2:
            // Filled only while showingTrackInfo is set. Each section's heading, divider and text
            // show only for non-empty text, and the title falls back to track_has_no_title, so the
            // dialog fits whatever applyTrackInfo left set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    trackTitleView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post, after the new text has been laid
                        // out; it runs only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }

    /**
     * The local current index is set first, even if playback cannot start. The item comes from the
     * adapter; with no item or no service it stops there. Otherwise the service gets this playlist
     * and a play intent with the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setPlayFromCache(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping titleView lets refreshPlaybackUi replace the title with the service's
        // now-playing text.
        titleView = null;

        // If not bound yet, the same play intent is used to bind, and onServiceConnected refreshes
        // the UI.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. It first seeds the
     * manager's current playlist with one carrying the key, automatic load mode, present modes and
     * class-name id, then sends the array ids and file name with SAVE_AFTER_EXPANDING. Progress
     * shows until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio46995_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio46995/playlist_6";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio46995_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46995_track_files);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46995_track_titles);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46995_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46995_track_types);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio46995_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys; distinct from
     * getPreferences, used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxCacheAge) {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.action.LOAD", null,
            this, Audio46995_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio46995_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, set before the
     * service starts, not through the intent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.action.SAVE", null, this, Audio46995_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio46995_playlist.json");
        Audio46995_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only gives it the new playlist, then restores the
     * saved scroll. With a playlist and a service it applies the same auto-play rule as
     * onServiceConnected; autoPlayTrack is cleared after use, and autoPlayPending only when one of
     * the two requests was present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46995));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistsAreDifferent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsAreDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistsAreDifferent)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row stored by saveListState, or 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the item if present and drops any remembered request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Follows broadcasts from the audio service. Everything is ignored unless the service holds
     * this activity's playlist, so playback of another playlist leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name parsed with valueOf. Playing fully refreshes;
                // Paused starts the blink; Stopped zeroes the bar and time and blanks a real
                // title; Preparing shows the service's text with the pause button and zeroed
                // progress.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real title is blanked, but the idle no_track text is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.NOW_PLAYING_TEXT");
                // Empty text shows the idle title. While the service is stopped, incoming text
                // replaces a real title with an empty one instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null one is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Share is pinned to the app bar when enabled, else removed. The refresh item is kept only
     * when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            // allow share menu item to be shown in app bar
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that return false after being handled, such as the shuffle choices, also reach super,
     * as do unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Refresh saves the list position first, then rebuilds the playlist through
        // expandPlaylist.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;

        // Repeat choices apply only with a playlist; without one the item goes to super.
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

        // Share text: from the service when it is prepared, "listening to" its now-playing text
        // plus the item's uri if remote; otherwise from the playlist's current item; and if still
        // empty, "listening to" the app name.
        case R.id.share:
            String itemTitle = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                    itemTitle = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                itemTitle = buildNowPlayingText(currentItem);
            }
            if (itemTitle.length() == 0) {
                itemTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
            startActivity(sendIntent);
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        default:
            result = false;
            break;
        }

        // If the nested item did not handle it, let the parent handle it
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", followed by the url
     * when it is shareable. With no title, only the url is used. The result is wrapped in
     * listening_to; an empty text gives "", so the callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String itemTitle = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                itemTitle = title;
                // Example: no artist, album "B" and year "2001" give "Song (B, 2001)"; only the
                // parts present are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle = title + " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // The url is appended after a space only for remote items.
                if (currentItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += currentItem.uri;
                }
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    itemTitle = currentItem.uri;
                }
            }
        }
        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ticks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown; SEQUENTIAL maps to shuffle off and any other shuffle mode to on, and a repeat mode
     * other than ONE_TRACK or ALL_TRACKS maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu menuModes = item.getSubMenu();
            if (menuModes != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                MenuItem selected = menuModes.findItem(menuItemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menuModes = item.getSubMenu();
            if (menuModes != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem selected = menuModes.findItem(menuItemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only with a bound cache service, a non-empty uri, and a file at the cache path for it.
     */
    private boolean isAudioFileOnDisk(String uri) {
        return cacheService != null && (uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists());
    }

    /**
     * Reconciles the cache service's entries with files on disk and with playback, off the main
     * thread, and redraws the list when anything changed. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio46995 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... arg0) {
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to reconcile, and false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.cacheService;
                }
                return changed;
            }

            // Both flags are read once per run and used for every row.
            final boolean OFFLINE_MODE = StorageUtils.isExternalStorageAvailable();
            final boolean AUTO_CLEANUP = StorageUtils.isDownloadAllowed();
            if (activity.audioService != null) {
                boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem current = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int numTracks = activity.playlist.size();
                // isCancelled is checked each pass, so a cancel from onStop ends the loop early.
                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    boolean isCurrent = item.isSameAs(current);
                    if (activity.cacheService.hasEntry(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        // A downloaded flag stays only if offline mode holds and the file exists;
                        // an entry in DOWNLOADED state without the flag either gets the flag back,
                        // when the file is there, or returns to NONE.
                        if (cacheItem.downloaded) {
                            if (!OFFLINE_MODE || !activity.isAudioFileOnDisk(cacheItem.url)) {
                                activity.cacheService.setEntryFlag(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (OFFLINE_MODE && activity.isAudioFileOnDisk(cacheItem.url)) {
                                activity.cacheService.setEntryFlag(fromUri, true);
                            } else {
                                activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries start downloading when AUTO_CLEANUP is set and the item
                        // is downloadable and not live; PLAYING or STREAMING entries that are not
                        // the current item of the playing playlist become STOPPED.
                        if (AUTO_CLEANUP && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.uri, false);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING ||
                            cacheState == CacheItem.CacheState.STREAMING) {
                            if (!isCurrent || !playlistIsPlaying) {
                                activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item of the playing playlist is marked STREAMING or PLAYING by
                    // the service's streaming flag, or PAUSED; a stopped service leaves it as it
                    // is.
                    if (isCurrent && playlistIsPlaying) {
                        // Current track is playing or paused but not stopped
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a bound audio service only the disk checks run.
                int numTracks = activity.playlist.size();
                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    if (activity.cacheService.hasEntry(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        if (cacheItem.downloaded) {
                            if (!OFFLINE_MODE || !activity.isAudioFileOnDisk(cacheItem.url)) {
                                activity.cacheService.setEntryFlag(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (OFFLINE_MODE && activity.isAudioFileOnDisk(cacheItem.url)) {
                                activity.cacheService.setEntryFlag(fromUri, true);
                            } else {
                                activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task does nothing; otherwise rows are redrawn only when an entry
            // changed.
            if (isCancelled()) {
                return;
            }
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the content ad layout after the parent's own handling.
        super.onDelayedAdLoad();
        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdView);
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, reacts to the manager's stored status: EXPANDED rebuilds it,
        // SAVED reloads the file with a one-day maximum age; other statuses leave it.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio46995_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is saved only while the dialog shows and its scroll view exists, read
        // from the live view. pendingItem is written only when non-null, so a missing key restores
        // as no lookup.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu; an id of -1 goes to super, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Track info: the item becomes pendingItem and the progress dialog opens, whose
        // onPrepareDialog starts the lookup.
        case 6: {
            if (playlist == null) {
                break;
            }
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                pendingItem = currentItem;
                showDialog(3);
            }
            break;
        }

        // Each sound first needs write-settings access where canWriteSettings is false; otherwise
        // it goes straight to the storage step. Example: group 2 on a device already allowed calls
        // requestStorageForRingtone(2, position).
        case 1:
            if (ringtoneEnabled) {
                if (!canWriteSettings()) {
                    requestSettingsForRingtone(1, position);
                } else {
                    requestStorageForRingtone(1, position);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (!canWriteSettings()) {
                    requestSettingsForRingtone(2, position);
                } else {
                    requestStorageForRingtone(2, position);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (!canWriteSettings()) {
                    requestSettingsForRingtone(3, position);
                } else {
                    requestStorageForRingtone(3, position);
                }
            }
            break;

        // Shares the row's text from buildNowPlayingText, or the app name when that is empty; a
        // missing playlist or item shows an error toast instead.
        case 4: {
            if (shareEnabled) {
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        String itemTitle = buildNowPlayingText(currentItem);
                        if (itemTitle.length() == 0) {
                            itemTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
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

        // Downloads the track and plays it when ready. A play intent for AudioService carries the
        // index, player type, playlist id, manager prefix, title and a PendingIntent that reloads
        // the playlist file; it is wrapped in a PendingIntent under a fresh IdGenerator request
        // code so separate requests do not replace each other.
        case 11: {
            if (playlist == null) {
                break;
            }
            AudioItem item2 = playlist.getItem(position);
            if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
                break;
            }
            // Download the track and start playing it once it is ready
            int queueId = IdGenerator.next();
            Playlist tempPlaylist = playlist;
            String title = item2.title;
            Intent playOnReadyIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY",
                    null, this, AudioService.class);
            playOnReadyIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);
            playOnReadyIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            if (tempPlaylist != null) {
                playOnReadyIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", tempPlaylist.id);
            }
            playOnReadyIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", Audio46995_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
                playOnReadyIntent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
            }

            Intent loadIntent = Audio46995_PlaylistManager.buildLoadIntent(this, "Audio46995_playlist.json");
            playOnReadyIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playOnReadyPi = PendingIntent.getService(this, queueId, playOnReadyIntent, 0);
            if (playOnReadyPi == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }
            // A bound cache service starts the download directly; otherwise the cache service is
            // started with a DOWNLOAD intent carrying the uri, auto-play on and the play
            // PendingIntent.
            if (cacheService != null) {
                cacheService.startDownload(item2.uri, false, true, playOnReadyPi);
            } else {
                Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item2.uri);
                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", playOnReadyPi);
                startService(downloadIntent);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }

        // Queues a download without auto-play, through the bound service or a started DOWNLOAD
        // intent; live streams and items that are not downloadable are skipped.
        case 12: {
            if (playlist == null) {
                break;
            }
            AudioItem downloadQueueItem = playlist.getItem(position);
            if (downloadQueueItem == null || !downloadQueueItem.isDownloadable() || downloadQueueItem.type.isLiveStream()) {
                break;
            }
            if (cacheService == null) {
                Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", downloadQueueItem.uri);
                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                startService(downloadIntent);
            } else {
                cacheService.downloadFile(downloadQueueItem.uri, false);
            }
        }
            break;

        // Cancels the row's download, and only through a bound cache service.
        case 13: {
            if (playlist == null || cacheService == null) {
                break;
            }
            String removeUrl = null;
            AudioItem removeItem = playlist.getItem(position);
            if (removeItem != null) {
                removeUrl = removeItem.uri;
                cacheService.cancelDownload(removeUrl);
            }
        }
            break;

        // Deletes the row's cached file, through the bound service or a started DELETE intent.
        case 19: {
            if (playlist == null) {
                break;
            }
            String deleteFromUri = null;
            AudioItem deleteFromItem = playlist.getItem(position);
            if (deleteFromItem == null) {
                break;
            }
            deleteFromUri = deleteFromItem.uri;
            if (cacheService == null) {
                Intent deleteIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", deleteFromUri);
                startService(deleteIntent);
            } else {
                cacheService.deleteCachedFile(deleteFromUri);
            }
        }
            break;

        // Both groups start playback of the row.
        case 14:
        case 15:
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only on the row that is current in this playlist while the service
        // holds it; other rows are ignored.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        // Rewind: for the current row of the playing playlist the service seeks to 0; there, and
        // for any other row, the cache entry's int for the row's uri is set to 0 when a cache
        // service is bound. The list is redrawn only when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needsUpdate = false;
                if (playlistIsPlaying && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setEntryInt(playlist.getUri(position), 0);
                    }
                    needsUpdate = true;
                } else if (cacheService != null) {
                    cacheService.setEntryInt(playlist.getUri(position), 0);
                    needsUpdate = true;
                }
                if (needsUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return result;
    }
}
