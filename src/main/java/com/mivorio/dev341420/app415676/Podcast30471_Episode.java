/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching
 * through two bound services. An audio service plays, pauses, stops and seeks, and a cache service
 * keeps a state and a saved position for each file. Local broadcasts from both services and from a
 * file downloader keep the buttons, seek bar, status text and menus in step. showTrack is the hub:
 * it sets trackIndex, fills the text views, shows the saved position and then applies the live
 * service state. Services are bound in onStart (and by startPlayback when needed), receivers are
 * registered in onStart, and onStop releases all of them and nulls their fields. playMode starts
 * playback, choosing local play, streaming or download-then-play from the item type and its cache
 * state.
 */
package com.mivorio.dev341420.app415676;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev341420.app415676.AudioService.PlaybackState;
import com.mivorio.dev341420.app415676.CacheItem.CacheState;

import java.util.Date;

/**
 * All UI updates are keyed on trackIndex within playlist. The audio service counts as active for
 * this screen only when it holds the same playlist (isSamePlaylist), and most controls also
 * require its trackIndex to equal the shown one.
 */
public class Podcast30471_Episode extends MivorioActivity
{
    @Override
    protected boolean isParentReachable()
    {
        // The check goes through the shared static helper, passing this activity and the fixed key
        // shown; the boolean it returns is passed straight back to the base class.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so every instance shares it. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * One helper instance shared by all instances of this screen, used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back
     * after recreation.
     */
    private static final String PARAM_TRACK = "Track";
    /**
     * Second cache data file, merged into the cache service right after it selects its main file.
     * A LOADED broadcast for either file refreshes the menu items.
     */
    private static final String DATA_OFFLINE_CACHE_NAME = "Podcast30471_cache.dat";

    /**
     * -1 marks the index as not looked up yet, so onCreate fills it once per instance; showTrack
     * later passes it to AppInfo.getAppName.
     */
    int analyticsId = -1;

    /**
     * Index of the shown episode within playlist. It stays -1 until showTrack finds a valid item,
     * and it is saved and restored across recreation.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the context Play entry. onStart replaces it with the
     * preference value each time, so this initial STREAM only holds before the first start.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * The playlist shown here. When the service holds an equal list, playerConnection swaps in the
     * service's own instance, so both sides read one current index and playback state.
     */
    private Playlist playlist;

    /**
     * Runs the delayed status reset that follows a deleted-file broadcast.
     */
    private final Handler uiHandler = new Handler();

    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * delivers the service. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still pending is also released.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Same pair of flags for the cache service, with the same rules in onStart and onStop.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 is 0xFFFFFFFF, and XOR with 0x20000000 clears bit 29, giving 0xDFFFFFFF: white RGB with
     * alpha 0xDF (223 of 255). It is used until applyToolbarColor picks a theme or swatch color.
     */
    private int iconColor = -1 ^ 0x20000000;

    /**
     * Options menu items captured in onCreateOptionsMenu, so later code can change their
     * visibility without looking them up again. They are null until the menu exists, and every
     * user checks for that.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single instance of each listener, so updatePlayButtons can switch the click handler of the
     * whole buttons area between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private View buttonsView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the content view through the setContentView override, so the lookups
        // below find the episode layout.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30471_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(-1) passes View.NO_ID, so
        // the inflated root keeps the id from its own layout instead of taking one from the stub.
        // If inflation yields no view, the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(-1);
            View v = musicControls.inflate();
            if (v == null)
                musicControls.setVisibility(View.GONE);
        }

        // Each field is looked up only while still null. Play, pause and the buttons area are all
        // registered for the same context menu, built in onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Looked up only while still -1, so it is resolved once per instance.
        if (analyticsId == -1)
            analyticsId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30471");

        // Restores the track index saved by onSaveInstanceState. The track is shown here only if a
        // playlist is already set; otherwise onStart shows it once the playlist is fetched.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt(PARAM_TRACK);
            if ((playlist != null) && (trackIndex != -1))
                showTrack(trackIndex);
        }

        // With a playlist but no track yet, the intent's TRACK_INDEX extra picks the episode.
        // showTrack ignores -1 and any index that has no item.
        if ((playlist != null) && (trackIndex == -1))
        {
            Intent i = getIntent();
            if (i != null)
            {
                int track = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30471_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // Loads the banner into the content ad container; onDelayedAdLoad repeats this call later.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Ensure the volume keys control the media streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyToolbarColor to derive the icon color from the toolbar theme, since no
        // swatch has arrived yet.
        applyToolbarColor(-1);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the blink timer, so it no longer toggles the time text once the screen is
        // destroyed.
        stopBlink();
    }

    /**
     * Last swatch color applied to the controls panel and the header background.
     */
    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, which leaves both backgrounds as they are; -1 is also the int for
        // opaque white, so that exact swatch is never applied. The text color is applied in either
        // case.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if (v != null)
                v.setBackgroundColor(this.swatchColor);
            v = (LinearLayout)findViewById(R.id.episode_header);
            if (v != null)
                v.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColor(textColor);
    }

    /**
     * Chooses the icon color and applies it to the play and pause icons and to five text views.
     * SRC_IN keeps each icon's shape and replaces its color. With textColor -1, the color is a
     * foreground picked for the toolbar theme's background. If that theme attribute resolves to
     * resource id 0, the previous iconColor is kept. Any other value is used as given.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarStyleResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleResid != 0)
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, toolbarStyleResid));
        }
        else
            iconColor = textColor;

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(iconColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner again when the base class signals a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the index is saved; onStart fetches the playlist from the playlist manager again.
        outState.putInt(PARAM_TRACK, trackIndex);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30471_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // setIntent makes later onStart calls read the new TRACK_INDEX. The playlist is replaced
        // only if the manager has one, and a track is shown only when the extra is present.
        if (intent != null)
        {
            setIntent(intent);
            Playlist p = Podcast30471_PlaylistManager.getCurrentPlaylist();
            if (p != null)
                playlist = p;
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
                showTrack(track);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The cache state is saved before unbinding, because the unbind below sets cacheService to
        // null.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding while a bind is only pending cancels that request. All flags and the reference
        // are cleared so the next onStart binds again.
        if ((serviceBound) || (serviceBinding))
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if ((cacheBound) || (cacheBinding))
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Receivers registered in onStart are removed here and their fields nulled; onStart checks
        // for null before registering them again.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Drops the cached views. With seekBar null, progressUpdater returns at once without
        // reposting, which ends the once-a-second loop.
        statusText = null;
        seekBar = null;
    }

    /**
     * Caches the view on first use and does nothing when the layout has no such view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    @Override
    public void onStart()
    {
        // Order matters here: the playlist and track are restored before the services bind, so the
        // connection callbacks can compare this screen's playlist with the service's.
        super.onStart();

        // The manager's current playlist is taken only when none is set yet. A saved trackIndex
        // takes precedence over the intent's extra.
        if (playlist == null)
            playlist = Podcast30471_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else
            {
                Intent i = getIntent();
                if (i != null)
                {
                    int track = i.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                        showTrack(track);
                }
            }
        }

        // Read again on every start, so a preference changed while the screen was stopped applies
        // to the next play.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if ((!serviceBound) && (!serviceBinding))
        {
            // The flag is set before the call, so a second onStart before the connection arrives
            // does not bind twice. The PLAYER_TYPE extra 2 is the same tag this screen writes to
            // the service and filters state broadcasts by.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if ((!cacheBound) && (!cacheBinding))
        {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if ((cacheBound) && (cacheService != null))
        {
            // Already bound: reselect the main cache file and merge the offline file, as
            // cacheConnection does on the first bind.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge(DATA_OFFLINE_CACHE_NAME);
        }

        // Each receiver is registered only while its field is null, matching the unregister in
        // onStop. LocalBroadcastManager delivers only broadcasts sent inside this app.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (downloaderReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
            downloadFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
            downloadFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
            downloadFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
            downloadFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, downloadFilter);
        }

        // Syncs the bar if the service is already bound; otherwise playerConnection calls this
        // again when the service connects.
        refreshSeekBar();
    }

    /**
     * Handles the entries added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that
     * break reach the common return true at the end; the rest return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 15:
                // Plays in the mode read from preferences in onStart.
                playMode(playMode);
                break;
            case 16:
                if (isCurrentPlaying())
                    pausePlayback();
                return true;
            case 17:
                // Stop is sent as a service action, and only when the service holds this playlist.
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                // isPlaylistActive guarantees audioService is non-null here. Rewind moves the
                // service to 0 and clears the stored position of the playlist's current item; the
                // bar shows 0:00 only when the service is on this very track.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null))
                    {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                            cacheService.setEntryInt(item1.uri, 0);
                    }
                    SeekBar sb = getSeekBar();
                    if ((sb != null) && (isCurrentPlaying()))
                    {
                        sb.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 12:
                // Without a bound cache service, the download is requested by intent with AUTOPLAY
                // false, which also starts the service.
                if (cacheService != null)
                    cacheService.downloadFile(getCurrentFileName(), false);
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 11:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        // A fresh request code keeps this PendingIntent apart from earlier ones,
                        // because PendingIntents with equal intents and request codes are reused
                        // by the system. The cache service gets it to start playing trackIndex
                        // after the download.
                        int requestCode = IdGenerator.next();
                        PendingIntent autoplayIntent = Podcast30471.createPlayPendingIntent(this, playlist, trackIndex, item1.title, requestCode);
                        if (cacheService != null)
                            cacheService.startDownload(getCurrentFileName(), false, true, autoplayIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileName());
                            downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 13:
                // Cancel has no intent path; without a bound cache service nothing happens.
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFileName());
                return true;
            case 14:
                // Streams regardless of the preferred mode.
                playMode(PlayerType.STREAM);
                break;
            case 19:
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFileName());
                else
                {
                    Intent deleteIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Adds an entry only if its id is not already present, so branches that overlap in
     * onCreateContextMenu cannot add the same entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId)
    {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, stringId);
    }

    /**
     * Entries are built only when both the cache service and a playlist are present. Cached
     * downloadable items and non-downloadable items get play, pause and stop based on the service
     * state. Downloadable items that are not cached get download, cancel, stream, pause and stop.
     * Rewind and delete are added after either branch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && (item.isDownloadable()))
                {
                    if (cacheService.isCached(getCurrentFileName()))
                    {
                        // With no service, isCurrentPlaying is false, so the condition
                        // short-circuits and Play is always offered.
                        if (audioService == null)
                        {
                            if ((!isCurrentPlaying()) || (!audioService.isPlaying()))
                                addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        else
                        {
                            // Play appears unless this exact track is playing, Pause only while it
                            // plays, and Stop while it plays or is paused.
                            if ((!isCurrentPlaying()) || (!audioService.isPlaying()))
                                addMenuItem(menu, 15, R.string.audio_context_menu_play);
                            if ((isCurrentPlaying()) && (audioService.isPlaying()))
                                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                            if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
                                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else
                    {
                        // Download entries appear only while the entry is not queued, downloading,
                        // downloaded or playing; cancel appears while it is queued or downloading.
                        if (downloadEnabled && canDownload(getCurrentFileName()))
                        {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                        if (isQueuedOrDownloading(getCurrentFileName()))
                            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                        String filePath = getCurrentFileName();
                        CacheState currentStatus;
                        // The empty branch omits Stream when the entry is already streaming,
                        // downloading, downloaded, playing or paused. Any other state, including
                        // none, offers it.
                        if ((cacheService == null) || ((currentStatus = cacheService.getEntryState(filePath)) == CacheState.STREAMING) || (currentStatus == CacheState.DOWNLOADING) ||
                                (currentStatus == CacheState.DOWNLOADED) || (currentStatus == CacheState.PLAYING) || (currentStatus == CacheState.PAUSED))
                            ;
                        else
                            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                        if ((isCurrentPlaying()) && (audioService.isPlaying()))
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if (audioService == null)
                    {
                        if ((!isCurrentPlaying()) || (!audioService.isPlaying()))
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    else
                    {
                        if ((!isCurrentPlaying()) || (!audioService.isPlaying()))
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        if ((isCurrentPlaying()) && (audioService.isPlaying()))
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is offered once the bar is past 0. This reads the cached field, which
                // stays null after onStop until a lookup fills it again.
                if ((seekBar != null) && (seekBar.getProgress() > 0))
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                // Delete is offered for any cached file, whatever branch was taken above.
                if (cacheService.isCached(getCurrentFileName()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps the four items whose visibility changes later. Share is then shown as an
     * always-visible action, or removed when sharing is off, and the base class completes the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Jumps to the playlist's current index. A toast explains when there is no current
            // track or no playlist, and the item is still reported as handled.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                        return true;
                    }
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            // Same stop action as context entry 17.
            case R.id.stop:
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Same rewind steps as context entry 18, guarded the same way.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null))
                    {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                            cacheService.setEntryInt(item1.uri, 0);
                    }
                    SeekBar sb = getSeekBar();
                    if ((sb != null) && (isCurrentPlaying()))
                    {
                        sb.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Same download path as context entry 12, with AUTOPLAY false.
            case R.id.download:
                if (cacheService != null)
                    cacheService.downloadFile(getCurrentFileName(), false);
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Same as context entry 13; nothing happens without a bound cache service.
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFileName());
                return true;
            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFileName());
                else
                {
                    Intent deleteIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;
            case R.id.share:
                // Without a playlist the share text is the screen title alone; with a playlist but
                // no item it is empty. With an item it is the title, an optional parenthesised
                // part and the uri. Title T with artist A, album B and a parsable date gives "T
                // (A, B, date) uri", and with only artist A it gives "T (A) uri". A date that
                // fails to parse is dropped, so an item with only such a date gives "T () uri".
                String name = getTitle().toString();
                if (playlist != null)
                {
                    name = "";
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        name = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String date = item1.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        if ((hasArtist) || (hasAlbum) || (hasDate))
                        {
                            name += " (";
                            Date dt;
                            if (hasArtist)
                            {
                                name += artist;
                                if (hasAlbum)
                                    name += ", " + album;
                                if (hasDate)
                                    if ((dt = DateParser.parse(date)) != null)
                                        name += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            else if (hasAlbum)
                            {
                                name += album;
                                if (hasDate)
                                    if ((dt = DateParser.parse(date)) != null)
                                        name += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            else if (hasDate)
                            {
                                if ((dt = DateParser.parse(date)) != null)
                                    name += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            name += ")";
                        }
                        name += " ";
                        name += item1.uri;
                    }
                }
                // Sends the text as plain text with ACTION_SEND, wrapped in the listening_to
                // string.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(sendIntent);
                return true;
            case R.id.preferences:
                // Opens the podcast preferences; the chosen play mode is read again in the next
                // onStart.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Looks the bar up on first use and caches it until onStop clears the field.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Current bar position, or 0 without a bar. playMode sends this value as SEEK_TO and stores it
     * in the cache.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Go-to-track shows only when the service holds this playlist, the playlist has a current
     * index, and that index differs from the shown track. Showing track 2 while index 5 is current
     * shows it; showing 5 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                enabled = (sameList) && (index != -1) && (index != trackIndex);
            }
            gotoTrackItem.setVisible(enabled);
        }
        // Needs the feature on, a bound cache service and a playlist, otherwise all three items
        // are hidden. Download shows for an uncached downloadable item that canDownload allows,
        // cancel while it is queued or downloading, and delete once it is cached.
        if ((downloadEnabled) && (cacheService != null) && (playlist != null))
        {
            String filePath = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = ((item != null) && (item.isDownloadable()) && (!cacheService.isCached(filePath)));
            if (downloadItem != null)
                downloadItem.setVisible((downloadable) && (canDownload(filePath)));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible((downloadable) && (isQueuedOrDownloading(filePath)));
            if (deleteItem != null)
                deleteItem.setVisible((item != null) && (item.isDownloadable()) && (cacheService.isCached(getCurrentFileName())));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Runs when the audio service binds. If serviceRef.get() gives null, the callback returns with
     * serviceBinding still true and serviceBound false. With a playlist of its own, the screen
     * reconciles it with the service's list; without one, it may adopt the service's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            if (audioService == null)
                return;

            serviceBound = true;

            refreshSeekBar();

            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Equal lists: take the service's instance, so both read one current index and
                    // playback state.
                    if (playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist;
                    else
                    {
                        // A different list that the service is preparing, playing or paused on is
                        // left alone. Otherwise this screen's list replaces it and the service is
                        // tagged with player type 2.
                        if ((servicePlaylist.playbackState == PlaybackState.Preparing) || (servicePlaylist.playbackState == PlaybackState.Playing) ||
                                (servicePlaylist.playbackState == PlaybackState.Paused))
                            ;
                        else
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    // The service has no list or an empty one, so this screen's list is handed
                    // over.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The menu depends on the service's playlist, so it is rebuilt now that the
                // playlist is known.
                supportInvalidateOptionsMenu();

                // If the service is paused on this very item, the time text stops blinking.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.getState() == PlaybackState.Paused))
                {
                    AudioItem item = playlist.getCurrentItem();
                    if ((item != null) && (item.isSameAs(audioService.getCurrentItem())))
                        stopBlink();
                }
            }
            else
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's list is adopted only if it was set for player type 2 and its
                // activityClassName equals this class name, or this class name contains its
                // folder. The track the service is on is then shown.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.playerType == 2))
                {
                    String className1 = getClass().getName();
                    if ((className1.equals(servicePlaylist.activityClassName)) || (className1.contains(servicePlaylist.folder)))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag and the reference are cleared; serviceBinding keeps its value,
            // and onStop unbinds when either flag is set.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Selects the main cache file, merges the offline file, then shows the cache status of the
     * displayed item. The stored position is restored only when the service is not on this same
     * track, since refreshSeekBar shows the live position in that case.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            // Marked bound even when the reference is null, so onStop still unbinds.
            cacheBound = true;
            if (cacheService != null)
            {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge(DATA_OFFLINE_CACHE_NAME);

                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        updateStatusFor(currentItem.uri);
                        if ((audioService == null) || (!((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))))
                            restoreSeekProgress(currentItem.uri);
                    }
                    // Menu visibility depends on cache state, which is known only from this point.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Shows pause and hides play while playing, and the reverse otherwise; a tap anywhere in the
     * buttons area triggers the matching action. Views are looked up once and cached.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
    }

    /**
     * Each tick shows or hides the current-time text according to blinkVisible and then flips the
     * flag, so the text blinks; BlinkTimer sets the tick rate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                TextView tv = currentTimeText;
                if (tv != null)
                    tv.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;

    /**
     * Starts only when the time text has already been cached by a setCurrentTimeText call. The
     * text is made visible at once, so a blink run begins from a shown state.
     */
    private void startBlink()
    {
        if ((blinkTimer != null) && (currentTimeText != null))
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the ticks only; the time text keeps whatever visibility the last tick left.
     */
    private void stopBlink()
    {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Prefers the cache's own state for the file, and falls back to activeState only when the
     * cache reports NONE or is not bound. A downloaded file that starts playing therefore shows
     * DOWNLOADED, while a file unknown to the cache shows PLAYING.
     */
    private CacheState resolveCacheState(String filePath, CacheState activeState)
    {
        CacheState cacheState = CacheState.NONE;
        if (cacheService != null)
            cacheState = cacheService.getEntryState(filePath);
        return cacheState != CacheState.NONE ? cacheState : activeState;
    }

    /**
     * Uses the live service position when the service is prepared on this exact track; otherwise
     * it shows the position stored in the cache for the shown item. It also attaches the seek
     * listener again and, when bound, updates the play buttons.
     */
    private void refreshSeekBar()
    {
        // Looked up fresh on each call rather than taken from the cached field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null)
            {
                boolean playlistMatch = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean activeMatch = (playlistMatch) && (audioService.trackIndex == trackIndex);
                // The max and the position both come from the service, so the bar matches its
                // timeline.
                if ((audioService.isPrepared()) && (activeMatch))
                {
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getCurrentPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTimeText((totalTime > 0) ? TimeFormatter.formatTime(totalTime) : "0:00");
                    // Starts the once-a-second progress loop only while playing; progressUpdater
                    // reposts itself from then on.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without live state, the stored position from the cache service is shown.
                    // With no cache service or no item, the bar goes to 0 and the time text is
                    // left unchanged.
                    AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                    if ((cacheService != null) && (currentItem != null))
                    {
                        int position = cacheService.getEntryInt(currentItem.uri);
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    else
                        seekBar.setProgress(0);
                }
                // Only drags by the user take effect; programmatic setProgress calls pass fromUser
                // false. The service seeks only when it is on this track, but the stored position
                // is always updated, so a later play starts from it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ((fromUser) && (audioService != null))
                        {
                            boolean playlistMatch = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean activeMatch = (playlistMatch) && (audioService.trackIndex == trackIndex);
                            if (activeMatch)
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (cacheService != null)
                                cacheService.setEntryInt(getCurrentFileName(), progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    { }
                });
                // Pause is shown only while the service plays this very track.
                updatePlayButtons((audioService.isPlaying()) && (activeMatch));
            }
        }
    }

    /**
     * Applies the service's current state to the controls after showTrack, with the same per-state
     * steps as the STATE_CHANGED receiver. Playing refreshes the bar, Paused stops the blink,
     * Stopped resets the bar, and Preparing shows buffering for downloadable items not in the
     * cache.
     */
    private void updateFromService()
    {
        if (audioService != null)
        {
            // Another track is active, so the controls show the idle look, as in the
            // STATE_CHANGED receiver.
            if (!isCurrentPlaying())
            {
                updatePlayButtons(false);
                startBlink();
                return;
            }
            updatePlayButtons(audioService.isPlaying());
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing)
            {
                refreshSeekBar();
                startBlink();
                showCacheState(resolveCacheState(getCurrentFileName(), CacheState.PLAYING));
            }
            else
            {
                if (state == PlaybackState.Paused)
                {
                    stopBlink();
                    showCacheState(CacheState.PAUSED);
                }
                else if (state == PlaybackState.Stopped)
                {
                    resetSeekBar();
                    startBlink();
                    showCacheState(resolveCacheState(getCurrentFileName(), CacheState.STOPPED));
                }
                else if (state == PlaybackState.Preparing)
                {
                    startBlink();
                    if (playlist == null)
                        return;
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && (item.isDownloadable()))
                    {
                        if ((cacheService == null) || (!cacheService.isCached(item.uri)))
                            setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Updates the bar and time text only while the service is on this track, and reposts only
     * while it plays. A pause leaves one final run that does not repost, and a stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((seekBar == null) || (audioService == null))
                return;

            if ((audioService.isPlaying()) || (audioService.isPaused()))
            {
                boolean playlistMatch = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean activeMatch = (playlistMatch) && (audioService.trackIndex == trackIndex);
                if (activeMatch)
                {
                    int position = audioService.getCurrentPosition();
                    if ((position > 0))
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Starts playback in the preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // pausePlayback acts only when this track is the active one.
            pausePlayback();
        }
    }

    /**
     * Sets the bar and time text back to 0:00; used when playback stops or another track becomes
     * active.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Tracks the audio service: state changes drive the buttons, bar and status line, position
     * updates move the bar, and track changes move the screen to the service's new track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");
                // State updates apply only when they come from player type 2, the playlist's
                // current index is the shown track and the broadcast item matches that track. Any
                // other state change means another track is active, so the bar resets, the buttons
                // show play and the time text blinks.
                if ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && (item.isSameAs(playlist.getCurrentItem())))
                {
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                    // null or unknown name.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlayButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing)
                    {
                        refreshSeekBar();
                        startBlink();
                        showCacheState(resolveCacheState(getCurrentFileName(), CacheState.PLAYING));
                    }
                    else
                    {
                        if (state == PlaybackState.Paused)
                        {
                            stopBlink();
                            showCacheState(CacheState.PAUSED);
                        }
                        else if (state == PlaybackState.Stopped)
                        {
                            resetSeekBar();
                            startBlink();
                            showCacheState(resolveCacheState(getCurrentFileName(), CacheState.STOPPED));
                        }
                        else if (state == PlaybackState.Preparing)
                        {
                            startBlink();
                            if (playlist == null)
                                return;
                            item = playlist.getItem(trackIndex);
                            if ((item != null) && (item.isDownloadable()))
                                if ((cacheService == null) || (!cacheService.isCached(item.uri)))
                                    setStatusText(getString(R.string.buffering));
                            return;
                        }
                        return;
                    }
                    // Only the Playing case gets this far, because every other state returns
                    // above; it refreshes the go-to-track item.
                    PlaybackState pbs = PlaybackState.valueOf(stateName);
                    if (pbs == PlaybackState.Playing)
                        updateGotoMenu();
                    return;
                }
                resetSeekBar();
                updatePlayButtons(false);
                startBlink();
                return;
            }
            if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
                // Position updates for the shown file move the bar and are stored in the cache, so
                // the position survives a restart.
                if (isCurrentFile(fileName))
                {
                    int pos = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                    SeekBar sb = getSeekBar();
                    if (sb != null)
                    {
                        sb.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }
                    if (cacheService != null)
                        cacheService.setEntryInt(fileName, pos);
                }
                return;
            }
            if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                return;
            if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new track only when the service holds this playlist;
                // showTrack ignores -1.
                int track = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);
                if ((track != trackIndex) && (isPlaylistActive()))
                    showTrack(track);
                return;
            }
            if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action))
            {
                // The error label is shown only while the service is bound.
                if (audioService != null)
                    showCacheState(CacheState.ERROR);
                return;
            }
        }
    }

    /**
     * Go-to-track is visible when the service holds this playlist and the playlist's current index
     * is not the shown track; trackIndex -1 hides it. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGotoMenu()
    {
        if (gotoTrackItem != null)
        {
            boolean previous = gotoTrackItem.isVisible();
            boolean visible = (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack());
            if (previous != visible)
            {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares the playlist's current index with the shown track, without asking the service.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds to isPlaylistActive the check that the service's trackIndex equals the shown one.
     */
    private boolean isCurrentPlaying()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
    }

    /**
     * Records PAUSED in the cache first, then sends PAUSE as a service action; does nothing unless
     * this track is the active one.
     */
    private void pausePlayback()
    {
        if (isCurrentPlaying())
        {
            if (cacheService != null)
                cacheService.setEntryState(getCurrentFileName(), CacheState.PAUSED);
            startService(new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private void setStatusText(String text)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void showCacheState(CacheState state)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            if ((state == CacheState.STOPPED) || (state == CacheState.READY))
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
        }
    }

    /**
     * Null and empty names never match, including when getCurrentFileName has no item to return.
     */
    private boolean isCurrentFile(String filename)
    {
        return (filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileName()));
    }

    /**
     * The item uri is the key for every cache lookup and broadcast match. Without a playlist or a
     * valid item, the result is empty.
     */
    private String getCurrentFileName()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheState getCacheStatus(String fileName)
    {
        if (cacheService != null)
            return cacheService.getEntryState(fileName);
        return CacheState.NONE;
    }

    private boolean isDownloading(String fileName)
    {
        if (cacheService == null)
            return false;
        return cacheService.getEntryState(fileName) == CacheState.DOWNLOADING;
    }

    /**
     * True for any state other than queued, downloading, downloaded or playing, including NONE for
     * a file unknown to the cache. False without a cache service.
     */
    private boolean canDownload(String fileName)
    {
        if (cacheService == null)
            return false;
        CacheState cs = cacheService.getEntryState(fileName);
        return (cs != CacheState.QUEUED) && (cs != CacheState.DOWNLOADING) && (cs != CacheState.DOWNLOADED) && (cs != CacheState.PLAYING);
    }

    private boolean isQueuedOrDownloading(String fileName)
    {
        if (cacheService == null)
            return false;
        CacheState cs = cacheService.getEntryState(fileName);
        return (cs == CacheState.QUEUED) || (cs == CacheState.DOWNLOADING);
    }

    /**
     * Does nothing when there is no playlist or the index has no item, so trackIndex stays
     * unchanged. Otherwise it stores the index, fills the text views, refreshes the status,
     * download bar, seek bar and menus, and applies the service state last.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String date = "";
                Date dt;
                // A date that parses becomes an abbreviated relative span from now, in minute
                // resolution. A date that does not parse is shown raw, and an empty date hides the
                // field.
                if ((item.date != null) && (item.date.length() > 0))
                    if ((dt = DateParser.parse(item.date)) != null)
                    {
                        Date now = new Date();
                        date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                        date = item.date;
                TextView tv = (TextView)findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(title);
                tv = (TextView)findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null))
                {
                    // The index is zero-based, so index 0 in a list of 12 shows as 1 of 12.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (tv != null)
                    {
                        tv.setText(trackText);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else if (tv != null)
                    tv.setVisibility(View.GONE);
                tv = (TextView)findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0))
                {
                    if (tv != null)
                    {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else if (tv != null)
                    tv.setVisibility(View.GONE);
                tv = (TextView)findViewById(R.id.description_text);
                if (tv != null)
                    tv.setText((description == null) ? getString(R.string.no_description) : description);

                TextView tv1 = (TextView)findViewById(R.id.artist_heading);
                View v1 = findViewById(R.id.artist_line);
                tv = (TextView)findViewById(R.id.artist_text);
                // A missing artist hides the heading, the divider line and the text together.
                String artist = (item.artist != null) ? item.artist : "";
                if (artist.length() > 0)
                {
                    if (tv1 != null)
                        tv1.setVisibility(View.VISIBLE);
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(artist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tv1 != null)
                        tv1.setVisibility(View.GONE);
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                updateStatusFor(item.uri);
                // The download bar stays visible only while this file is downloading.
                if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // item.duration is in seconds (formatSeconds) and the bar in milliseconds, so 95
                // gives a max of 95000. A duration of 0 or less leaves the total time text and the
                // max unchanged.
                if (item.duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    SeekBar sb = getSeekBar();
                    if (sb != null)
                        sb.setMax(item.duration * 1000);
                }

                // The stored position is shown first. updateFromService then changes it when the
                // service is on this track: the live position while playing, 0 when stopped.
                restoreSeekProgress(item.uri);

                updateGotoMenu();
                updateMenuItems();

                updateFromService();

                new StringBuilder().
                        append("Podcast (").
                        append(AppInfo.getAppName(this, analyticsId)).
                        append(")").
                        toString();

                getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * Shows the cache state of the file; does nothing without a bound cache service.
     */
    private void updateStatusFor(String filePath)
    {
        if (cacheService != null)
            showCacheState(cacheService.getEntryState(filePath));
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Needs a bound cache service; without one the bar is left unchanged.
     */
    private void restoreSeekProgress(String filePath)
    {
        if (cacheService != null)
        {
            int position = cacheService.getEntryInt(filePath);
            // A stored position of 0 or less puts the bar back at the start.
            if ((position > 0) && (getSeekBar() != null))
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
            else if (getSeekBar() != null)
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles downloader broadcasts for the shown file only. Progress, cancel and error each
     * update the status line, hide or fill the download bar, and refresh the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
                {
                    long progress = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows bytes of total and the bar is filled,
                    // both values converted the same way by toProgressValue. The bar hides once
                    // the progress value reaches the max. With no total, only the byte count is
                    // shown.
                    if (total > 0)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int vProgress = TimeFormatter.toProgressValue(progress);
                        int vMax = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(vMax);
                            downloadProgress.setProgress(vProgress);
                            downloadProgress.setVisibility((vProgress < vMax) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                        setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
                {
                    showCacheState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
                {
                    String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                    // A non-empty message is shown in the error_message format; otherwise the
                    // generic ERROR label is shown.
                    if ((message != null) && (message.length() > 0))
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        showCacheState(CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Brings the three cache items to their current visibility and invalidates the menu only if
     * one changed, so frequent progress broadcasts do not rebuild it each time. Cancel here shows
     * only while downloading, not while queued. Without a cache service or a playlist, all three
     * are hidden.
     */
    private void updateMenuItems()
    {
        boolean menuChanged = false;
        if ((cacheService != null) && (playlist != null))
        {
            String filePath = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && (item.isDownloadable()) && (!cacheService.isCached(filePath));
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean value = (downloadable) && (canDownload(filePath));
                if (visible != value)
                {
                    downloadItem.setVisible(value);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean value = (downloadable) && (isDownloading(filePath));
                if (visible != value)
                {
                    cancelDownloadItem.setVisible(value);
                    menuChanged = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean value = (item != null) && (item.isDownloadable()) && (cacheService.isCached(getCurrentFileName()));
                if (visible != value)
                {
                    deleteItem.setVisible(value);
                    menuChanged = true;
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                if (visible)
                {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                if (visible)
                {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                if (visible)
                {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * The service is started, so it outlives any unbind, and bound if not yet bound. When already
     * bound, the bar is refreshed at once; otherwise the connection callback refreshes it.
     */
    private void startPlayback(Intent intent)
    {
        startService(intent);
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            return;
        }
        refreshSeekBar();
    }

    /**
     * Assets and expandable types always play directly. For other downloadable, non-live items, a
     * cached file plays locally, STREAM mode streams, and any other mode downloads first when
     * canDownload allows. Each play sends TRACK_INDEX, player type 2 and the current bar position
     * as SEEK_TO, and stores that position in the cache.
     */
    private void playMode(PlayerType mode)
    {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
        {
            if (audioService != null)
            {
                // The service receives this playlist, player type and keep-alive before the PLAY
                // intent is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.enableKeepAlive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if ((!item.isAsset()) && (!item.type.isExpandable()))
                {
                    if ((!item.type.isLiveStream()) && (item.isDownloadable()))
                    {
                        if (cacheService != null)
                        {
                            if (cacheService.isCached(item.uri))
                            {
                                Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
                                cacheService.setEntryInt(item.uri, seekTo);
                                // The status reads STREAMING if the service's current item is this
                                // file and it is streaming, and PLAYING otherwise.
                                showCacheState(((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming())) ? CacheState.STREAMING : CacheState.PLAYING);
                                startPlayback(playIntent);
                                return;
                            }
                            if (mode == PlayerType.STREAM)
                            {
                                Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
                                cacheService.setEntryInt(item.uri, seekTo);
                                // The status reads PLAYING if the service already plays this file
                                // locally, and STREAMING otherwise.
                                showCacheState(((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isLocal())) ? CacheState.PLAYING : CacheState.STREAMING);
                                startPlayback(playIntent);
                                return;
                            }
                            if (canDownload(item.uri))
                            {
                                String filePath = item.uri;
                                if ((filePath != null) && (filePath.length() > 0))
                                {
                                    // The download needs external storage. The current position is
                                    // stored first, and downloadFile is called with true, whereas
                                    // the menu download passes false. A false return shows a
                                    // toast.
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        cacheService.setEntryInt(item.uri, getSeekPosition());
                                        if (!cacheService.downloadFile(filePath, true))
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
                    if (cacheService != null)
                        cacheService.setEntryInt(item.uri, seekTo);
                    showCacheState(CacheState.PLAYING);
                    startPlayback(playIntent);
                }
            }
        }
    }

    /**
     * Tracks the cache service for the shown file: loads and downloads refresh the menu, and
     * completion, deletion, cancellation, errors and status changes update the status line.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
                // Only loads of the two files this screen selects refresh the menu.
                if (filename != null)
                    if ((filename.equals("audio_cache.dat")) || (filename.equals(DATA_OFFLINE_CACHE_NAME)))
                        updateMenuItems();
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
                    updateMenuItems();
            }
            else if (("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheState(CacheState.DOWNLOADED);
                    // Both completion and already-cached mark the entry DOWNLOADED. When this
                    // track is playing or paused, the live position is stored with that state.
                    if ((fromUri != null) && (cacheService != null) && (playlist != null))
                    {
                        // -1 means the service is not playing or paused on this track, in which
                        // case only the DOWNLOADED state is stored and the saved position is kept.
                        int seekPosition = -1;
                        if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
                            seekPosition = audioService.getCurrentPosition();
                        if (seekPosition != -1)
                            cacheService.setEntryIntState(fromUri, seekPosition, CacheState.DOWNLOADED);
                        else
                            cacheService.setEntryState(fromUri, CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
                {
                    setStatusText(context.getString(R.string.status_deleted));
                    // The deleted notice stays for 4500 ms. The status then returns to the playing
                    // or paused label, or to the cache state, and the menu refreshes.
                    if (uiHandler != null)
                        uiHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        showCacheState(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheState(CacheState.PAUSED);
                                    else if (cacheService != null)
                                        showCacheState(cacheService.getEntryState(getCurrentFileName()));
                                }
                                else if (cacheService != null)
                                    showCacheState(cacheService.getEntryState(getCurrentFileName()));
                                updateMenuItems();
                            }
                        }, 4500);
                    Toast.makeText(Podcast30471_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
                {
                    showCacheState(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
                {
                    String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0))
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        showCacheState(CacheState.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName())))
                {
                    String statusName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
                    if (statusName != null)
                    {
                        // The STATUS extra must name a CacheState constant; Enum.valueOf throws on
                        // an unknown name.
                        CacheState status = CacheState.valueOf(statusName);
                        showCacheState(status);
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }
}
