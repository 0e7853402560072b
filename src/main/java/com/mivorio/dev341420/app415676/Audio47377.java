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

public class Audio47377 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentNavigation = new MivorioActivity.ActivityHelper();

    private int toolbarSwatchColor; // for the music controls background
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Callers compare
     * it with the no_track string to decide whether the title may be overwritten or blanked, and
     * it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Filled from the binder in the audio service connection and nulled in onDestroy. Nearly every
     * control path checks it for null, because clicks and broadcasts can arrive before binding
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;
    /**
     * Set by cacheServiceConnection; cacheService stays non-null after a disconnect, only
     * cacheBound and cacheListener are reset there.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Receivers are created and registered in onStart only while null, and onStop unregisters them
     * and nulls them again, so each start registers each receiver exactly once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; its doInBackground stops iterating rows once isCancelled
     * turns true.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog, so rotating the device keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by setTrackInfo, rendered by onPrepareDialog and saved
     * across recreation; an empty or null string hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Set from the context menu, read by onPrepareDialog to
     * start the loader, and cleared once a result is shown or the loader is cancelled. It is saved
     * in the instance state, and onCreate uses its presence to pass a zero max age when loading
     * the playlist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The loader currently fetching track info; cancelled with interruption when the progress
     * dialog is cancelled or the activity is destroyed, and nulled by showTrackInfo.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a live stream's URI in isNewHtml: while the two are equal no download starts
     * and an empty result is shown instead. Declared volatile, so any thread reads the latest
     * write, and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Decided in onCreate from the track-type and track-file arrays, then restored from the
     * instance state. When true, onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, by
     * the service connection or by refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu, so setRefreshVisible sets
     * refreshAnimating instead when it is still null and the menu replays the request when built.
     * needRefreshAction decides whether the refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is shown; cleared by its OK and cancel listeners and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list the activity displays. The service connection may swap it for the service's own
     * instance when both describe the same playlist, so indexes and playback state then live in
     * one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheListener;
    /**
     * View references are looked up lazily and cached. onStop nulls trackTitleView and seekBar so
     * the next lookup finds the views again, and a null trackTitleView also lets updateSeekBar
     * rewrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once through
     * AppInfo, and it feeds the fallback share text.
     */
    int appNameId = -1;

    /**
     * The two pending values carry a ringtone request through the permission and write-settings
     * screens: the request code and the selected row index, which pendingRingtoneType holds in
     * every caller. -1 in both means nothing is pending, and every exit path of those flows sets
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Overwritten in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the one shown instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both icon colors start from the same value until applyToolbarColors recomputes them from the
     * toolbar theme or the swatch callback.
     */
    private int activeIconColor = -536870913; // for play/pause/prev/next/time texts
    private int inactiveIconColor = -536870913; // for shuffle/repeat in inactive state

    /**
     * serviceBinding marks a bindService call in flight, so onStart does not bind a second time
     * before the connection callback arrives; onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The menu flags decide which entries onCreateItemContextMenu adds and which ones
     * onContextItemSelected and onCreateOptionsMenu act on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Toggled on each tick of textBlinker so the elapsed-time text flashes while playback is
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler made with no Looper argument binds to the thread that creates the activity, so the
     * Runnables posted by showTrackInfo and onPrepareDialog run on the UI thread even when a
     * loader callback arrives elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to start playing on a fresh launch, taken from the AutoPlayTrack extra; -1 means none.
     * When set it takes precedence over shouldAutoPlay, and it is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Each request code is used both for ActivityCompat.requestPermissions and as the switch key
     * mapping back to a RingtoneManager type in checkPermissionAndSetRingtone and
     * onRequestPermissionsResult.
     */
    private static final int Audio47377_RINGTONE_RESULT_CODE = 1;
    private static final int Audio47377_NOTIFICATION_RINGTONE_RESULT_CODE = 2;
    private static final int Audio47377_ALARM_RINGTONE_RESULT_CODE = 3;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: one for the
     * finished info dialog, one for the progress dialog shown while info is fetched.
     */
    private static final int CONTEXT_DIALOG_TRACK_INFO = 2;
    private static final int CONTEXT_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * File name handed to the playlist manager for load, expand and save, so all three act on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio47377_playlist.json";
    /**
     * Preferences file for shuffle and repeat modes; it differs from getPreferences, which holds
     * the list scroll position and saved player state.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev341420.app415676.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String STORED_LIST_INDEX = "listIndex";
    private static final String STORED_PLAYER_STATE = "playerState";
    private static final String STORED_CURRENT_TRACK = "currentTrack";
    /**
     * Key given to every PlaylistExpander built here; Playlist.folderOf derives the asset folder
     * from it when no playlist exists yet.
     */
    private static final String RESOURCE_ID = "Audio47377/playlist_19";

    /**
     * Actions sent to Audio47377_PlaylistManager; the broadcast actions below are the ones
     * PlaylistManagerReceiver filters on in onStart, each handled by its own branch.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev341420.app415676.Audio47377.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app415676.Audio47377.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev341420.app415676.Audio47377.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app415676.Audio47377.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app415676.Audio47377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app415676.Audio47377.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app415676.Audio47377.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev341420.app415676.Audio47377.PlaylistManager.broadcast.ERROR";

    /**
     * Runs when AudioService binds. After the seek bar update it reconciles playlists: if the
     * service holds the same non-empty playlist, the activity adopts the service's instance; if
     * the service holds none or an empty one, it receives the activity's. It then runs the
     * one-shot autoplay and refreshes the shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; a binder of another class makes this cast throw
            // ClassCastException.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar reflects the service
            // state seen at bind time.
            updateSeekBar();
            // A service paused on this playlist starts the elapsed-time blink at once, since no
            // STATE_CHANGED broadcast will arrive for a pause that happened while unbound.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (textBlinker != null) {
                    textBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist != null && tempPlaylist.size() != 0) {
                    // When the service holds a different non-empty playlist neither side changes
                    // here; only the autoplay below can replace it, through playTrack.
                    if (playlist.isSamePlaylist(tempPlaylist)) {
                        playlist = tempPlaylist;
                        // The service is told an audio section plays, and streams remote tracks
                        // instead of playing cached copies.
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                }
                // Autoplay may start only when the service is stopped, or paused on another
                // playlist. For example, a service paused on this same playlist gives false, so
                // rebinding never restarts a track the user paused.
                boolean startAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
                // The explicit track index wins over the plain autoplay flag, and both are cleared
                // even when startAutoPlay was false, so a later reconnect never replays them.
                if (autoPlayTrackIndex >= 0) {
                    if (startAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (startAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // Modes are read through getShuffleMode and getRepeatMode, which prefer the stored
            // preferences over the playlist or service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy, so code
            // that checks it for null can still reach the old instance.
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds: it keeps the service reference, calls selectFile with one
     * literal file name, then loadAndMerge with another, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio47377_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible; stopBlinking halts the
     * timer and forces the text visible, so it never stays hidden after blinking ends.
     */
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service, then re-posts itself one second
     * later only while the service reports playing. Pausing or stopping therefore ends the loop on
     * its own, and the next Playing state starts it again through updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();
                String displayTime;
                // A position of -1 shows "0:00" instead of formatting the negative value.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    displayTime = TimeFormatter.formatTime(currentPosition);
                } else {
                    seekBar.setProgress(currentPosition);
                    displayTime = "0:00";
                }
                setCurrentTimeText(displayTime);
                if (audioService.isPlaying())
                {
                    // Repeat after 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for an item. With a title, any artist, album and year are appended in
     * parentheses, joined by commas: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". A remote item then gets a space and its URI. Without a title the URI alone is
     * used. The name is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String currentPlayingTrackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Only the titled branch appends the URI; an untitled item already shows its URI,
                // so it is never written twice.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                currentPlayingTrackName = title;
            } else {
                String filenameString = item.uri;
                if (filenameString != null && filenameString.length() > 0) {
                    currentPlayingTrackName = item.uri;
                }
            }
        }

        // An empty name gives an empty result, so callers can fall back to the app name.
        if (currentPlayingTrackName.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, currentPlayingTrackName);
    }

    /**
     * Stores the request code and row first, because both permission paths finish asynchronously
     * and read them back. Without storage permission it shows a rationale dialog when Android asks
     * for one, otherwise requests the permission directly, and onRequestPermissionsResult
     * completes the work. With the permission it dispatches at once and clears the pending pair.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int selectedIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int choice) {
                                // OK requests the permission with the stored code, so
                                // onRequestPermissionsResult can map it back to a ringtone type;
                                // Cancel and any other button discard the pending request.
                                switch (choice){
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return; //No button clicked
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio47377.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return; //Yes button clicked
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        int ringtoneType;
        // Maps the request code to a RingtoneManager type; an unknown code sets nothing, yet the
        // pending pair is still cleared below.
        switch (requestCode) {
            case Audio47377_RINGTONE_RESULT_CODE:
                setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case Audio47377_NOTIFICATION_RINGTONE_RESULT_CODE:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneFromItem(selectedIndex, ringtoneType);
                break;
            case Audio47377_ALARM_RINGTONE_RESULT_CODE:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtoneFromItem(selectedIndex, ringtoneType);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

	/**
	 * Asks the playlist manager service to load the stored playlist file with the given maximum
	 * age in milliseconds. PlaylistManagerReceiver handles the outcome: a LOADED broadcast
	 * replaces the shown playlist, and NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
        Intent serviceIntent = new Intent(ACTION_LOAD, null, this, Audio47377_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(serviceIntent);
	}

    /**
     * Fills the dialog fields for one item. The result is compared by reference with
     * TrackResult.empty(). A real result with a song title gives the item title, a blank line,
     * then the song title, plus a five-line listener block whose first line reads online when
     * status is non-zero. Artist, album and year are always emptied, so those dialog sections stay
     * hidden.
     */
    private void setTrackInfo(AudioItem item, TrackResult trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackResult.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + trackInfo.getSongTitle()
                    : item.title;
            shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a finished lookup to the UI. The task and pending item are cleared at once, so a
     * cancel or save during the hand-off sees no fetch in progress. The dialog work is posted to
     * the handler, where the progress dialog is removed before the info dialog is shown with its
     * scroll position reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(CONTEXT_DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(CONTEXT_DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the current icon with the active color; SEQUENTIAL and any other value
     * also reset the drawable and apply the dimmed color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is changed first. The service's list is reshuffled only when sharesItemsWith
     * reports a different order, so a shared instance shuffled just above is not shuffled a second
     * time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null ) {
            tempPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || ! tempPlaylist.sharesItemsWith(playlist)) {
                    tempPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Writing the mode to preferences matters because getShuffleMode reads preferences first;
        // commit writes synchronously, so the next read on this thread already sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, both in the active color. Any other value applies the dimmed filter and returns
     * before the shared setColorFilter at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, so both agree even when they are
     * different instances. Options-menu callers pass a null message, so no toast appears for them;
     * the toolbar button cycle passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * a back press or outside touch reaches only the cancel listener.
     */
    private void showPermissionDialog(String permissionRequestString, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(permissionRequestString)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Shows exactly one of play and pause. The playing flag is forced to false unless the service
     * is playing this activity's playlist, so another playlist's playback always leaves the play
     * button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (!isPlaying || !isPlayingCurrentPlaylist()) {
            isPlaying = false;
        }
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
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks whether that
     * file exists in the cache directory.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCacheDirectory(), filename).exists();
    }

    /**
     * False for null and for the value stored in lastBadHtml, so a live-stream URI equal to it is
     * not fetched again.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && ! html.equals(lastBadHtml));
    }

    /**
     * Stores the pending pair, then explains why write-settings access is needed. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * rechecks access on return and resumes the ringtone flow with the stored pair. Cancel or
     * dismissal discards it.
     */
    private void showWriteSettingsDialog(int requestCode, int selectedIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice){
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return; //No button clicked
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
                                startActivityForResult(intent, 50);
                                return; //Yes button clicked
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service playlist matches the activity's current one, the index is left
                // alone and only the playback state is copied. A different playlist that is not
                // the same as the new one makes the method return without handing the new list to
                // the service.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it points, in the new list, at the item
                    // the service is actually playing. Otherwise the position is looked up again
                    // in the new list.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service state so the new list reports Playing or Paused like the one
                // it replaces.
                newPlaylist.playbackState = audioService.getState();
            }
            // Every path that reaches here passes the new list to the service with player type 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise retexts the single reusable Toast and shows it.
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

    /**
     * A color of -1 means the foreground color of the toolbar theme's background is used; if the
     * theme attribute is missing, the previous active color stays. The inactive color is the
     * active one dimmed against that background, or equal to the active one without a theme. Play,
     * pause, previous, next, the title and both time texts get the active color; shuffle and
     * repeat start dimmed.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), activeIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks run in order, and each failure shows a long toast and stops: external storage
     * mounted, a playlist present, a valid row with an item, not a live stream, and for
     * TYPE_RINGTONE a phone service. When all pass, SetRingtoneService is started with the item,
     * the playlist folder and the ringtone type.
     */
    private void setRingtoneFromItem(int selectedIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(selectedIndex)) {
                item = playlist.getItem(selectedIndex);

            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (! hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; without the view the text is dropped.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current, reads the item through the adapter, and when both item and service
     * exist gives the service this playlist and starts its play action with the index. Nulling
     * trackTitleView makes the next updateSeekBar rewrite the title with the new now-playing text.
     * While unbound it binds with the same intent and returns, leaving the seek-bar update to the
     * connection callback.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayFromCache(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            trackTitleView = null;
            // Initially, bind to service
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Same lazy lookup as the total-time setter; the blinker toggles the visibility of this same
     * view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns the lower-cased type word followed by "_event", which gives "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by the menu have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int titleId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(titleId);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state still see the intended title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist description with the current shuffle and repeat modes and the class name
     * as id, and hands it to the manager through a static setter before the service starts, so the
     * service finds it on arrival. The intent carries the resource-array ids and asks for a save
     * after expanding. The refresh indicator shows until an EXPANDED or ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio47377_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = RESOURCE_ID;
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio47377_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        serviceIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47377_track_files);
        serviceIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47377_track_titles);
        serviceIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47377_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47377_track_types);
        serviceIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        setRefreshVisible();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position. If a service is bound it runs the one-shot autoplay: with
     * AutoPlayTrack set to 2 and the service stopped, row 2 starts. Without a service both
     * autoplay flags stay set for the service connection to consume.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio47377);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean playlistPlaying;
            if (autoPlayTrackIndex >= 0) {
                playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no pending index and no autoplay request, nothing more is done and
                // shouldAutoPlay keeps its false value.
                if (!shouldAutoPlay) {
                    return;
                }
                playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistPlaying)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Preferences win. With preferences present, loadRepeatModePref returns the stored name or
     * OFF, so the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same priority as getRepeatMode: stored preference first, then the playlist, then the
     * service, and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * constant name; only setRepeatMode writes this key, using name().
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Reads the value setPlaylistMode writes with name(); a missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads the per-activity preferences from getPreferences, not the shared file from getPrefs,
     * and scrolls to the row saveListState stored, defaulting to row 0.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(STORED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index, in the per-activity preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(STORED_LIST_INDEX, itemIndex);
                    if (playlist != null) {
                        editor.putString(STORED_PLAYER_STATE,
                                playlist.playbackState.name()
                        );
                        editor.putInt(STORED_CURRENT_TRACK,
                                playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and the service holds the same
     * playlist; most controls use it to choose between acting on the service and acting on local
     * state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * System write-settings access needs a runtime grant from Android M on; older versions always
     * report true.
     */
    private boolean canWriteSettings()
    {
        boolean writeable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeable = Settings.System.canWrite(this);
        }
        return writeable;
    }

    /**
     * A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE counts
     * as having no phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh action view shows its progress layout; before the menu exists, only
     * the flag is set, and onCreateOptionsMenu calls this again.
     */
    private void setRefreshVisible() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // the menu item is not created yet, start once it is
            refreshAnimating = true;
        }
    }

    /**
     * Clears the pending flag as well, so a menu rebuilt later does not restart the progress
     * indicator.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Re-finds the seek bar on each call. While the service plays this playlist it enables the bar
     * and, once prepared, sets max to the duration, fills the title when missing, writes both
     * times, starts the one-second progress loop if playing, and installs the seek listener.
     * Otherwise it disables the bar, zeroes the times, shows no_track, stops blinking and redraws
     * the rows.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached or the title is empty or
                    // no_track, so a newer broadcast title is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String displayTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        displayTime = TimeFormatter.formatTime(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        displayTime = "0:00";
                    }
                    setCurrentTimeText(displayTime);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Update progress bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                       @Override
                                                       public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                           // Only user drags seek; progress set from code also
                                                           // calls this listener, and without the fromUser
                                                           // check each timer tick would seek the service. The
                                                           // time text follows the drag even when the service
                                                           // plays another playlist.
                                                           if (fromUser && audioService != null) {
                                                               if (isPlayingCurrentPlaylist()) {
                                                                   audioService.seekTo(progress);
                                                               }
                                                               setCurrentTimeText(TimeFormatter.formatTime(progress));
                                                           }
                                                       }

                                                       @Override
                                                       public final void onStartTrackingTouch(SeekBar seekBar) {
                                                       }

                                                       @Override
                                                       public final void onStopTrackingTouch(SeekBar seekBar) {
                                                       }
                                                   }
                );
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over statically before the save intent is sent, so the manager saves
     * this exact instance.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent(ACTION_SAVE, null, this, Audio47377_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio47377_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Only acts when the time view has been looked up, and forces it visible so the blink never
     * ends with the text hidden.
     */
    private void stopBlinking() {
        if ((textBlinker != null) && (currentTimeView != null)) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. The track-info entry needs a non-null item, and the
     * ringtone entry also needs a phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Audio47377_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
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
	protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared helper with the "material" key.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 is the one startActivityForResult uses in showWriteSettingsDialog. When
     * write access was granted and a request is pending, the ringtone flow resumes with the
     * storage-permission check; otherwise the pending pair is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and plays its current index. Pause and stop forward
     * service actions. Previous and next go to the service when it plays this playlist; otherwise
     * they only move the local index and redraw rows, without starting playback. Shuffle toggles,
     * and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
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
            if (isPlayingCurrentPlaylist()) {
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
            if (isPlayingCurrentPlaylist()) {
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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

    /**
     * Row actions use the group id, and the item id is the row position; an id of -1 goes to the
     * base class. Group 6 opens the progress dialog, and onPrepareDialog starts the fetch. Groups
     * 1 to 3 need write-settings access first. Group 4 shares text. Groups 11 to 19 download,
     * cancel, play, pause, stop, rewind or delete a cached copy. Unknown groups fall through to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(CONTEXT_DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(Audio47377_RINGTONE_RESULT_CODE, itemId);
                    } else {
                        showWriteSettingsDialog(Audio47377_RINGTONE_RESULT_CODE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(Audio47377_NOTIFICATION_RINGTONE_RESULT_CODE, itemId);
                    } else {
                        showWriteSettingsDialog(Audio47377_NOTIFICATION_RINGTONE_RESULT_CODE, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(Audio47377_ALARM_RINGTONE_RESULT_CODE, itemId);
                    } else {
                        showWriteSettingsDialog(Audio47377_ALARM_RINGTONE_RESULT_CODE, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // An item with neither title nor URI yields empty text, so the share
                            // falls back to the app name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote, non-live items are downloaded; group 12 below applies the same
                    // test.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps a new play intent from
                        // matching and reusing an earlier one for the same target.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", Audio47377_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent for the manager's load intent
                        // built from the same playlist file name, under its own fresh request
                        // code.
                        Intent loadIntent = Audio47377_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a cache service reference the download starts directly with the
                            // play PendingIntent; otherwise AudioCacheService is started with a
                            // DOWNLOAD action carrying the URI, autoplay true and that
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; on any other row the action does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the row playing now, the service seeks to 0 and the cache entry's integer
                    // for the URI is set to 0; on another row only the cache entry is reset. Rows
                    // are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setEntryInt(playlist.getUri(itemId), 0);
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
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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

    /**
     * Runs in order: inflate the controls stub, wire the buttons, set up the list, resolve the app
     * name, restore saved state, read launch extras, obtain the playlist, then set volume keys,
     * banner, display rotation and icon colors. While the manager is already loading, only the
     * refresh flags are set and its broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio47377_activity_title);

        // The stub is inflated with NO_ID, so the inflated layout keeps its own root id;
        // onToolbarSwatchReady finds it by R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set listener for the media control buttons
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);

    	layoutManager = new LinearLayoutManager(this);

    	recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is honoured only on a fresh launch; a recreated activity ignores it, so
            // rotating the device does not restart the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from a notification gives false, so the track already playing is
        // not replaced by row 0.
        shouldAutoPlay = (savedInstanceState == null) && ! fromNotification;
        if (Audio47377_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to one value, so an expandable playlist
                // keeps the refresh action in the menu.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio47377_track_types, R.array.Audio47377_track_files);
            }
            if (Audio47377_PlaylistManager.isExpanding(this)) {
                setRefreshVisible();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio47377_track_types, R.array.Audio47377_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000L is 86,400,000 ms, one day; 0 is passed instead when a
                // track-info lookup or dialog was active before recreation.
                loadPlaylist((! wasShowingTrackInfo && ! showingTrackInfo ) ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with stored modes and the class name as id, and shown at once without the
                // manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = RESOURCE_ID;
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio47377_track_files, R.array.Audio47377_track_titles, R.array.Audio47377_track_descriptions, R.array.Audio47377_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        }

		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

    	AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * The info dialog's view is inflated here and kept in trackInfoView for onPrepareDialog. OK
     * and cancel both clear showingTrackInfo. The progress dialog is indeterminate, and cancelling
     * it stops the running loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case CONTEXT_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case CONTEXT_DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only with a loader present; it interrupts the loader,
                        // forgets the pending item and removes the dialog, so the next request
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(CONTEXT_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction is set and replays a progress request made
     * before the menu existed; otherwise it is removed and its reference nulled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                setRefreshVisible();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running loader and drops the service reference before the base teardown, so a late
     * loader result finds no pending item.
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
     * Repeat entries act only with a playlist present. Share builds text from the prepared
     * service's now-playing text plus a remote URI, else from the local current item, else the app
     * name. Shuffle entries change the mode but leave handled false, so the base class also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track text counts as empty, so sharing never announces "listening to"
                    // a placeholder.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreListScroll can return the list to
        // the same row later.
        saveListState();
        configChanging = false;
    }

    /**
     * For the info dialog, each of the five sections shows its heading, divider and text when its
     * string is non-empty, and hides all three otherwise. For the progress dialog it starts the
     * fetch matching the pending item: a live-stream page download, an asset reader or a stream
     * reader. With no pending item it removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == CONTEXT_DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; scrolling before the
                            // new text is measured would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == CONTEXT_DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream equal to lastBadHtml skips the download and shows an empty
                    // result, which lists only the title and description.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Downloader task = new Downloader(new TrackInfoDownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                    @Override
                    public void onResult(TrackResult result) {
                        showTrackInfo(item, result);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        // Path example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        String folder = playlist != null ? playlist.folder : Playlist.folderOf(RESOURCE_ID);
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Reached when the dialog is prepared without a pending item, as after recreation with
            // no lookup in flight; the posted removal closes the leftover progress dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(CONTEXT_DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes, which come from preferences first,
     * each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int id = isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingRingtoneType holds the row chosen earlier, since the permission result carries no
     * row. A denied or empty result sets nothing, and the pending pair is cleared on every path,
     * base-class codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
            case Audio47377_RINGTONE_RESULT_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(pendingRingtoneType, ringtoneType);
                }
                break;
            case Audio47377_NOTIFICATION_RINGTONE_RESULT_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(pendingRingtoneType, ringtoneType);
                }
                break;
            case Audio47377_ALARM_RINGTONE_RESULT_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(pendingRingtoneType, ringtoneType);
                }
                break;
            default:
                // Call base implementation
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

	/**
	 * Only for expandable playlists: a manager status of EXPANDED expands again, and SAVED reloads
	 * the stored file with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio47377_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Marks a configuration change in progress; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the
     * field's last value is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the default play mode, binds the audio service with a START action and player type
     * 0 unless already bound or binding, registers each receiver once, and redraws the seek bar
     * from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            // The bind result arrives later in audioServiceConnection; until then serviceBinding
            // blocks a second bind.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist only when the manager is idle, so a save does not overlap a
     * running load or expansion. It then cancels the sync task, unbinds, unregisters all three
     * receivers, drops the cached views and hides the refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio47377_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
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
        hideRefreshButton();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the icon color goes to
     * applyToolbarColors, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
     * sync the service, refresh the list and indicators, and hand the list to the service when it
     * already held the same playlist or none. LOADED also saves, updates the seek bar and restarts
     * blinking if paused. NOT_LOADED expands from resources, and ERROR_EXPANDING hides the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean servicePlaylistMatches = true;
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Evaluated before the playlist field is replaced, so the check compares the
                // service with the list shown before this broadcast; a missing service gives
                // false.
                if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist))) {
                    servicePlaylistMatches = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio47377_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                    }
                }

            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();

            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist))) {
                    servicePlaylistMatches = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio47377_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshButton();

            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name it
                    // does not know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
     * updates the title, buttons, blink and progress, then redraws rows. POSITION_CHANGED moves
     * the seek bar and elapsed time. NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a null or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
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
                        stopBlinking();
                        // On stop a real title is blanked, while no_track is left in place.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                String messageExtra = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (messageExtra != null) {
                    setTrackTitle(messageExtra);
                }
            }
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with the service's
     * playback, then reports whether anything changed. The activity field must be set before
     * execute. With a service, stale downloaded flags are fixed, queued remote items start
     * downloading when allowed, and the current row gets STREAMING, PLAYING or PAUSED. Without one
     * only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio47377 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Each row is compared with the service's current item when this playlist is
                    // playing, and with AudioItem.empty() otherwise.
                    AudioItem streamingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(streamingItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged download whose file is gone, or whose storage is
                                // unavailable, loses its flag. An unflagged entry in DOWNLOADED
                                // state regains the flag when its file exists, or drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.cacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            if (playlistPlaying && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // When the service is neither playing nor paused, the
                                        // current row's state is left unchanged.
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setEntryState(uri, state);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setEntryFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The boxed result of doInBackground is unboxed here; the rows are redrawn only when
            // the task was not cancelled and something changed.
            Boolean needUpdate = (Boolean) result;
            if (! isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
