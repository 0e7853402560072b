/*
 * Shows an audio playlist with a control bar (play, pause, previous, next, shuffle, repeat and a
 * seek bar) and drives a bound AudioService through start intents. It follows the service's state
 * through local broadcasts. onCreate either builds the playlist straight from resource arrays or
 * asks Audio47021_PlaylistManager to load or expand it; the manager's result arrives through
 * PlaylistManagerReceiver, and syncWithServicePlaylist then hands it to the service. onStart binds
 * the service and registers the receivers, and onStop undoes both and may save the playlist.
 * Long-pressing a row can set the track as a ringtone, alarm or notification sound (after a
 * write-settings and storage-permission chain), share it, or fetch track info into a dialog.
 * Shuffle and repeat modes are kept in shared preferences, and those saved values take precedence
 * over the playlist's own.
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
import android.graphics.drawable.Drawable;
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

public class Audio47021 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is 50 so
     * it cannot clash with the ringtone type codes 1 to 3, which serve as permission request
     * codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Last vibrant color reported to onToolbarSwatchReady; it becomes the background of the music
     * control bar.
     */
    private int toolbarColor;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once, and
     * the share actions use it for their fallback text.
     */
    int appNameId = -1;
    /**
     * Set by cacheConnection: true between its onServiceConnected and onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * When this is null, the context-menu cache actions start AudioCacheService with intents
     * instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the TYPE_* code (1 to 3) of the pending ringtone request. Together with
     * pendingTrackIndex, -1 means nothing is pending, and every exit path of the permission chain
     * resets both fields.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position whose sound is to be set once permissions allow; read by onActivityResult
     * and onRequestPermissionsResult.
     */
    private int pendingTrackIndex = -1;
    /**
     * Inflated when the track info dialog is created, filled in onPrepareDialog, and read for its
     * scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved and restored so a recreated dialog
     * opens at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up. It is saved as
     * a Parcelable, so a recreated screen counts it as showing track info.
     */
    AudioItem gettingTrackInfo;

    /**
     * Running info fetch, kept so it can be cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last live stream whose status page failed for good. It is volatile, so a write
     * made by the download callback is visible on the UI thread when isDifferentFromLastBad
     * compares against it. It survives recreation through the instance state.
     */
    volatile String lastBadUrl;

    /**
     * getEventName lowercases this and appends "_event", giving "audio_event".
     */
    private static final String EVENT_CATEGORY = "Audio";
    private static boolean enabled = true;
    /**
     * One static helper, shared by every instance, used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * List the adapter shows. It may be replaced by the service's own instance or by a copy the
     * playlist manager loaded.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest pendingCacheTask;

    // UI controls
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should start once the refresh menu item exists.
     * showRefreshButton sets it when the item is still null, and onCreateOptionsMenu consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Several branches
     * compare it with the no_track string before overwriting the title.
     */
    private String statusText;

    // GUI
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the scroll position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * 0xDFFFFFFF is white with alpha 0xDF; applyThemeColors replaces it with a color derived from
     * the theme.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * Dimmed tint for the shuffle and repeat icons while those modes are off.
     */
    private int accentIconColor = 0xDFFFFFFF;

    /**
     * True while the track info dialog should be visible; its OK and cancel handlers clear it. It
     * is saved across recreation and affects the max age onCreate passes to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True after playerConnection connects. serviceBinding is true from the bindService call
     * onward, and the pair stops onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Set when a non-configuration instance is being retained, cleared in onPause.
     */
    private boolean isRetaining;
    private boolean timeLabelVisible = false;
    /**
     * Auto-play request consumed once by whichever of onServiceConnected or refreshList first sees
     * both a playlist and the service; autoPlayTrack, when it is 0 or more, takes precedence over
     * it.
     */
    private boolean shouldAutoPlay;
    private boolean playlistExpandable;
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * One Toast reused by setToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Bound to the thread that constructs the activity, which is the UI thread; used to post
     * dialog work back from the info fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Takes the cache service from the binder's weak reference, marks it bound, selects the shared
     * cache data file and then merges this screen's own cache file into it. The select call must
     * come before the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio47021_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            if (pendingCacheTask != null) {
                pendingCacheTask = null;
            }
        }
    };

    /**
     * Gate for most UI updates: true only when the service and a playlist both exist and the
     * service's playlist is the same playlist by isSamePlaylist. A null on either side gives
     * false.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (playlist.isSamePlaylist(servicePlaylist)) {
            return true;
        }
        return false;
    }

    /**
     * Connection for AudioService. On connect it refreshes the seek bar and resumes blinking if
     * this playlist is paused. It then reconciles the two playlists and performs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls reflect whatever the
            // service is doing right now.
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            // If the service holds a non-empty playlist that is the same as this one, the screen
            // adopts the service's instance so both share one current index and state. If the
            // service holds none or an empty one, it is given this playlist. A different non-empty
            // service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                }
                // Auto-play may start only when the service is stopped, or paused on some other
                // playlist. For example, a paused track of this same playlist yields false, so it
                // is not restarted from the top.
                boolean startAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both flags are cleared after this one attempt even when startAutoPlay is false,
                // so a later connection never replays the request.
                if (autoPlayTrack >= 0) {
                    if (startAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (startAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // The icons are redrawn after the connection because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Example: title "Intro" with artist "Band" and shoutcast "Radio" gives "Intro (Band, Radio)".
     * With album "A" as well it gives "Intro (A, Band, Radio)". A remote item gets " " plus its
     * uri appended. An item without a title shows its uri alone. The result is wrapped in the
     * listening_to string; an empty text gives "", so the callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String shoutcast = audioItem.shoutcast;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {

                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcast) {
                        title += shoutcast;
                    }

                    title += ")";
                }
                s = title;
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }

        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Handles the AudioService broadcasts registered in onStart. All of them are ignored unless
     * the service is playing this screen's playlist, so another screen's playback cannot change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold an exact PlaybackState name; an unknown name
                // throws IllegalArgumentException and a missing one throws NullPointerException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                // Resets the controls to zero. The title is cleared only when it is not already
                // the no_track text, so that placeholder stays visible.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // While the track prepares, the pause button shows and the service's now-playing
                // text becomes the title.
                case Preparing:
                    if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                // On pause, the current-time label starts blinking; the Stopped, Preparing and
                // Playing branches stop the blink and make the label visible again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                    break;
                default:
                    break;
                }

                // Rows are redrawn so the per-row play state follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar's max, which
                // updateSeekBar takes from getDuration, so it can go straight into setProgress and
                // TimeFormatter.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty text shows no_track. A non-empty text is blanked when the service is
                // stopped and the title is not already no_track; for example, after a stop with
                // "Listening to X" showing, the title becomes "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this body, because TRACK_CHANGED is excluded by the first
                // test. A null message leaves the current title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's shared
     * playlist, NOT_LOADED starts an expansion, and ERROR may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist: true when the service has none or holds this screen's
                // playlist. It can only be true when audioService is non-null, which keeps the
                // later setPlaylist call from failing.
                boolean refreshService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    refreshService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                // The modes are read before the swap so the loaded copy keeps the modes the user
                // has now, not the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static slot; null means nothing
                // usable arrived, and the screen keeps its list.
                Playlist loadedPlaylist = Audio47021_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load the playlist is saved back through the manager. The expansion
                    // branch does not do this here, because expandPlaylist asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean refreshService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    refreshService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio47021_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                hideRefreshButton();
            } else if ("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect, which is to stop the refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, giving the paused
     * look. The tick interval is set inside BlinkTimer. stopTimeBlink stops it and leaves the
     * label visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE
                        : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Polls the service for the position and reposts itself every 1000 ms while the service is
     * playing; once it is not playing, the chain ends. A position of -1 is passed to setProgress,
     * which ProgressBar clamps to 0, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Looks the seek bar up again on every call, because onStop drops it. When the service plays
     * this playlist, the bar is enabled, its max and progress follow the service, and user drags
     * seek. Otherwise the whole bar resets to an idle "no track" look.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the player is prepared only the progress is reset; the max keeps its
                // earlier value.
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is replaced only when there is no title view yet, no text, or just
                    // the no_track placeholder, so a title from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the polling chain; progressUpdater keeps it going while playback
                        // lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags act: they seek only while
                // this playlist is the one playing, but the time label follows the drag whenever
                // the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }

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
            }
            else {
                // Idle state: the bar is disabled, both times read "0:00", the title is no_track
                // and the blink stops. Rows are redrawn so none looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when the service plays and
        // the playlist is this screen's, so another screen's playback leaves play visible here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // Stored first, even when the view cannot be found, so later comparisons and
        // onSaveInstanceState see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and then cached; onStop drops the title view and seek bar but
        // keeps this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Returns early when the time label was never looked up; the blink runnable does nothing
        // in that case either.
        if (blinkHandler == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        blinkHandler.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Row tap. Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // Moves the playlist's current index first, so the service receives a playlist that
        // already points at the tapped track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The row's item is taken from the adapter, so the position must be an adapter position
        // that matches the playlist index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            // Without a service instance nothing starts; only the index change above remains.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setPlayFromCache(false);
                // The service gets this playlist, player type 0 and streaming rather than cache
                // playback, then a play intent carrying the track index.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX",
                        position);
                startService(playIntent);
                // Dropped so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // The same play intent is used to bind when no binding exists; otherwise the
                // controls are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Builds a row's long-press menu. Each item's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info), and its item id is the playlist position that
     * onContextItemSelected reads back. The ringtone entry appears only on devices that have a
     * phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            if (isPhoneCapable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * First step for devices that cannot yet write system settings. The request is stored, and OK
     * opens the write-settings screen for this package; onActivityResult resumes the chain with
     * REQUEST_WRITE_SETTINGS. Cancel, any other button or dismissing the dialog clears the pending
     * request.
     */
    private void requestWriteSettingsThenSetRingtone(final int ringtoneType, final int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
                            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Runtime write-settings permission exists from API 23 (M); on older versions this is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second step: needs WRITE_EXTERNAL_STORAGE. The ringtone type doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound was asked for. When access
     * is already granted, the sound is set at once and the pending request is cleared.
     */
    private void checkPermissionThenSetRingtone(final int ringtoneType, final int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;
        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            // Maps the local TYPE_* codes to the RingtoneManager constants that setAsRingtone
            // expects; an unknown code sets nothing.
            switch (ringtoneType) {
                case TYPE_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                case TYPE_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the system says a rationale is due, a dialog explains first, and only OK sends
            // the permission request. Otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio47021.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button constant it
     * receives; back or outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }


    /**
     * False only when TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as phone-capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Hands the track at position to SetRingtoneService as the given RingtoneManager type,
     * together with its playlist folder. The checks run in order: external storage mounted,
     * playlist present, index valid, item found, not a live stream, and for ringtones a phone
     * radio. Each failure shows a long toast instead.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                    Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra(
                            "com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Local action codes, also used as permission request codes and matching the context-menu
     * groups 1 to 3. They are not the RingtoneManager values; for example
     * RingtoneManager.TYPE_ALARM is 4, not 3.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    /**
     * Takes a RingtoneManager type for the toast texts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Background pass that reconciles this playlist's cache entries with the files on storage and
     * with what the service is playing. It returns whether any entry changed, and onPostExecute
     * then redraws the rows. onStop cancels it, and cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object[] params) {

            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean allowExternal = StorageUtils.isExternalStorageAvailable();
                boolean allowCache = StorageUtils.isDownloadAllowed();
                // Two paths: with the service, playback states are also updated; without it, only
                // the downloaded flags and states are checked against files.
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so the
                    // isSameAs comparison cannot pick out a current row.
                    AudioItem currentItem = isPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // An entry flagged as downloaded whose file is gone loses the flag.
                            // The file counts as gone when external storage is unavailable or the
                            // entry has no file name.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (allowExternal && cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    cacheService.setEntryFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (allowExternal && cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists) {
                                    cacheService.setEntryFlag(uri, true);
                                } else {
                                    cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            if (allowCache && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!isPlaying || !isCurrentItem) {
                                    cacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's entry is marked STREAMING, PLAYING or PAUSED from the
                        // service's state. This runs whether or not the uri had an entry before.
                        if (isPlaying && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setEntryState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setEntryState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setEntryState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // Without the service, entries whose flag and state agree with the
                            // files are skipped by the continue statements, and every other entry
                            // that gets here counts as a change.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (allowExternal && cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    cacheService.setEntryFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (allowExternal && cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists) {
                                    cacheService.setEntryFlag(uri, true);
                                } else {
                                    cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled pass never touches the adapter, even if it had found changes.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;


    /**
     * The item id is the playlist position and the group id is the action. Groups 1 to 3 enter the
     * ringtone permission chain, going through the write-settings step first when settings cannot
     * be written. Group 4 shares and 6 fetches track info. Groups 11 to 19 play, download, cancel,
     * pause, stop, rewind or delete a single track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(TYPE_RINGTONE, id);
                    } else {
                        requestWriteSettingsThenSetRingtone(TYPE_RINGTONE, id);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(TYPE_ALARM, id);
                    } else {
                        requestWriteSettingsThenSetRingtone(TYPE_ALARM, id);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(TYPE_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsThenSetRingtone(TYPE_NOTIFICATION, id);
                    }
                }
                break;
            // Shares the row's now-playing text as plain text; an empty text falls back to
            // "listening to" plus the app name.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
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
            case 6:
                // Only records the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download and then play: a play intent for this index, playlist id, manager prefix
            // and title is wrapped in a PendingIntent. That PendingIntent goes to the cache
            // service, directly or through a DOWNLOAD intent with AUTOPLAY set, so playback can
            // start once the file is cached.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // A fresh request code per call keeps PendingIntent.getService
                                // from matching an earlier intent, since extras are not part of
                                // PendingIntent matching.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra(
                                            "com.mivorio.dev341420.app415676.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra(
                                        "com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio47021_PlaylistManager.getPrefsPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra(
                                            "com.mivorio.dev341420.app415676.extra.TITLE",
                                            title);
                                }

                                // The play intent also carries a pending intent that loads this
                                // screen's saved playlist file through the playlist manager.
                                Intent loadIntent = Audio47021_PlaylistManager
                                        .loadIntent(this, "Audio47021_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent
                                        .getService(
                                                this,
                                                IdGenerator.next(),
                                                loadIntent, 0);
                                playIntent
                                .putExtra(
                                        "com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                PendingIntent doorbellIntent = PendingIntent
                                        .getService(this, requestId,
                                                playIntent, 0);
                                if (doorbellIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, doorbellIntent);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev341420.app415676.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev341420.app415676.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT",
                                                doorbellIntent);
                                        startService(cacheIntent);
                                    }
                                    String eventName = getEventName();
                                    String activityTitle = getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download only: the same DOWNLOAD action but with AUTOPLAY false, or a direct
                // call when the cache service is bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev341420.app415676.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev341420.app415676.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                } else {
                                    cacheService.downloadFile(audioItem.uri, false);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(id);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
                break;
            case 16:
                // Pause is sent only when the row is the current track of the playlist the service
                // is playing.
                if (audioService != null) {
                    boolean isPlaying = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(id)) {
                                isPlaying = true;
                            }
                        }
                    }
                    if (isPlaying) {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        Intent playIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean isPlaying = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(id)) {
                                isPlaying = true;
                            }
                        }
                    }
                    if (isPlaying) {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 18:
                // Rewind: the playing row seeks to 0; in both cases the cache entry's integer for
                // that uri is set to 0 when the cache service is bound. Rows are redrawn only if
                // something was updated.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        if (playlist.isCurrentIndex(id)) {
                            isPlaying = true;
                        }
                    }

                    boolean updated = false;
                    if (isPlaying) {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(id), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setEntryInt(playlist.getUri(id), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the row's cached file, directly or through a DELETE intent to
                // AudioCacheService.
                if (playlist != null) {
                    if (cacheService == null) {
                        Intent cacheIntent = new Intent(
                                "com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheIntent.putExtra(
                                    "com.mivorio.dev341420.app415676.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    } else {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Groups not listed here go to the parent; every listed group reports the item as
                // handled.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(
                R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio47021_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If writing is now allowed and both pending values
        // are set, the chain continues with the storage-permission step, which clears them itself;
        // otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                int requestCode1 = permissionRequestCode;
                int requestCode2 = pendingTrackIndex;
                if (requestCode1 != -1 && requestCode2 != -1) {
                    checkPermissionThenSetRingtone(requestCode1, requestCode2);
                }
            }
            else {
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

    /**
     * Click handler for the control bar.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        int position;
        // Play resumes from the playlist's current index, or index 0 when there is no playlist,
        // after giving the service this playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                position = 0;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist. Otherwise they
            // just move the local current index and redraw the rows, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a short toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the controls, wires the buttons, restores saved fields, and
        // then obtains a playlist. The playlist is built directly, loaded or expanded through the
        // playlist manager, or awaited from a manager that is already working.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio47021_activity_title);

        ViewStub audioBar = (ViewStub) findViewById(R.id.music_controls);
        if (audioBar != null) {
            // With inflated id -1 (View.NO_ID) the ViewStub does not override the id of the
            // inflated controls layout.
            audioBar.setLayoutResource(R.layout.music_controls);
            audioBar.setInflatedId(-1);
            View ctlView = audioBar.inflate();
            if (ctlView == null) {
                audioBar.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control button, including shuffle and repeat, routes to onClick.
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

        // Later code uses recyclerView without null checks, so the audio_main layout must contain
        // this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as showing track info for the loadPlaylist max age
            // below.
            if (gettingTrackInfo != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            // A restored title is pushed to the view at once, so the bar does not flash no_track
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 means the launching intent named no track to play, or the screen was restored.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch that did not come from a notification.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, no new request is made and the result
        // arrives by broadcast.
        boolean hasPersistentPlaylist = Audio47021_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasPersistentPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio47021_track_types, R.array.Audio47021_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be at most 24 * 60 * 60 * 1000 = 86,400,000 ms (one day)
                // old; the value is 0 when the track info dialog is involved.
                loadPlaylist(showingTrackInfo || isShowingTrackInfo ? 0
                        : 24 * 60 * 60 * 1000);
            }
            else {
                // A non-expandable playlist is built straight from the four resource arrays, with
                // a fixed key, the current modes and the class name as id.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio47021/playlist_31";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio47021_track_files,
                        R.array.Audio47021_track_titles,
                        R.array.Audio47021_track_descriptions,
                        R.array.Audio47021_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else {
            // After recreation the saved flags are kept, and only a fresh start recomputes whether
            // the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio47021_track_types, R.array.Audio47021_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio47021_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's OK and cancel both clear
     * showingTrackInfo. The progress dialog's cancel stops the fetch and removes the dialog, so it
     * is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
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
                                public void onCancel(
                                        DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
            break;
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share item is always shown as an action with its icon, or removed when sharing is off.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                    .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again when the parent reports a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    public void onDestroy() {
        // Stops any track info fetch so its callback cannot show a dialog on a destroyed screen.
        // Unbinding happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. handled is set only by the cases below that act, and anything
     * unhandled goes to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        }
        break;
        case R.id.share: {
            String sendText = "";
            // With a prepared service the text is "listening to" plus its title, unless that title
            // is the no_track text, followed by the uri for remote items. Otherwise the playlist's
            // current item is used, and the app name is the last fallback.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    sendText = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (sendText.length() > 0) {
                        sendText += " ";
                    }
                    sendText += item1.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    sendText = buildNowPlayingText(audioItem);
                }
            }
            if (sendText.length() == 0) {
                sendText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
            startActivity(sendIntent);
            handled = true;
        }
        break;
        case R.id.refresh: {
            // The scroll position is saved before the list is rebuilt from resources.
            saveListPosition();
            expandPlaylist();
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            handled = true;
        }
        break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        case R.id.repeat_mode_all:
            // Repeat choices are applied only when a playlist exists.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            // Shuffle choices are applied without setting handled, so the parent also sees them.
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row, playback state and current track every time the screen leaves the
        // foreground.
        saveListPosition();
        isRetaining = false;
    }

    /**
     * Fills the track info dialog from the trackInfo* fields. Artist, album, year, shoutcast and
     * description each show heading, line and text only when non-empty; otherwise all three are
     * GONE. A missing title shows the track_has_no_title text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after the description has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case DIALOG_GET_TRACK_INFO:
            // Starts the fetch for gettingTrackInfo. Live streams query a status page through
            // Downloader, while other tracks read tags from an asset or a stream. Every path ends
            // in showTrackInfo, which removes the progress dialog.
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream equal to lastBadUrl, or one with a null uri, skips the network
                    // and shows its info with an empty result.
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        gettingTrackInfo = trackItem;

                        Downloader.DownloadListener2 streamHandler = new Downloader.DownloadListener2() {
                            @Override
                            public void onError(String url, int errorCode) {
                                // An unreachable server or a page that is no status page marks the
                                // uri bad; an HTTP error is asked again next time.
                                if (errorCode == Downloader.ERROR_UNREACHABLE || errorCode == Downloader.ERROR_NOT_STATUS_PAGE) {
                                    lastBadUrl = trackItem.uri;
                                }
                            }

                            @Override
                            public void onResult(final TrackResult result) {
                                gettingTrackInfo = null;
                                trackInfoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, result);
                                        }
                                    });
                                }
                            }
                        };

                        Downloader downloader = new Downloader(streamHandler);
                        trackInfoTask = downloader;
                        downloader.execute(trackItem.uri);
                    }
                    else {
                        showTrackInfo(trackItem, TrackResult.empty());
                    }

                    // Live streams end here; the code below handles only asset and stream tracks.
                    return;
                }
                gettingTrackInfo = trackItem;

                TrackInfoLoader.Listener assetHandler = new TrackInfoLoader.Listener() {
                    @Override
                    public void onResult(final TrackResult result) {
                        gettingTrackInfo = null;
                        trackInfoTask = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, result);
                                }
                            });
                        }
                    }
                };

                // Asset names are joined with the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3". AssetManager.openFd throws for an asset that is stored
                // compressed, and a missing playlist is raised as an IOException too; both end
                // with empty info.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(assetHandler);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetName = trackItem.uri;
                        if (playlist == null) {
                            throw new IOException("Playlist not loaded");
                        }
                        String assetFolder = playlist.folder;
                        if (assetFolder != null
                                && !assetFolder.equals("")) {
                            assetName = assetFolder + "/" + assetName;
                        }
                        AssetFileDescriptor assetFileDescriptor =
                                getAssets().openFd(assetName);
                        assetInfoTask.execute(assetFileDescriptor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, TrackResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    StreamTrackInfoTask streamInfoTask = new StreamTrackInfoTask(assetHandler);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(trackItem.uri);
                }
            }
            else {
                // With no item the progress dialog is removed, posted so it happens after
                // onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null url never counts as different, so it is treated like the last bad uri.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Fills the trackInfo* fields and swaps the progress dialog for the info dialog on the UI
     * thread. A non-empty stream result puts the song title two line breaks below the track title
     * and builds a status block of online or offline state, listeners, peak, max and bitrate.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    trackInfoTitle = audioItem.title;

                    String text = "";
                    // The empty result is recognised by reference, so only the very instance
                    // TrackResult.empty() returns counts as empty.
                    if (result != null && result != TrackResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        int offlineResId = R.string.metadata_status_offline;
                        // Any non-zero status selects the online text; 0 selects offline.
                        if (result.status != 0) {
                            offlineResId = R.string.metadata_status_online;
                        }
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + result.getSongTitle();
                        }
                        text = getString(offlineResId) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    // The status block goes into the shoutcast section. Artist, album and year are
                    // emptied so onPrepareDialog hides them.
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes, so the menu
        // opens showing the active choice.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF: {
                    itemId = R.id.repeat_mode_off;
                }
                break;
                case ONE_TRACK: {
                    itemId = R.id.repeat_mode_single;
                }
                break;
                case ALL_TRACKS: {
                    itemId = R.id.repeat_mode_all;
                }
                break;
                default:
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
     * Request codes 1 to 3 are the TYPE_* codes from checkPermissionThenSetRingtone. A grant sets
     * the sound for pendingTrackIndex, and a refusal sets nothing. The pending values are cleared
     * for every code, including those passed on to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case 1:
                granted = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 3:
                granted = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                granted = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, returning to the screen repeats the manager's last step: an
        // EXPANDED status expands again, and a SAVED status reloads with a one-day (86,400,000 ms)
        // max age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio47021_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that a configuration change is keeping an instance; onPause clears the flag again.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys. The dialog scroll is stored only while
     * the info dialog is showing and its view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the preferred play mode each time the screen becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor binding; onStop releases the binding, so each visible
        // period binds once.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev341420.app415676.audio.action.START",
                    null, this, AudioService.class);
            service.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for AudioService broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is created only when absent and is unregistered and nulled in onStop.
            // Start and stop therefore pair up without registering twice.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            intentFilter
            .addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
            .addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            intentFilter
            .addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for set ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Registers for playlist loading broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
            .addAction("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
            .addAction("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
            .addAction("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
            .addAction("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls right away, before the connection callback arrives.
        updateSeekBar();
    }

    /**
     * Tears down in the reverse order of onStart. The playlist is saved only when expandable and
     * the manager is not already saving or expanding. The cache pass is cancelled, the service is
     * unbound, the receivers are released and the spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio47021_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed, pending or disconnected binding is released here, so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookups find the current views.
        trackTitleView = null;

        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A vibrant color of -1 means none was found, and the bar keeps its background. The text color
     * is applied either way, and -1 there means a color derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout audioBar = (LinearLayout) findViewById(R.id.music_controls);
            if (audioBar != null) {
                audioBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setToast(String message) {
        // Empty or null messages are ignored; otherwise the single reused toast shows the new
        // text.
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

    // Mode

    private void applyThemeColors(int toolbarIconColor) {
        // With -1, the icon color is the foreground color for the toolbar theme's background; if
        // no toolbar theme resolves, the previous field value is kept. The accent color is that
        // icon color dimmed against the same background. Main controls get the full color, and
        // shuffle and repeat get the accent.
        if (toolbarIconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                toolbarIconColor = ThemeUtils.getForegroundColor(color);
                this.toolbarIconColor = toolbarIconColor;
            }
        }
        else {
            this.toolbarIconColor = toolbarIconColor;
        }

        accentIconColor = this.toolbarIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int color = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            accentIconColor = ThemeUtils.getDimmedColor(color, this.toolbarIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference always wins: getSavedRepeatMode falls back to OFF, so the playlist
        // and service values are used only when no preferences object exists. An unknown stored
        // name makes valueOf throw.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the saved default.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the icon, stores the name
     * with a synchronous commit, and shows the toast when one is given (the menu passes null).
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            setToast(toastString);
        }
    }

    /**
     * OFF shows the plain icon with the dim accent tint. ONE_TRACK shows the repeat-one icon in
     * the full icon color. ALL_TRACKS shows the plain icon and, through the final setColorFilter
     * after the switch, ends in the full icon color as well.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = accentIconColor;
            switch (repeatMode) {
            case OFF: {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                imageView.setImageDrawable(drawable);
                color = accentIconColor;
            }
            break;
            case ONE_TRACK: {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                imageView.setImageDrawable(drawable);
                color = toolbarIconColor;
            }
            break;
            case ALL_TRACKS: {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                imageView.setImageDrawable(drawable);
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(color);
                color = toolbarIconColor;
            }
            break;
            default: {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                imageView.setImageDrawable(drawable);
                imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String toastString) {
        // The local playlist is reshuffled whenever SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist takes the mode too, but is reshuffled only when it shares no
        // items with the local one, so a list holding the same items is not shuffled a second
        // time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = playlist != null
                        && servicePlaylist.sharesItemsWith(playlist);
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The new mode is stored under "PLAYLIST_MODE", where getSavedShuffleMode reads it.
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            setToast(toastString);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and dims it. SHUFFLE keeps the current drawable and
     * uses the full icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color = accentIconColor;
            switch (shuffleMode) {
            case SEQUENTIAL: {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                imageView.setImageDrawable(drawable);
                color = accentIconColor;
            }
            break;
            case SHUFFLE: {
                color = toolbarIconColor;
            }
            break;
            default: {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                imageView.setImageDrawable(drawable);
                imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Preferences

    private SharedPreferences getAppPreferences() {
        // One private preferences file holds the shuffle and repeat modes; the list position lives
        // separately in the activity's own preferences.
        return getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            // The default makes this non-null whenever preferences exist; a stored name that is
            // not a ShuffleMode makes valueOf throw.
            String modeName = preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            String modeName = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    // Playlist manager

    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the service starts, so the
        // manager saves this exact instance to the JSON file.
        Intent intent = new Intent(
                "com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.action.SAVE", null,
                this, Audio47021_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
                "Audio47021_playlist.json");
        Audio47021_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager loads the JSON file only if it is no older than maxAgeMilliSecs, and reports
     * LOADED or NOT_LOADED back to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.action.LOAD", null,
                this,
                Audio47021_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
                "Audio47021_playlist.json");
        intent.putExtra(
                "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager's slot with a playlist built from key, modes and id alone. The manager
        // fills it from the four resource arrays and saves after expanding, then reports EXPANDED
        // or ERROR. The application context keeps the intent independent of this screen. The
        // spinner starts at once.
        Intent intent = new Intent(
                "com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio47021_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio47021/playlist_31";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio47021_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra(
                "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio47021_track_files);
        intent.putExtra(
                "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio47021_track_titles);
        intent.putExtra(
                "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio47021_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio47021_track_types);
        intent.putExtra(
                "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
                "Audio47021_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    // Keeps the current track of the service's playlist when a new copy of the playlist arrives,
    // then hands the new playlist to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist, and a service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist matches the screen's current playlist field, no
                // index is copied and only the playback state carries over. Otherwise the new list
                // must be the same playlist as the service's, or the method returns without
                // handing it over.
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is only trusted while it points, in the new list, at
                    // the item the service reports as current. Otherwise the current item is looked
                    // up in the new list, first as an item and then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) or is out of range leaves the new playlist's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows drawn from the new list show the service's
                // real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Creates the adapter on first use with this screen as its listeners and the row layout; later
     * calls only swap the playlist. It then restores the scroll row and, once both playlist and
     * service exist, performs any pending auto-play under the same rules as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio47021);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped or paused on another playlist; the
                // request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                shouldAutoPlay = false;
                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Saves the first fully visible row (-1 when none is fully visible, saved as 0). When a
     * playlist exists it also saves the playback state name and current index, all in the
     * activity's private preferences with a synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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

    private void restoreListPosition() {
        // Scrolls back to the saved row, defaulting to 0; refreshList calls this after setting the
        // adapter, so the row exists.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    // Utils

    private void showRefreshButton() {
        // With the refresh item present, its action view is expanded to show progress; otherwise
        // the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshButton() {
        // Collapses the refresh progress when the item exists and always clears the deferred
        // request, so a menu built later does not start it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
