/*
 * Shows one audio playlist in a list with a footer of playback controls, and plays it through a
 * bound AudioService that it drives with intents and follows through local broadcasts. The
 * playlist is either built at once from resource arrays or loaded and expanded in the background
 * by Audio49252_PlaylistManager, which hands results back through a static slot and PLAYLIST_*
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop unbinds, unregisters and saves the playlist. Context-menu actions set a
 * track as ringtone, notification or alarm sound after a chain of permission steps, share it,
 * manage cached downloads or open a track info dialog filled by background lookup tasks. Shuffle
 * and repeat modes are stored in shared preferences and copied to both the local and the service
 * playlist.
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

import com.mivorio.dev341420.app415676.Playlist.RepeatMode;
import com.mivorio.dev341420.app415676.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio49252
        extends MivorioActivity
        implements
                View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener,
                PlaylistAdapter2.AdLoadListener,
                PlaylistAdapter2.ToolbarSwatchListener

{
    /**
     * Resource id of the app name used in share text; -1 until onCreate fills it from AppInfo.
     */
    int appNameId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it about the
     * parent screen.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when both describe the same list, after which changes made here also reach the
     * service.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and kept
     * across recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Non-null only while the menu exists with a refresh item; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean startProgressWhenReady;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared against the no_track string.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These flags decide which context-menu entries are added and whether their selection is acted
     * on; shareActionEnabled decides whether the toolbar share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Carry the private ringtone code (1 ringtone, 2 notification, 3 alarm) and the playlist index
     * across the permission dialogs and result callbacks; -1 means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    /**
     * True when the playlist must be expanded or loaded through the playlist manager instead of
     * built directly from resources.
     */
    private boolean playlistExpandable;
    private boolean pausedForRetain;


    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so repeated messages replace each other instead of queuing.
     */
    private Toast toast = null;
    /**
     * Placeholder tints until applyThemeColors computes them from the toolbar theme or a toolbar
     * swatch.
     */
    private int normalIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    private CacheSyncTask cacheSyncTask;
    /**
     * True on a fresh launch that did not come from the notification; cleared once refreshAdapter
     * or onServiceConnected has dealt with it, so auto-play happens at most once.
     */
    private boolean autoPlayPending;

    private AudioService audioService;
    /**
     * serviceBindPending covers the gap between bindService and onServiceConnected, so onStart
     * does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Set only by cacheServiceConnection; while it is null the cache actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheRequest pendingCacheAction;

    private boolean blinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none is waiting to
     * play.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            // The time view is looked up lazily by setCurrentTime, so a tick can come before it
            // exists.
            if(currentTimeView == null)
                return;
            if(blinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            // Flipping after each run makes successive ticks alternate between visible and
            // invisible.
            blinkVisible = !blinkVisible;

        }
    });

    /**
     * Request code for the system write-settings screen; onActivityResult checks it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the broadcast receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio49252_activity_title);

        // Inflate the music controls into the footer stub.
        ViewStub footerStub = (ViewStub) findViewById(R.id.music_controls);
        if(footerStub != null)
        {
            // NO_ID leaves the inflated controls root with the id from its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            footerStub.setLayoutResource(R.layout.music_controls);
            footerStub.setInflatedId(View.NO_ID);
            View footerView = footerStub.inflate();
            if(footerView == null)
            {
                footerStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are looked up only when still null; updatePlayPauseButtons uses the same
        // lazy pattern, so whichever runs first caches them.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view is used without a null check here and in most methods below, so the
        // layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks that no app name has been set yet.
        if(appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        Intent intent = getIntent();
        boolean fromNotification = false;
        boolean restoringTrackInfo = false;
        if(intent != null)
        {
            // The auto-play index is read only on a fresh start, so a rotation or other recreation
            // does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: started from the launcher with no saved state, autoPlayPending is true and
        // track 0 plays once both playlist and service are ready; opened from the notification, it
        // stays false.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (savedInstanceState != null)
        {
            // Restores the track info dialog's state so a rotation keeps the dialog and its text.
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pending item means a track info lookup was in progress, which also counts as
            // restoring track info below.
            if(pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_title);
            trackInfoAlbum = savedInstanceState.getString(KEY_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the saved status line back in the title view straight away.
            if(statusText != null)
                setTrackTitle(statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        }

        // When the manager is already loading or expanding, no new request is started; its
        // broadcast will deliver the playlist.
        if(Audio49252_PlaylistManager.isLoadingOrExpanding(this))
        {
            if(savedInstanceState == null)
            {
                // Only a fresh instance has to work out expandability; a recreated one took it
                // from the saved state above.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio49252_track_types,
                        R.array.Audio49252_track_files
                );
                this.needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the refresh progress; a plain load runs without it.
            if(Audio49252_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio49252_track_types,
                    R.array.Audio49252_track_files
            );
            // A non-expandable playlist is built at once from the resource arrays, with the stored
            // shuffle and repeat modes applied.
            if(!playlistExpandable)
            {
                Playlist.PlaylistExpander planBuilder = new Playlist.PlaylistExpander(this);
                // The key ties the playlist to its resource folder; expandPlaylist uses the same
                // key so both builders describe the same list.
                planBuilder.key = "Audio49252/playlist_11";
                Playlist.PlaylistExpander trackBuilder = planBuilder.fromResources(
                        this,
                        R.array.Audio49252_track_files,
                        R.array.Audio49252_track_titles,
                        R.array.Audio49252_track_descriptions,
                        R.array.Audio49252_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The activity's class name serves as playlist id, which the download-and-play
                // action also passes to the service.
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshAdapter();
            }
            else
            {
                // An expandable playlist needs the refresh menu item and is loaded asynchronously;
                // when track info is being shown or restored an age limit of 0 is passed instead
                // of one day.
                this.needRefreshAction = true;
                // Reuse a saved playlist for up to one day
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 tells applyThemeColors to derive the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given age limit; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.action.LOAD", null, this, Audio49252_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio49252_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the same key, id and modes, hands it to the manager and asks
     * it to expand it from the resource arrays and save the result.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio49252_PlaylistManager.class);
        Playlist.PlaylistExpander planBuilder = new Playlist.PlaylistExpander(this);
        planBuilder.key = "Audio49252/playlist_11";
        planBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        planBuilder.shuffleMode = getShuffleMode();
        planBuilder.repeatMode = getRepeatMode();
        planBuilder.id = this.getClass().getName();
        Playlist newPlaylist = planBuilder.build();
        // The playlist object goes through the manager's static slot, while the intent carries
        // only resource ids and the file name.
        Audio49252_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Audio49252_track_files);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio49252_track_titles);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio49252_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio49252_track_types);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio49252_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress now, or defers it through startProgressWhenReady when the menu is not
        // built yet.
        showRefreshAction();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, restores the scroll
     * position and then serves any pending auto-play if the service is already bound.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio49252));
        }
        else
        {
            PlaylistAdapter trackListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null)
                trackListAdapter.setPlaylist(playlist);
        }

        // Scrolls to the index saved in onPause.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||, so this reads as stopped, or paused on a different playlist;
                // playing anything, or paused on this very list, leaves playback alone.
                if(audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    // Not currently playing or paused, so start playing it
                    playTrack(autoPlayTrack);
                }
                // Both flags are cleared even when nothing was started, so auto-play cannot fire
                // later.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    // Not currently playing or paused, so start playing it
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes position the current index, then asks the service to play it; nothing is sent when the
     * adapter has no item there or the service is not bound.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter trackListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = trackListAdapter != null ? (AudioItem) trackListAdapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Player type 0 and no cache playback are set on every play request made from this
            // screen.
            audioService.playerType = 0;
            audioService.setPlayFromCache(false);
            // The play action and the intent's target class come from the bound service, and the
            // track index travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            // When not yet bound, onServiceConnected refreshes the controls; otherwise they are
            // refreshed now.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int id;
        switch(ringtoneType)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));

        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        }
        return getString(id);
    }

    /**
     * Step two of setting a sound: needs external-storage write permission before setRingtone;
     * ringtoneType is the private code 1, 2 or 3, which also serves as the permission request code
     * answered in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int ringtoneType, int index)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionCode = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user denied before, a rationale dialog is shown first and the request is
            // made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending type as request code, so the result
                                // handler knows which sound to set.
                                ActivityCompat.requestPermissions(
                                        Audio49252.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;

                            // The dialog's cancel button also reaches this listener, so a negative
                            // answer drops the pending request here.
                            default:
                                // cancelled.
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onOk,
                        onCancel
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else
        {
            // The private codes do not equal the RingtoneManager constants (alarm is code 3 but
            // TYPE_ALARM is 4), so each is mapped explicitly.
            switch (ringtoneType)
            {
                default:
                    // ignore
                    break;

                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished once handled, so the pending values are reset.
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live track and, for
     * ringtones, phone hardware, showing a toast and returning at the first failure; otherwise
     * SetRingtoneService does the work.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            String typeLabel = getTypeLabel(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, msg, Toast.LENGTH_LONG)
                 .show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                 .show();
            return;
        }

        AudioItem items = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (items == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                 .show();
            return;
        }

        if(items.type.isLiveStream())
        {
            String typeLabel = getTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Ringtones need telephony; notification and alarm sounds are still allowed on devices
        // without it.
        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                 .show();
            return;
        }

        // The item, the playlist's asset folder and the RingtoneManager type are passed to the
        // service.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", items);
        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Records the text first so it survives in statusText even when the view cannot be found.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if(titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if(titleView != null)
            titleView.setText(title);
    }

    /**
     * Looks up the current-time view once and caches it; the blink runnable depends on this cached
     * view.
     */
    private void setCurrentTime(String pos)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(pos);
    }

    private void setTotalTime(String dur)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(dur);
    }

    /**
     * Dispatches footer buttons: play, pause and stop go to the service; next and previous go to
     * the service only when it holds this playlist and otherwise just move the local index;
     * shuffle toggles; repeat cycles.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes from the playlist's current index, or 0 when there is no playlist.
                intent.putExtra(
                        "com.mivorio.dev341420.app415676.extra.TRACK_INDEX",
                        playlist != null
                                ? playlist.getCurrentIndex()
                                : 0
                );
                intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.next)
        {
            // When the service holds this playlist it advances itself and reports back by
            // broadcast; otherwise only the local index moves and the list is redrawn to show it.
            if (isPlayingCurrent())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrent())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the
     * indicator, stores it and shows the optional message.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                // The service copy is shuffled on its own only when there is no local playlist or
                // sharesItemsWith reports false, so items already shuffled above are not shuffled
                // a second time.
                if (playlist == null || !servicePlaylist.sharesItemsWith(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE in the shared file, where getSavedShuffleMode reads
                // it; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options-menu selections pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same flow as setShuffleMode for repeat: service, local playlist, indicator, stored
     * preference under REPEAT_MODE, optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, with OFF as its default; the playlist, service and OFF fallbacks
     * apply only if getPreferences2 yields null, which the standard getSharedPreferences does not
     * do.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPreferences2();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPreferences2();
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Shuffle off shows the icon in activeIconColor and shuffle on in normalIconColor; any other
     * value also gets the icon in activeIconColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int localColor;
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localColor = activeIconColor;
                    break;

                case SHUFFLE:
                    localColor = normalIconColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(localColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in activeIconColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon; the final SRC_IN tint after the switch gives both active modes normalIconColor.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int localColor;
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localColor = activeIconColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    localColor = normalIconColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    localColor = normalIconColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(localColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            // The toast is made once with empty text and reused with new text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons use onOk, which tells them apart by the which argument; dismissing with back or
     * outside touch calls onCancel instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOk,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onOk)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the playlist position and its group id picks the action, which
     * onContextItemSelected reads back; invalid positions get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on phones, matching the check in setRingtone.
            if (ringtoneMenuEnabled && isPhone())
            {
                menu.add(TYPE_RINGTONE_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(TYPE_NOTIFICATION_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(TYPE_ALARM_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(SHARE_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the position from the item id and the action from the group id; position -1 and
     * unknown groups go to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case SHARE_ITEM_GROUP_ID:
                    if(shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem items = playlist.getItem(position);
                            if (items != null)
                            {
                                // Falls back to a generic listening line with the app name when
                                // the item gives no text.
                                String shareText = getTextToShare(items);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case TYPE_RINGTONE_ITEM_GROUP_ID:
                    if (ringtoneMenuEnabled)
                    {
                        // Step one: on API 23 and later the app first needs the system
                        // write-settings grant; requestRingtonePermission then handles storage
                        // permission.
                        if (canWriteSettings())
                            requestRingtonePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case TYPE_NOTIFICATION_ITEM_GROUP_ID:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case TYPE_ALARM_ITEM_GROUP_ID:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                case TRACK_INFO_MENU_ITEM_GROUP_ID:
                    if(playlist != null)
                    {
                        AudioItem items = playlist.getItem(position);
                        if(items != null)
                        {
                            // The progress dialog's onPrepareDialog starts the lookup for this
                            // pending item.
                            pendingItem = items;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_DOWNLOAD_AND_PLAY_ID:
                    if (playlist != null)
                    {
                        AudioItem items = playlist.getItem(position);
                        // Only remote, non-live tracks can be downloaded to the cache.
                        if (items != null && items.isRemote() && !items.type.isLiveStream())
                        {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = items.title;
                            // Built ahead of time and wrapped in a PendingIntent so the cache
                            // service can start playback of this track when the download
                            // completes.
                            Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", currentPlaylist.id);
                            // The manager prefix and a PendingIntent for reloading the saved
                            // playlist let the play request find the playlist when the activity is
                            // gone.
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", Audio49252_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
                            Intent loadIntent = Audio49252_PlaylistManager.createLoadIntent(this, "Audio49252_playlist.json");
                            // Separate request codes from IdGenerator.next() are used for the load
                            // and play PendingIntents; PendingIntents whose intents and request
                            // codes match are treated as the same one by the system.
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // Uses the bound cache service directly when available; otherwise
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // set.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(items.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", items.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD_ID:
                    if (playlist != null)
                    {
                        AudioItem items = playlist.getItem(position);
                        if (items != null && items.isRemote() && !items.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                // Plain download without auto-play; the unbound case sends
                                // AUTOPLAY false.
                                audioCacheService.downloadFile(items.uri, false);
                            }
                            else
                            {
                                Intent queueIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", items.uri);
                                queueIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;

                case MENU_CANCEL_ID:
                    // Cancel needs the bound cache service; there is no intent fallback.
                    if (playlist != null && this.audioCacheService != null)
                    {
                        AudioItem items = playlist.getItem(position);
                        if (items != null)
                        {
                            audioCacheService.cancelDownload(items.uri);
                        }
                    }
                    break;

                case MENU_PLAY_ID:
                case MENU_PLAY_CACHED_ID:
                    playTrack(position);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_DELETE_ID:
                    if (playlist != null)
                    {
                        AudioItem items = playlist.getItem(position);
                        if (items != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(items.uri);
                            }
                            else
                            {
                                Intent queueIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", items.uri);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;

                case MENU_RESET_POSITION_ID:
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        // When this track is the service's current one it is also sought back to
                        // 0; in both branches the cache entry's stored value is reset to 0.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 0;
                            audioService.setPlayFromCache(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.setEntryInt(playlist.getUri(position), 0);
                            updated = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setEntryInt(playlist.getUri(position), 0);
                            updated = true;
                        }
                        // Redraws only when something was reset, so the list reflects the cleared
                        // value.
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case MENU_PAUSE_ID:
                    // Pause and stop apply only when this track is the current one in the
                    // service's copy of this playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_STOP_ID:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds share text from the item: title with any of artist, album and year in brackets, plus
     * the URI for remote items; the URI alone when there is no title; an empty string when nothing
     * is available.
     */
    private String getTextToShare(AudioItem item)
    {
        String text = "";

        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title T, artist A and year Y with no album give "T (A, Y)"; album only
                // gives "T (B)" for album B.
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if(hasArtist)
                    {
                        details += artist;
                        if(hasAlbum)
                            details += ", " + album;
                        if(hasYear)
                            details += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        details += album;
                        if(hasYear)
                            details += ", " + year;
                    }
                    else if(hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }
                if(item.isRemote())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;
            }
            else if(item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to string; empty text stays empty so callers
        // can pick their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sharing shows as a toolbar action when enabled; otherwise the item is removed from the
        // menu.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed is replayed now.
        if(needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem sortItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                                                     ? R.id.shuffle_mode_off
                                                     : R.id.shuffle_mode_on);
                if (sortItem != null)
                    sortItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = getRepeatMode();

                int id;
                switch(mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    // Any unexpected mode ticks Off.
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if(modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle entries do not set handled, so after changing the mode they still go on to
        // the base class; the repeat entries count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // A prepared service supplies the now-playing text, unless it is the no_track
                // string, plus the URI of a remote current item.
                if(audioService != null && audioService.isPrepared())
                {
                    String titleText = audioService.getNowPlayingText();
                    if(titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, titleText);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if(item1 != null && item1.isRemote())
                    {
                        if(shareText.length() > 0)
                            shareText += " ";
                        shareText += item1.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    shareText = getTextToShare(this.playlist.getCurrentItem());
                }
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // Saves scroll and playback state before the expansion replaces the playlist.
                savePlaybackState();
                this.expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll position and playlist state are written on every pause so a new instance can
        // restore them.
        savePlaybackState();
        pausedForRetain = false;
    }

    private void savePlaybackState()
    {
        // Stores the first fully visible row, or 0 when none is, plus the playlist's state and
        // current index, in this activity's own preferences rather than the shared file from
        // getPreferences2.
        if(this.layoutManager != null)
        {
            int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION)
                firstCompletelyVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstCompletelyVisiblePosition);
                    if(this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the index written by savePlaybackState, 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes, separate from the
     * per-activity file used for the scroll position.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The default play mode is re-read on every start so changes made elsewhere apply.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with a START action only if no bind is done or under way; onServiceConnected
        // completes the setup.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and dropped in onStop, so broadcasts sent
        // while stopped are never seen; onRestart reloads the playlist to catch up.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Brings the controls in line with the service at once, before any broadcast arrives.
        updateControls();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is running; onCreate takes its presence as
        // a sign to restore the info dialog.
        if(this.pendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingItem);
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The info dialog's scroll offset is read from its scroll view when the dialog is showing,
        // so it can be restored after recreation.
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_title, trackInfoTitle);
        outState.putString(KEY_ALBUM, trackInfoAlbum);
        outState.putString(KEY_ARTIST, trackInfoArtist);
        outState.putString(KEY_YEAR, trackInfoYear);
        outState.putString(KEY_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable playlists, the manager's stored status decides: EXPANDED expands again,
        // SAVED reloads the saved file with the one-day limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio49252_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio49252_PlaylistManager.isSavingOrExpanding(this))
                this.savePlaylist();
        }

        // The cache sync task is cancelled so it stops at the next item check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection finished or is still pending; onServiceConnected sets the
        // flags again on the next start.
        if (serviceBound || serviceBindPending)
        {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A running track info task is cancelled so it does not call back into a destroyed
        // activity.
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to save it
     * to the JSON file.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.action.SAVE", null, this, Audio49252_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio49252_playlist.json");
        Audio49252_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private ServiceConnection playlistServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; the null checks below cover a reference
            // that yields null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused playlist that belongs to this screen restarts the blinking time display.
            if(audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinkController != null)
                    blinkController.start();
            }
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service already holding this playlist keeps its own instance, which the
                // activity and adapter adopt so both sides share one object.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        PlaylistAdapter trackListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null)
                            trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else            // we're not playing a playlist
                {
                    // A service with no playlist, or an empty one, is given this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                }

                // This is the auto-play path used when the playlist arrives before the service
                // connects. Like refreshAdapter, it starts playback only when the service is
                // stopped, or paused on a different playlist. Both flags are cleared here so a
                // later refreshAdapter cannot start the same track a second time.
                boolean mayAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last, after the service is known, because the mode getters
            // may consult it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Re-fetches the seek bar and either mirrors the service (position, duration, title,
     * play/pause buttons, seek listener) when it holds this playlist, or resets every control to
     * the no-track state.
     */
    private void updateControls()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if (audioService != null && isPlayingCurrent())
            {
                this.seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text was set or the text is no_track, so other status messages
                    // stay.
                    if (this.titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();
                    // -1 from the service means no position yet, shown as 0:00.
                    if (currentPos != -1)
                    {
                        this.seekBar.setProgress(currentPos);
                        final String pos = TimeFormatter.formatTime(currentPos);
                        setCurrentTime(pos);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1)
                        setTotalTime(TimeFormatter.formatTime(dur));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress ticks only while playing; paused
                        // playback shows a fixed position.
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
                    {
                        // fromuser separates drags from the progress updates made in code, so only
                        // drags seek; seeking also needs the service to hold this playlist.
                        if (fromuser && audioService != null)
                        {
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);
                            final String pos = TimeFormatter.formatTime(progress);
                            setCurrentTime(pos);
                        }
                    }
                };
                this.seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // With nothing playing from this list, the time display stops blinking and stays
                // visible.
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlink()
    {
        if(blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        // Refreshes the seek bar and time every second and reschedules itself only while the
        // service reports playing, so the chain ends once playback stops or pauses.
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int currentPos = audioService.getCurrentPosition();
                if (currentPos != -1)
                {
                    seekBar.setProgress(currentPos);

                    final String pos = TimeFormatter.formatTime(currentPos);
                    setCurrentTime(pos);
                }
                else
                {
                    // The SeekBar clamps -1 to its minimum, so an unknown position shows as the
                    // start.
                    seekBar.setProgress(currentPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Play and pause count as playing only when the service holds this playlist; exactly one
        // of the two buttons is visible.
        boolean playing = isPlaying && isPlayingCurrent();

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the service holds this playlist, also when it is paused or stopped; callers
     * check the play state separately.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service)
        {
            // On connection, the cache service is told which cache file to use and merges in this
            // playlist's cache file.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio49252_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname)
        {
            cacheBound = false;
            pendingCacheAction = null;
        }
    };

    private boolean cachedFileExists(String path)
    {
        // Empty or null paths and an unbound cache service all count as no file.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static String getEventAction()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Counts as a phone when TelephonyManager is unavailable or reports any phone type other than
     * none.
     */
    private boolean isPhone()
    {
        TelephonyManager tmp = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tmp == null || tmp.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no separate grant is needed; from 23 on the system's write-settings grant
        // is checked.
        return (Build.VERSION.SDK_INT < 23 ||
                Settings.System.canWrite(this));
    }

    /**
     * Explains the need for the write-settings grant, then opens the system screen for this
     * package; the answer comes back in onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionCode = index;

        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                        // cancelled.
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                onOk,
                onCancel
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the settings screen continues to the storage permission step with the
        // stored type and index, or drops the request when the grant is still missing.
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionCode != -1)
                    requestRingtonePermission(pendingPermissionType, pendingPermissionCode);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults)
    {
        // Request codes 1 to 3 are the private ringtone codes from requestRingtonePermission,
        // mapped here to RingtoneManager types; a denied or empty result sets nothing.
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, perms, grantResults);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pending request is cleared on every result.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reloads the banner into the content ad layout when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog ids for the managed showDialog and onCreateDialog calls.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys for the track info and status state saved in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

    private static final String KEY_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_title = "TrackInfoTitle";
    private static final String KEY_ALBUM = "TrackInfoAlbum";
    private static final String KEY_ARTIST = "TrackInfoArtist";
    private static final String KEY_YEAR = "TrackInfoYear";
    private static final String KEY_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";

    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Context-menu group ids that select the action; Java rejects duplicate case labels, so they
     * must stay distinct from the MENU_*_ID values used in the same switch.
     */
    private static final int SHARE_ITEM_GROUP_ID = 4;
    private static final int TYPE_RINGTONE_ITEM_GROUP_ID = 1;
    private static final int TYPE_NOTIFICATION_ITEM_GROUP_ID = 2;
    private static final int TYPE_ALARM_ITEM_GROUP_ID = 3;
    private static final int TRACK_INFO_MENU_ITEM_GROUP_ID = 6;

    /**
     * Texts shown by the track info dialog; lookups fill them before showing it, onPrepareDialog
     * copies them into the views, and they are saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; set before DIALOG_GETTING_TRACK_INFO is shown and
     * cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running lookup; Downloader, AssetInfoTask and StreamTrackInfoTask instances are all kept
     * here so cancel and destroy can stop them.
     */
    TrackInfoLoader currentTask;
    /**
     * volatile because it is read and written from more than one thread; isDifferentFromLastBad
     * compares URIs with it.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int currentDialog)
    {
        Dialog dialog;
        switch (currentDialog)
        {
            default:
                dialog = super.onCreateDialog(currentDialog);
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog; cancelling it stops the running lookup, forgets
                // the item and removes the dialog so it is built fresh next time.
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog = dialog2;
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                dialog2.setOnCancelListener(onCancel);
                break;

            case DIALOG_TRACK_INFO:
                // The content view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not restored after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            default:
                return;

            case DIALOG_TRACK_INFO:
                // Filling happens only while the dialog is meant to be shown and its view exists.
                if(!this.showingTrackInfo || this.trackInfoView == null)
                    return;
                break;

            // Each time the progress dialog is shown it starts a lookup for pendingItem: a
            // Downloader for live streams, an AssetInfoTask for assets, or a StreamTrackInfoTask
            // otherwise.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        // A live stream whose URI equals lastBadHtml skips the download and shows
                        // the dialog with an empty result.
                        if(this.isDifferentFromLastBad(item.uri))
                        {
                            pendingItem = item;
                            Downloader.DownloadListener2 callbacks2 = new Audio49252DownloadListener(this, item);
                            Downloader task = new Downloader(callbacks2);
                            currentTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoLoader.Listener callbacks = new TrackInfoLoader.Listener()
                        {
                            // This listener ignores the metadata it receives and shows the item's
                            // own title, album, artist, year and description, with no stream
                            // section.
                            public void onResult(TrackResult metadata)
                            {
                                currentTask = null;
                                pendingItem = null;
                                if(handler != null)
                                {
                                    // The dialog work is posted through the handler so it runs on
                                    // the UI thread whichever thread delivers the result.
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = item.album;
                                            trackInfoArtist = item.artist;
                                            trackInfoYear = item.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if(item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(new Audio49252TrackInfoListener(this, item));
                            currentTask = task;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : Playlist.folderOf("Audio49252/playlist_11");
                                // Example: folder f and file name a.mp3 give f/a.mp3; a null or
                                // empty folder leaves a.mp3.
                                String file = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch then ends the lookup and posts
                                // Audio49252ShowInfoTask for the item.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(file)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Audio49252ShowInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callbacks);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            Audio49252.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
        }

        // Shared filling for DIALOG_TRACK_INFO: the title falls back to a fixed string when empty.
        String metadataLine;
        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
            metadataLine = trackInfoTitle;
        else
            metadataLine = getString(R.string.track_has_no_title);

        TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (v != null)
            v.setText(metadataLine);

        // Each section's heading, divider and text are shown only when its field is non-empty and
        // hidden with GONE otherwise; the album, year, stream and description sections below
        // follow the same rule.
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
            if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if(artistTextView != null)
            {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
            if(artistLineView != null) artistLineView.setVisibility(View.GONE);
            if(artistTextView != null) artistTextView.setVisibility(View.GONE);
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if(albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
            if(albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
            if(albumTextView != null)
            {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
            if(albumLineView != null) albumLineView.setVisibility(View.GONE);
            if(albumTextView != null) albumTextView.setVisibility(View.GONE);
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if(yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
            if(yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
            if(yearTextView != null)
            {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
            if(yearLineView != null) yearLineView.setVisibility(View.GONE);
            if(yearTextView != null) yearTextView.setVisibility(View.GONE);
        }

        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
            if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
            if(shoutcastTextView != null)
            {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
            if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
            if(shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
            if(descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
            if(descriptionTextView != null)
            {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null)
                {
                    // The scroll is posted so it runs after layout, when the text height is known
                    // and the saved offset can be reached.
                    scrollView.post(
                            new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                }
            }
        }
        else
        {
            if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
            if(descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
            if(descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Ends the lookup, then on the UI thread replaces the progress dialog with the info dialog,
     * building the stream section from result unless it is missing or is TrackResult.empty().
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        this.currentTask = null;
        this.pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastLine = "";
                    // The empty result is found by reference comparison with TrackResult.empty().
                    if(result != null && result != TrackResult.empty())
                    {
                        String metadataLine;
                        String sep = System.getProperty("line.separator");
                        if(result.getSongTitle().length() > 0)
                        {
                            // Example: item title T and song title S give T, a blank line, then S,
                            // using the platform line separator.
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online, zero as offline, followed by lines
                        // for listeners, peak, maximum and bitrate.
                        if (result.status != 0)
                            metadataLine = getString(R.string.metadata_status_online);
                        else
                            metadataLine = getString(R.string.metadata_status_offline);

                        metadataLine += sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);

                        metadataLine += sep + getString(R.string.metadata_peak_listeners, result.peakListeners);

                        metadataLine += sep + getString(R.string.metadata_max_listeners, result.maxListeners);

                        metadataLine += sep + getString(R.string.metadata_bitrate, result.bitrate);

                        shoutcastLine = metadataLine;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastLine;

                    // Stream lookups carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup: no task runs for it and no item waits for it.
     */
    void clearTrackInfo()
    {
        this.currentTask = null;
        this.pendingItem = null;
    }

    /**
     * The info dialog opens at the top of its text.
     */
    void prepareTrackInfo()
    {
        this.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built again from the fields when it is next shown.
     */
    void updateTrackInfoViews()
    {
        // removeDialog drops the cached dialog, so the next showDialog calls onCreateDialog and
        // inflates a fresh trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    private boolean isDifferentFromLastBad(String html)
    {
        // A null URI counts as not different.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reconciles cache entries of the playlist with files on disk and with the service's play
     * state off the UI thread, then redraws the list when any entry changed; its activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio49252 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = this.activity.playlist;
            boolean needUpdate = false;
            if (playlist != null && this.activity.audioCacheService != null)
            {
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean downloadPendingEnabled = StorageUtils.isDownloadAllowed();
                if (this.activity.audioService != null)
                {
                    boolean isPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item is used so no entry
                    // counts as current.
                    AudioItem currentItem = isPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem items = this.activity.playlist.getItem(i);
                        if (items != null)
                        {
                            String entryKey = items.uri;
                            boolean isCurrent = items.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasEntry(entryKey))
                            {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(entryKey);
                                // An entry marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses its downloaded flag.
                                if (item.downloaded)
                                {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(item.url)))
                                    {
                                        this.activity.audioCacheService.setEntryFlag(entryKey, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && this.activity.cachedFileExists(item.url))
                                        this.activity.audioCacheService.setEntryFlag(entryKey, true);
                                    else
                                        this.activity.audioCacheService.setEntryState(entryKey, CacheItem.CacheState.NONE);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued remote, non-live entries resume downloading when
                                // downloads are allowed.
                                if (downloadPendingEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (items.isRemote() && !items.type.isLiveStream())
                                        this.activity.audioCacheService.downloadFile(items.uri, false);
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isCurrent))
                                {
                                    this.activity.audioCacheService.setEntryState(entryKey, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current entry mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (isPlaylist && isCurrent)
                            {
                                if(this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                        this.activity.audioCacheService.setEntryState(entryKey, CacheItem.CacheState.STREAMING);
                                    else
                                        this.activity.audioCacheService.setEntryState(entryKey, CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                }
                                else if(this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setEntryState(entryKey, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem items = this.activity.playlist.getItem(i);
                        if (items != null)
                        {
                            String entryKey = items.uri;
                            if (this.activity.audioCacheService.hasEntry(entryKey))
                            {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(entryKey);
                                if (item.downloaded)
                                {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(item.url)))
                                    {
                                        this.activity.audioCacheService.setEntryFlag(entryKey, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && this.activity.cachedFileExists(item.url))
                                        this.activity.audioCacheService.setEntryFlag(entryKey, true);
                                    else
                                        this.activity.audioCacheService.setEntryState(entryKey, CacheItem.CacheState.NONE);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Object param)
        {
            boolean needUpdate = ((Boolean)param).booleanValue();
            // A cancelled task or a pass without changes leaves the list as it is.
            if (!isCancelled() && needUpdate && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
     * Context-menu group ids for cache and playback actions handled in onContextItemSelected.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int MENU_DOWNLOAD_ID = 12;
    private static final int MENU_CANCEL_ID = 13;
    private static final int MENU_PLAY_ID = 14;
    private static final int MENU_PLAY_CACHED_ID = 15;
    private static final int MENU_PAUSE_ID = 16;
    private static final int MENU_STOP_ID = 17;
    private static final int MENU_RESET_POSITION_ID = 18;
    private static final int MENU_DELETE_ID = 19;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist.
            if(!isPlayingCurrent())
                return;

            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState; valueOf throws on null or unknown
                // text.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title with the pause button and resets position and
                    // time.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stop clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Pausing swaps to the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkController != null)
                            blinkController.start();
                        break;
                }
                // Each state change redraws the list so row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // Positions come from the broadcast, defaulting to 0 when the extra is
                    // missing.
                    int currentPos = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPos);

                    final String pos = TimeFormatter.formatTime(currentPos);
                    setCurrentTime(pos);
                }
            }
            else if("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text while stopped is blanked unless the
                // title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            }
            else if("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line in place of the track name.
                String msg = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if(msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // -1 means no background colour, leaving the control bar unchanged; the foreground is
        // applied either way.
        if(bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if(view != null)
                view.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(fgColor);
    }

    /**
     * Works out the icon colours and tints the footer controls: -1 means derive the foreground
     * from the toolbar theme's background, and the active colour is a dimmed version of it against
     * the same background.
     */
    private void applyThemeColors(int fgColor)
    {
        if(fgColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 leaves normalIconColor at its previous value.
            if(toolbarTheme != 0)
            {
                fgColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                normalIconColor = fgColor;
            }
        }
        else
        {
            normalIconColor = fgColor;
        }
        activeIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            activeIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), normalIconColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if(button != null)
            button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);
        if(button != null)
            button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        // Local variables shadow the cached title and time fields, which are left as they are.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(normalIconColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setTextColor(normalIconColor);

        button = (ImageView) findViewById(R.id.prev);
        if(button != null)
            button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);
        if(button != null)
            button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the active colour; updateShuffleIndicator and
        // updateRepeatIndicator later re-tint them by mode.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setTextColor(normalIconColor);
    }

    private int toolbarColor;

    // Hands the loaded playlist to the audio service, keeping the service's current track if it plays the same list
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service is not on this screen's current playlist but on the same list
                // as the loaded one, the service's track is located in the loaded list.
                if(!servicePlaylist.matches(this.playlist))
                {
                    // A service playing some other list is left untouched.
                    if(!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4, but loaded item 4 differs from its
                    // current item; searching by item and then by URI finds it at 7, so the loaded
                    // list's current index becomes 7.
                    if (trackIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(savedItem);
                            if (trackIndex == -1)
                                trackIndex = loadedPlaylist.indexOfUri(savedItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    if (loadedPlaylist.isValidIndex(trackIndex))
                        loadedPlaylist.setCurrentIndex(trackIndex);
                }
                // The loaded playlist takes over the service's playback state so the list shows
                // the right status.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace the current one, a
     * missing saved file leads to expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so the service is compared against the
                // list shown until now.
                boolean audioServiceMayUpdate = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured now and applied to the loaded list so it follows the
                // stored choice rather than the saved file.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio49252_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    Audio49252.this.playlist = loadedPlaylist;
                    Audio49252.this.playlist.repeatMode = repeatMode;
                    Audio49252.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio49252.this.playlist);
                    // refreshAdapter may start a pending auto-play once the loaded playlist is
                    // attached.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved right away with its modes applied.
                    savePlaylist();
                    if (audioServiceMayUpdate)
                    {
                        audioService.setPlaylist(Audio49252.this.playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if(audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean audioServiceMayUpdate = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio49252_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio49252.this.playlist = loadedPlaylist;
                    Audio49252.this.playlist.repeatMode = repeatMode;
                    Audio49252.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio49252.this.playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServiceMayUpdate)
                    {
                        audioService.setPlaylist(Audio49252.this.playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress ends once the expanded playlist has arrived.
                hideRefreshAction();
            }
            else if("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction()
    {
        boolean startWhenbusy;
        if(this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenbusy = false;
        }
        else
            startWhenbusy = true;
        this.startProgressWhenReady = startWhenbusy;
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void hideRefreshAction()
    {
        if(this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio49252_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

}
