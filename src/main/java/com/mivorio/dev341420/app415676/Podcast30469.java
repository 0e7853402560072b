/*
 * Runs a podcast episode list screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter2, and forwards play, pause, stop, download and delete requests to
 * AudioService and AudioCacheService, mostly by starting them with action intents. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves state, unbinds the
 * services and unregisters the receivers, so those references are meant to be live only between
 * the two calls. When a service connects, or the playlist manager broadcasts a loaded or expanded
 * list, the activity reconciles its playlist with the service's, reruns CacheSyncTask to refresh
 * cache states, and may autoplay one track. Track info is fetched by background loaders that post
 * results to the main thread, which closes the progress dialog 3 and opens the info dialog 2.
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

/**
 * Acts as the click, context-menu, ad-load and toolbar-swatch listener of the playlist adapters,
 * which is why setupAdapter passes this activity three times when it creates PlaylistAdapter2.
 */
public class Podcast30469 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener,
               PlaylistAdapter2.AdLoadListener,
               PlaylistAdapter2.ToolbarSwatchListener
{
    /**
     * Gates the download entries of the row context menu; as a compile-time true constant, the
     * check in onCreateItemContextMenu always passes.
     */
    private static final boolean downloadEnabled = true;
    /**
     * Resource id of the app name, resolved in onCreate while it is still -1; share text falls
     * back to that name when an item produces no text.
     */
    int appNameId = -1;
    /**
     * Shared by all instances and consulted only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityFlags = new MivorioActivity.ActivityHelper();
    /**
     * Set by onToolbarSwatchReady, which ignores a body colour of -1.
     */
    private int toolbarColor;

    /**
     * Type of a ringtone request in progress (1 ringtone, 2 notification, 3 alarm), carried across
     * the permission dialogs and the system settings screen. It is -1 when nothing is pending, and
     * onActivityResult resumes a request only while both pending values differ from -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the item a pending ringtone request applies to; it is reset to -1 together
     * with pendingRequestCode whenever the request finishes or is declined.
     */
    private int pendingGroupId = -1;
    /**
     * Delivers this process's local broadcasts from the audio, cache, ringtone and playlist
     * services to the receivers registered in onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Set when onStart starts and binds the cache service; with cacheServiceBound it decides
     * whether onStop must unbind, and it keeps onStart from binding a second time before the
     * connection arrives.
     */
    private boolean cacheServiceStarted;
    /**
     * At most one reconcile task is kept: every place that starts one cancels the previous task
     * first, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Reused by showShortToast so that a new message replaces the text of the visible toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    // Context menu options
    private boolean setAsRingtoneEnabled = false;
    /**
     * The ringtone, notification and alarm flags all start false, so context menu groups 1 to 3 do
     * nothing in onContextItemSelected unless one of them is turned on.
     */
    private boolean setAsNotificationEnabled = false;
    private boolean setAsAlarmEnabled = false;
    /**
     * Adds the Share entry (group 4) to every row context menu and enables its handler.
     */
    private boolean shareItemEnabled = true;
    /**
     * Keeps the share action in the options menu as an always-shown icon; when false the entry is
     * removed.
     */
    private boolean shareActionEnabled = true;

    // Track Info Dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, read from the view in onSaveInstanceState and
     * applied after layout in onPrepareDialog; it is reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's text, filled by fillTrackInfo or the
     * TrackInfoListener and kept across restarts; a null or empty value hides that section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog 3 is up; a non-null value is
     * saved in the state bundle, and onCreate then treats the fetch as still running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader, cancelled when dialog 3 is cancelled or the activity is destroyed,
     * and cleared when a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Location that isNotLastBadUrl compares against; a live stream whose location equals it skips
     * the stream loader. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open; its OK button and cancel listener reset it, and onCreate
     * restores it from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist comes from the playlist manager service rather than being built
     * directly from resource arrays; it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for a one-time start of track 0 after a fresh launch that did not come from a
     * notification; it is cleared once acted on in setupAdapter or the service connection.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Activity Restart
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Each key is written in onSaveInstanceState and read back in onCreate, so a key and its type
     * must match in both places.
     */
    private static final String STATE_TRACK_INFO_GETTING_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key for lastBadHtml, so a location known to fail is still skipped after a restart.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Key for progressVisible, letting a refresh progress request made before the menu existed
     * survive a restart.
     */
    private static final String STATE_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop unbinds even when the connection never completed.
     */
    private boolean audioServiceStartRequested;
    /**
     * Taken from the binder when the connection arrives and cleared in onDestroy; handlers check
     * it for null because it is absent until the connection completes.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Cleared in onStop after unbinding, so cache actions outside onStart to onStop fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Track index from the launch intent's AutoPlayTrack extra on a fresh start; -1 means none,
     * and it goes back to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * The audio service connection reconciles playlists and triggers any pending autoplay once the
     * service is reachable.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The binder exposes the service through serviceRef; the null check below covers a
            // reference that yields no service.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;

            // Nothing is reconciled until onCreate or a playlist broadcast has set playlist.
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // An empty service playlist gets ours; otherwise the service's
                // copy replaces ours when both describe the same playlist.
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        // Adopting the service's object means both sides share one Playlist, so
                        // the current index the service moves is the one this list shows.
                        playlist = svcPlaylist;
                        // The same playerType value 2 is sent as the PLAYER_TYPE extra in every
                        // play and start intent of this activity.
                        audioService.playerType = 2;
                        audioService.setPlayFromCache(true);
                        // The adapter is pointed at the adopted object so the rows reflect the
                        // service's copy.
                        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }
                else
                {
                    // An absent or empty service playlist is replaced with this activity's list,
                    // so the service can play from it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayFromCache(true);
                }

                // The reconcile task is restarted here so it can see the service's current item
                // and mark its cache state.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // An explicit track from the launch intent takes priority over the generic
                // start-from-track-0 autoplay. Both markers are cleared so a later rebind does not
                // play again. As in refreshList, a track starts only if the service is stopped or
                // is paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    // Clearing both markers here is what stops setupAdapter from starting playback
                    // a second time on a later playlist broadcast.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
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
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * The cache service connection hands the cache to the adapter and reruns the reconcile task
     * once cache records can be read.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                                    IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // selectFile picks the shared cache file and loadAndMerge merges this screen's own
            // record file into it; onStart repeats both calls when the service is already bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast30469_cache.dat");
            // Play-from-cache is switched on only when the service is already on this playlist.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setPlayFromCache(true);
                }
            }

            // The adapter gets the cache so each row can show its download or play state.
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            // A new task replaces any running one, now that cache records are available to
            // compare.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The adapter is detached from the cache so rows stop reading a service that is gone.
            cacheItemSnapshot = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheRequest)null);
        }
    };

    /**
     * The list view; several handlers dereference it directly, so it must be set in onCreate
     * before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry, non-null only while needRefreshAction keeps it in the menu;
     * showRefreshAction expands its action view as a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is saved across restarts.
     */
    private boolean progressVisible;
    /**
     * Whether the refresh entry stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The current list; replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, and possibly
     * the same object the service holds after the connection.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheItemSnapshot;
    private SeekBar seekBar;
    /**
     * Found lazily by id when first needed.
     */
    private TextView timeCurrentView;
    /**
     * Looked up lazily by showStatusText and forgotten in onStop and playTrack, so the next status
     * text finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Last status or error text, saved across restarts and shown again by onCreate.
     */
    private String statusText;

    /**
     * Created on the thread that constructs the activity, the main thread, so posts from loader
     * callbacks run their dialog work there.
     */
    private final Handler mainHandler = new Handler();
    private boolean blinkVisible = false;

    /**
     * Display rotation captured once at the end of onCreate.
     */
    private int displayRotation = -1;

    // toggles the current time display on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each call makes the time text alternate between visible and
                // invisible on successive ticks.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position to the seek bar and time label, and reposts itself every 1000 ms
     * while the player is playing, so it stops on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int progress = audioService.getCurrentPosition();
            // -1 from getCurrentPosition counts as no position: the label shows 0:00 while the
            // seek bar still receives -1.
            if (progress != -1)
            {
                seekBar.setProgress(progress);
                // The label is looked up by id on first use and then reused.
                if (timeCurrentView == null)
                    timeCurrentView =
                        (TextView)findViewById(com.mivorio.dev341420.app415676.R.id.time_current);
                if (timeCurrentView != null)
                    timeCurrentView.setText(TimeFormatter.formatTime(progress));
            }
            else
            {
                seekBar.setProgress(progress);
                if (timeCurrentView == null)
                    timeCurrentView =
                        (TextView)findViewById(com.mivorio.dev341420.app415676.R.id.time_current);
                if (timeCurrentView != null)
                    timeCurrentView.setText("0:00");
            }

            // repeat while playing
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Lowercases the concatenation, giving "podcast_event".
     */
    private static String analyticsEventName() {
        return ("Podcast" + "_event").toLowerCase();
    }

    /**
     * Wraps the play intent in a service PendingIntent so the cache service can start playback
     * after a download, as context menu group 11 does. PendingIntents that differ only in extras
     * are matched to one another, so callers pass a fresh requestCode to keep each request
     * distinct.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String audioItemTitle, int requestCode)
    {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, audioItemTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * The play intent names the track index, player type, playlist id when there is a playlist,
     * the playlist manager's action prefix and an optional title, and carries a PendingIntent that
     * asks the playlist manager to load Podcast30469_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String audioItemTitle)
    {
        Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra(
                "com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30469_PlaylistManager.getActionPrefix());
        // The title extra is added only when non-empty, so a receiver reading it gets either text
        // or nothing.
        if (audioItemTitle != null && !audioItemTitle.isEmpty())
            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", audioItemTitle);

        Intent loadIntent = Podcast30469_PlaylistManager.createLoadIntent(context, "Podcast30469_playlist.json");
        // A new request code from IdGenerator keeps this load PendingIntent from being matched
        // with one created earlier.
        int nextCode = IdGenerator.next();
        PendingIntent loadPending =
            PendingIntent.getService(context, nextCode, loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",  loadPending);

        return playIntent;
    }

    /**
     * Builds "title (artist, album, date) location" wrapped in the listening_to string. Empty
     * parts are dropped with their commas. Example: title "Ep 5", artist "A", album "B", no date
     * gives "Ep 5 (A, B) " plus the location. With no title only the location is used, and with
     * neither an empty string is returned.
     */
    private String buildShareText(AudioItem audioItem)
    {
        String shareText = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parenthesised part appears only when at least one of artist, album or date
                // is non-empty, and commas go only between parts that are present.
                if (hasArtist || hasAlbum || hasDate)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        // The date string is parsed by DateParser and shown in abbreviated form
                        // with the date only.
                        if (hasDate)
                            title += ", "
                                + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasDate)
                            title += ", "
                                + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    else if (hasDate)
                    {
                        title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                // The title is non-empty on this path, so a space always separates it from the
                // location.
                if (title.length() > 0)
                    title += " ";

                title += audioItem.uri;
                shareText = title;
            }
            else
            {
                // Without a title the location alone is used; a null or empty location leaves the
                // text empty.
                String location = audioItem.uri;
                if (location != null && location.length() > 0)
                    shareText = audioItem.uri;
            }
        }

        // Empty stays empty, so callers can substitute the app name; any other text is wrapped by
        // the listening_to string.
        shareText = shareText.length() > 0 ? getString(com.mivorio.dev341420.app415676.R.string.listening_to, shareText) : "";

        return shareText;
    }

    /**
     * Below API 23 (M) no runtime grant is needed to write system settings, so true is returned;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * First step of a ringtone request when settings cannot be written: it stores the type and
     * index, then asks the user to open the system write-settings screen. onActivityResult with
     * code 50 resumes the request; declining or cancelling the dialog drops it.
     */
    private void requestWriteSettingsPermission(int type, int groupId)
    {
        pendingRequestCode = type;
        pendingGroupId = groupId;
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // preselects this app in the system settings screen
                            Uri appspecific =
                                Uri.parse("package:com.mivorio.dev341420.app415676");
                            intent.setData(appspecific);
                            // Code 50 is the value onActivityResult checks to resume the pending
                            // request.
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingGroupId = -1;
                            break;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingGroupId = -1;
                }
            };

        showConfirmDialog(
            getString(com.mivorio.dev341420.app415676.R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * Second step of a ringtone request. With storage write granted it calls setRingtone at once;
     * otherwise it asks for the permission, with the type (1, 2 or 3) as request code so
     * onRequestPermissionsResult can map the answer back. Example: type 2 with the grant present
     * calls setRingtone(groupId, TYPE_NOTIFICATION) and clears both pending values.
     */
    private void requestStoragePermissionForRingtone(int type, int groupId)
    {
        pendingRequestCode = type;
        pendingGroupId = groupId;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The request code is pendingRequestCode, which equals the
                                    // type stored above.
                                    ActivityCompat.requestPermissions(
                                        Podcast30469.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingGroupId = -1;
                                    break;
                                }
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingGroupId = -1;
                        }
                    };
                // Shows the rationale first; only the OK button goes on to the system permission
                // request.
                showConfirmDialog(
                    getString(com.mivorio.dev341420.app415676.R.string.file_save_permission_request),
                    listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // Maps the request type to the RingtoneManager constant: 1 ringtone, 2 notification, 3
            // alarm; any other value sets nothing.
            switch (type)
            {
                case 1:
                    setRingtone(groupId, RingtoneManager.TYPE_RINGTONE); break;
                case 2:
                    setRingtone(groupId, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:
                    setRingtone(groupId, RingtoneManager.TYPE_ALARM); break;
            }
            // The request is complete here, so the pending values return to -1.
            pendingRequestCode = -1;
            pendingGroupId = -1;
        }
    }

    /**
     * Gives true when no TelephonyManager is returned and otherwise whether the phone type is
     * anything but none; setRingtone uses it to refuse the ringtone type on devices without a
     * phone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Only the MEDIA_MOUNTED state counts as mounted; read-only and other states give false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean isMounted = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            isMounted = true;

        return isMounted;
    }

    /**
     * Checks in order external storage, playlist, valid index, live stream, then telephony for the
     * ringtone type only, showing a toast and stopping at the first failure. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type; its result comes
     * back as a local broadcast.
     */
    private void setRingtone(int groupId, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // The caller passes the menu item id, which holds the row's playlist position.
                int index = groupId;
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    // A live stream has no file to copy, so it is refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(com.mivorio.dev341420.app415676.R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                            this, com.mivorio.dev341420.app415676.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                        "com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra(
                        "com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    setRingtoneIntent.putExtra(
                        "com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(setRingtoneIntent);
                }
                else
                {
                    Toast.makeText(this, com.mivorio.dev341420.app415676.R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, com.mivorio.dev341420.app415676.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(com.mivorio.dev341420.app415676.R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int type)
    {
        String stringRes = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = getString(com.mivorio.dev341420.app415676.R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = getString(com.mivorio.dev341420.app415676.R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = getString(com.mivorio.dev341420.app415676.R.string.alarm_sound); break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return stringRes;
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing maxAgeMillis as the
     * maximum age extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.action.LOAD", null,
            this, Podcast30469_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30469_playlist.json");
        intent.putExtra(
            "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task markers at once, then posts to the main thread to close the progress dialog,
     * fill the fields from the item and metadata, and open the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackResult metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. With metadata, a non-empty song title is placed after
     * the item title and a blank line, and the shoutcast section lists status, listeners, peak,
     * maximum and bitrate one per line. Example: item "Radio" and song "News" give "Radio", two
     * line separators, then "News". Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackResult metadata)
    {
        String shoutcastText;
        // This is a reference comparison, not equals(): only the exact object returned by
        // TrackResult.empty() counts as no metadata here.
        if (metadata != null && metadata != TrackResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? com.mivorio.dev341420.app415676.R.string.metadata_status_online
                    : com.mivorio.dev341420.app415676.R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(com.mivorio.dev341420.app415676.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                .append(getString(com.mivorio.dev341420.app415676.R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                .append(getString(com.mivorio.dev341420.app415676.R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                .append(getString(com.mivorio.dev341420.app415676.R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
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
     * True only for a non-empty name whose path from the cache service exists on disk; a null
     * cache or name gives false without touching the file system.
     */
    private boolean cachedFileExists(AudioCacheService cache, String fileName)
    {
        return cache != null && fileName != null && fileName.length() > 0
            && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * A null url gives false, so callers treat it like a known bad location.
     */
    private boolean isNotLastBadUrl(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded list to the service while keeping its position on the track being
     * played. If the service holds a list that neither matches the activity's current playlist nor
     * describes the same list as newPlaylist, the method returns and the service keeps its own
     * list. A service without a list simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            Playlist.ensureInitialized();
            if (!serviceList.matches((Object)playlist))
            {
                if (!serviceList.isSamePlaylist(newPlaylist))
                    return;

                // The service's own index is trusted only while it points, in the new list, at the
                // item being played. Otherwise the item is looked up in the new list, first by
                // identity and then by location, and -1 means not found.
                int currentTrack = serviceList.getCurrentIndex();
                // Example: the service index is 4, but an episode was inserted at the top so the
                // new list holds a different item at 4; indexOf then finds the played item at 5,
                // and 5 becomes the new current index.
                if (currentTrack == -1 || !newPlaylist.isValidIndex(currentTrack)
                    || !AudioItem.areSame(
                        newPlaylist.getItem(currentTrack),
                        audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        currentTrack =
                            newPlaylist.indexOf(current);
                        if (currentTrack == -1)
                            currentTrack =
                                newPlaylist.indexOfUri(current.uri);
                    }
                    else
                    {
                        currentTrack = -1;
                    }
                }

                // A result of -1 or out of range leaves the new list's own current index as it
                // was.
                if (newPlaylist.isValidIndex(currentTrack))
                    newPlaylist.setCurrentIndex(currentTrack);
            }
            // The player state is copied whenever the service has a playlist, so context menus
            // built from playlist.playbackState reflect the service.
            newPlaylist.playbackState = audioService.getState();
        }
        // Both the matching and the same-list paths end here, so the service plays from the new
        // object afterwards.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Opens the episode screen for the tapped row, publishing the playlist through the manager's
     * static setter for that screen to read. CLEAR_TOP brings an existing episode screen in the
     * task to the front instead of stacking another, and AdManager.launch starts it through
     * ActivityLauncher. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        final Context context = this;
        Intent intent = new Intent(context, Podcast30469_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30469_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launch(this, new ActivityLauncher(context, intent));
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action in
     * onContextItemSelected and the item id carries the row position. Without a bound cache
     * service only Share is offered. Remote, non-live, uncached items get entries chosen from the
     * cache state; all other items get play, pause, stop, rewind and delete entries chosen from
     * playlist.playbackState.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(com.mivorio.dev341420.app415676.R.string.audio_context_menu_title);

        if (audioCacheService != null)
        {
            boolean isCurrent = true;
            // This branch covers only remote items that are not live streams and have no cached
            // file.
            if (item != null && item.isRemote() && !item.type.isLiveStream() && !audioCacheService.isCached(item.uri))
            {
                if (downloadEnabled)
                {
                    String location = item.uri;
                    CacheItem.CacheState state;
                    // Download is offered only when the entry is not queued, downloading,
                    // downloaded or playing. Example: a STOPPED entry offers download-and-play and
                    // download, while a STREAMING entry offers download only.
                    boolean canDownload = audioCacheService != null
                        && (state = audioCacheService.getEntryState(location)) != CacheItem.CacheState.QUEUED
                        && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING;
                    if (canDownload)
                    {
                        if (audioCacheService.getEntryState(item.uri) != CacheItem.CacheState.STREAMING)
                            menu.add(11, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_download);
                    }
                }

                String location = item.uri;
                // Cancel appears only while a download is running.
                if (audioCacheService != null && audioCacheService.getEntryState(location) == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_cancel_download);

                String streamLocation = item.uri;
                CacheItem.CacheState state;
                // Streaming is offered only when the entry is not streaming, downloading,
                // downloaded or playing.
                boolean canStream = audioCacheService != null
                    && (state = audioCacheService.getEntryState(streamLocation)) != CacheItem.CacheState.STREAMING
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING;
                if (canStream)
                    menu.add(14, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_stream);

                // The row counts as current only when the service is on this playlist and this row
                // is the playlist's current index.
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                    isCurrent = false;
                if (isCurrent && audioService.isPlaying())
                    menu.add(16, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_pause);
                // Stop appears while playing or paused, and rewind only when the player has moved
                // past position 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(18, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getEntryInt(item.uri) > 0)
                {
                    // A saved resume position greater than 0 offers rewind even when the row is
                    // not playing.
                    menu.add(18, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                    isCurrent = false;
                // This branch judges play state from playlist.playbackState, which
                // syncServicePlaylist copies from the service, rather than asking the service
                // directly.
                AudioService.PlaybackState playerState = playlist.playbackState;
                // Play is offered unless this row is the current one and already playing.
                if (!isCurrent || playerState != AudioService.PlaybackState.Playing)
                    menu.add(15, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_play);
                if (isCurrent)
                {
                    // Pause is also offered while the player is still preparing.
                    if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                        menu.add(16, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_pause);
                    if (playerState != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(18, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getEntryInt(item.uri) > 0)
                {
                    menu.add(18, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the item has a cached file.
                if (item != null && audioCacheService.isCached(item.uri))
                    menu.add(19, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_delete);
            }
        }

        if (shareItemEnabled)
            menu.add(4, position, 0, com.mivorio.dev341420.app415676.R.string.audio_context_menu_share);
    }

    /**
     * Handles the transport buttons. Prev and next go to the service when it is on this playlist;
     * otherwise they only move the local current index and redraw the rows, so nothing starts
     * playing.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        if (id == com.mivorio.dev341420.app415676.R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the whole playlist to the service and starts the current index, or
                // index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent startIntent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX",
                    trackIndex);
                startIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE",
                    2);
                startService(startIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == com.mivorio.dev341420.app415676.R.id.pause)
        {
            // Pause and stop go to the service as action intents and do nothing when it is not
            // connected.
            if (audioService != null)
                startService(new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == com.mivorio.dev341420.app415676.R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == com.mivorio.dev341420.app415676.R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(
                    audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    // The local move needs a playlist; without one a message is shown and the rows
                    // are not redrawn.
                    playlist.previous();
                }
                else
                {
                    Toast.makeText(this, com.mivorio.dev341420.app415676.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if (id == com.mivorio.dev341420.app415676.R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                else
                {
                    Toast.makeText(this, com.mivorio.dev341420.app415676.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if (id == com.mivorio.dev341420.app415676.R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleType();
            String msg = "";
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(com.mivorio.dev341420.app415676.R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(com.mivorio.dev341420.app415676.R.string.audio_shuffle_is_off);
            }
        }
        else if (id == com.mivorio.dev341420.app415676.R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist counts as OFF,
            // so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
            case OFF:
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(com.mivorio.dev341420.app415676.R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(com.mivorio.dev341420.app415676.R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(
                    Playlist.RepeatMode.OFF,
                    getString(com.mivorio.dev341420.app415676.R.string.repeat_is_off));
                break;
            default:
                break;
            }

        }
    }

    /**
     * Applies the mode to the service and the local playlist and stores its enum name under
     * REPEAT_MODE in a named preferences file; commit writes synchronously before returning. A
     * null or empty message shows no toast, which is how the options menu entries call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev341420.app415676.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showShortToast(message); 
    }

    /**
     * The toast is created once with empty text and then only its text is replaced, so repeated
     * calls update the same toast.
     */
    private void showShortToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title reported to the analytics hooks of the base activity, read from the activity title
        // string.
        return getString(com.mivorio.dev341420.app415676.R.string.Podcast30469_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * Resumes a ringtone request after the write-settings screen (code 50). The result code is
     * ignored and canWriteSettings is asked directly: with the grant present and a request pending
     * it moves on to the storage permission step, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingGroupId != -1)
                    requestStoragePermissionForRingtone(pendingRequestCode, pendingGroupId);
            }
            else
            {
                pendingRequestCode = -1;
                pendingGroupId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches by the group id set in onCreateItemContextMenu, with the item id as the playlist
     * index. Handled groups return true even when their conditions stop them from acting, and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no playlist position and goes straight to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts the
        // info fetch for that item.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                if (setAsRingtoneEnabled)
                {
                    // The write-settings grant is checked first, then the storage permission; both
                    // steps carry the type and index along.
                    if (canWriteSettings())
                        requestStoragePermissionForRingtone(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (setAsNotificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionForRingtone(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (setAsAlarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionForRingtone(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareItemEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = buildShareText(audioItem);
                            // An item that yields no text is shared as listening_to with the app
                            // name.
                            String shareText = text.length() == 0
                                ? getString(com.mivorio.dev341420.app415676.R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId))
                                : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, com.mivorio.dev341420.app415676.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.mivorio.dev341420.app415676.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this play PendingIntent distinct from earlier
                        // ones.
                        int requestCode = IdGenerator.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null)
                        {
                            // With the cache service bound the download starts directly; otherwise
                            // an intent starts the service with the location, autoplay true and
                            // the play PendingIntent as extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT",
                                    playIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                com.mivorio.dev341420.app415676.R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A plain download mirrors group 11 with autoplay false and no play
                        // intent.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY",
                                false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; without it nothing is sent.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                // Streaming and playing both go through playTrack, which also passes any saved
                // resume position.
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track on this
                // playlist.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setPlayFromCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setPlayFromCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setPlayFromCache(true);
                        // Rewinding the current track seeks to 0 and also clears its stored resume
                        // position.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setEntryInt(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // For a row that is not playing only the stored resume position is
                        // cleared, so its next play starts at the beginning.
                        audioCacheService.setEntryInt(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        // The rows are redrawn only when a position was actually reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Without the bound service the delete request is sent as an intent
                        // instead.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and progress state, reads autoplay requests from the
     * launch intent, then either asks the playlist manager to load an expandable playlist or
     * builds a fixed one from resource arrays and shows it. When the manager is already loading or
     * expanding, only the expandable and refresh flags are set.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30469_activity_title);
        recyclerView = ((RecyclerView)findViewById(com.mivorio.dev341420.app415676.R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an app name that has not been set yet.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // The saved showing flag restores both showingTrackInfo and the local gettingTrackInfo
            // marker.
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            // a saved item means the track info was still being fetched
            pendingTrackItem =
                (AudioItem)savedInstanceState.getParcelable(STATE_TRACK_INFO_GETTING_ITEM);
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // A saved status or error message is shown again in the title view.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                showStatusText(statusText);
            progressVisible = savedInstanceState.getBoolean(STATE_PROGRESS_VISIBLE);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean startedFromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            // AutoPlayTrack is honoured only on a fresh launch; a restored activity ignores it.
            autoPlayTrack = savedInstanceState == null
                    ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Don't autoplay when activity restored by the OS
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        if (!Podcast30469_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Podcast30469_track_types, R.array.Podcast30469_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh load accepts a saved file up to 86400000 ms (24 hours) old; when track
                // info was showing or being fetched, 0 is passed instead.
                long maxAge =
                    !showingTrackInfo && !gettingTrackInfo
                                      ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
           }
            else
            {
                // A fixed playlist is built directly from the four resource arrays, with manual
                // loading, repeat off and the episode screen as the detail class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Podcast30469/podcast_playlist_27";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Podcast30469_track_files,
                        R.array.Podcast30469_track_titles,
                        R.array.Podcast30469_track_descriptions,
                        R.array.Podcast30469_track_types);
                loaded.loadMode = Playlist.LoadMode.MANUAL;
                Playlist.ShuffleMode shuffleMode = getShuffleType();
                loaded.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                loaded.repeatMode = repeatMode;
                loaded.detailClassName = "com.mivorio.dev341420.app415676.Podcast30469_Episode";
                playlist = loaded.build();

                // The adapter is created now; autoplay waits for the service connection if it is
                // not bound yet.
                setupAdapter();
            }
        }
        else
        {
            // A restored activity keeps the flags read from the bundle instead of recomputing
            // them.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast30469_track_types, R.array.Podcast30469_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, progress is shown or stored until the menu exists.
            if (Podcast30469_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
            (LinearLayout)findViewById(com.mivorio.dev341420.app415676.R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info dialog, built around an inflated layout kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog;
     * cancelling it stops the running loader.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        com.mivorio.dev341420.app415676.R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                    .setTitle(com.mivorio.dev341420.app415676.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                dlg = progDialog;
                progDialog.setMessage(getString(com.mivorio.dev341420.app415676.R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Removing the dialog makes onCreateDialog and onPrepareDialog run
                            // again the next time it is shown, starting a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev341420.app415676.R.menu.podcast_list_options_menu, menu);
        // The share entry is forced to always show as an icon, or removed when the share action is
        // off.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(com.mivorio.dev341420.app415676.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev341420.app415676.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.mivorio.dev341420.app415676.R.id.share);
        }

        if (needRefreshAction)
        {
            // A progress request made before the menu existed is replayed now that refreshMenuItem
            // is known.
            refreshMenuItem = menu.findItem(com.mivorio.dev341420.app415676.R.id.refresh);
            if (progressVisible)
                showRefreshAction();
        }
        else
        {
            // Dropping the reference lets later showRefreshAction calls store the request in
            // progressVisible.
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev341420.app415676.R.id.refresh);
        }
        // Passes the inflater along to the base activity's own menu setup.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner again once the base activity reports a delayed ad load.
        AdManager.loadBanner(this,
            (LinearLayout)findViewById(com.mivorio.dev341420.app415676.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the loader here keeps a late result from posting dialog work for a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Goto-current-track uses the same condition as onPrepareOptionsMenu and shows a toast when it
     * does not hold. Refresh stores the scroll position first, then asks the manager to expand the
     * list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case com.mivorio.dev341420.app415676.R.id.goto_current_track:
                if (playlist != null && audioService != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isCurrent && currentTrack != -1)
                    {
                        Intent intent = new Intent(this, Podcast30469_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast30469_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, com.mivorio.dev341420.app415676.R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case com.mivorio.dev341420.app415676.R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case com.mivorio.dev341420.app415676.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case com.mivorio.dev341420.app415676.R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists; otherwise they fall through
                // to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case com.mivorio.dev341420.app415676.R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case com.mivorio.dev341420.app415676.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            // Prefers the service's now-playing text plus the current item's location while the
            // player is prepared; a now-playing text equal to the no_track string is skipped.
            // Otherwise the local current item's share text is used, and empty text falls back to
            // the app name.
            case com.mivorio.dev341420.app415676.R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(com.mivorio.dev341420.app415676.R.string.no_track)))
                        text = getString(com.mivorio.dev341420.app415676.R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                    ? getString(com.mivorio.dev341420.app415676.R.string.listening_to,
                        AppInfo.getAppName(this, appNameId))
                    : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            }
            case com.mivorio.dev341420.app415676.R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case com.mivorio.dev341420.app415676.R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case com.mivorio.dev341420.app415676.R.id.stop:
                // Stop is sent as an action intent and reports the item handled even without a
                // service.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills each section, hiding heading, divider and text together when the field
     * is null or empty. For dialog 3 it starts the loader that fits the pending item: a stream
     * loader for live streams, an asset reader for packaged files, or a URL reader otherwise. With
     * no pending item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.title_text);
                // An empty or missing title shows the track_has_no_title string instead.
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(com.mivorio.dev341420.app415676.R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // dialog is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.scrollview);
                        if (scrollView != null)
                        {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == 3)
        {
            // The local copy is what the listener and posted runnables use, even after
            // pendingTrackItem is cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A location equal to lastBadHtml skips the stream fetch and shows the dialog
                    // at once with empty metadata.
                    if (isNotLastBadUrl(item.uri))
                    {
                        pendingTrackItem = item;
                        // DownloadListener2 receives the result; the task is kept in trackInfoTask
                        // so the dialog's cancel and onDestroy can stop it.
                        Downloader streamLoader = new Downloader(new DownloadListener2(this, item));
                        trackInfoTask = streamLoader;
                        streamLoader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }

                pendingTrackItem = item;
                // Copies the fields out of the result, then posts the dialog update through
                // mainHandler so it runs on the main thread whatever thread delivers the result. A
                // null info keeps the item's own title and leaves album, artist and year null,
                // which hides those sections.
                TrackInfoListener infoListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask assetLoader = new AssetInfoTask(infoListener);
                    trackInfoTask = assetLoader;
                    try
                    {
                        String location = item.uri;
                        String folder = playlist.folder;
                        // The asset path is folder/location when the playlist has a folder, else
                        // the bare location; for example folder "audio" and "ep1.mp3" open
                        // "audio/ep1.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing or unreadable asset still opens the info dialog, showing the
                        // item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask urlLoader = new StreamTrackInfoTask(infoListener);
                trackInfoTask = urlLoader;
                urlLoader.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is only removed, on the main thread.
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows goto_current_track only when the service is on this playlist and it has a current
     * index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(com.mivorio.dev341420.app415676.R.id.goto_current_track);
        if (item != null)
        {
            Playlist currentPlaylist = playlist;
            boolean visible = false;
            if (currentPlaylist != null && audioService != null)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isCurrent && currentTrack != -1)
                    visible = true;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed to requestPermissions; a denial or an
     * empty result array does nothing. The pending values are cleared in every case, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingGroupId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingGroupId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingGroupId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingGroupId = -1;
    }

    /**
     * On return to the screen an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED expands it again, SAVED reloads the file if it is under 86400000 ms (24
     * hours) old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast30469_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before the base class retains its instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live view only while dialog 2 shows; otherwise the key
     * is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running, which is how onCreate tells a
        // running fetch apart.
        if (pendingTrackItem != null)
            outState.putParcelable(STATE_TRACK_INFO_GETTING_ITEM, pendingTrackItem);
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev341420.app415676.R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_VISIBLE, progressVisible);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service and both starts and binds the cache service, unless already bound or
     * requested; starting the cache service keeps it running apart from the binding. Each receiver
     * is registered once, and onStop removes it.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceStartRequested)
        {
            audioServiceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
            // The audio service is only bound with the START action; BIND_AUTO_CREATE creates it
            // if needed.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted)
        {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority while this activity is bound to
            // it.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            // An already bound cache service rereads its record files on each return to the
            // screen.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast30469_cache.dat");
        }

        if (audioCacheReceiver == null)
        {
            // Cache broadcasts cover downloads, status changes, deletions, loads, cancellations
            // and errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, then
     * cancels the reconcile task, unbinds both services, asks the cache to save, unregisters all
     * receivers and drops view references.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Podcast30469_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceStartRequested)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStartRequested = false;
        }

        // The adapter is detached from the cache before the service reference is dropped below.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheRequest)null);

        // The cache is asked to save before the binding ends.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again when next needed.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears the stored request.
        hideRefreshAction();
    }

    /**
     * Stores the text so it survives a restart, then shows it in the title view if that view
     * exists.
     */
    private void showStatusText(String status)
    {
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView)this.findViewById(com.mivorio.dev341420.app415676.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    /**
     * The intent carries only the file name; the list itself is published through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
			"com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.action.SAVE", null, 
			this, Podcast30469_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME",
			"Podcast30469_playlist.json");
        Podcast30469_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the row current, then starts the service's play action with the index and, when the
     * cache service is bound, the stored resume position. If the adapter has no item at that index
     * or the service is not connected, only the local index changes. If the connection has dropped
     * while audioService is still set, it binds again using the play intent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem)adapter.getItem(trackIndex);

        if (audioItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setPlayFromCache(true);

        Intent playIntent = new Intent(
			audioService.getPlayAction(), null,
			this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
        if (audioCacheService != null)
        {
            int seekTo = audioCacheService.getEntryInt(audioItem.uri);
            // Negative stored positions are left out, so the service starts without a seek extra.
            if (seekTo >= 0)
                playIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
        }

        startService(playIntent);

        // Forgets the title view so the next status text looks it up again.
        trackTitleView = null;
        if (!audioServiceBound)
        {
            audioServiceStartRequested = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Publishes a playlist that carries only the settings (key, manual load mode, shuffle and
     * repeat modes, detail screen) through the manager's static setter, then sends the resource
     * array ids so the manager builds the entries and saves the file afterwards. The result
     * arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast30469_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Podcast30469/podcast_playlist_27";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        Playlist.ShuffleMode shuffleMode = getShuffleType();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30469_Episode";
        Podcast30469_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30469_track_files);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30469_track_titles);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30469_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30469_track_types);

        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30469_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once, or feeds the existing one the current playlist and cache; then
     * restores the scroll position and handles at most one pending autoplay. Autoplay runs only
     * when the service is stopped or paused on another list, so a track paused on this list stays
     * paused.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30469));
        else
        {

            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null)
            return;

        // An explicit launch track takes priority over the generic start from track 0; it is
        // cleared even when the service state prevents playing.
        if (autoPlayTrack >= 0)
        {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isCurrent))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isCurrent))
            {
                playTrack(0);
            }
        }
        else
        {
            // With nothing pending the method ends here, leaving autoPlayPending untouched.
            return;
        }
        autoPlayPending = false;
    }

    private Playlist.ShuffleMode getShuffleType()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from the activity's own preferences, 0 when never saved, and scrolls the
     * list there.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        } 
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index; it runs in onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null)
                {
                    editor.putString(
                        "playerState",
                        playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        } 

    }

    /**
     * Tests only that the service holds the same playlist, not that it is playing; the receivers
     * and the prev and next buttons rely on this meaning.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null
               && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise the request is stored
     * in progressVisible for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        }
        else
            progressVisible = true;
    }

    /**
     * The stored request is cleared whether or not the menu item exists.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.mivorio.dev341420.app415676.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key.
        return activityFlags.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor)
    {
        if (bodyColor != -1)
            toolbarColor = bodyColor;
    }


    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.mivorio.dev341420.app415676.R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts: LOADED and EXPANDED replace the list, NOT_LOADED
     * falls back to expanding the resource lists, and an ERROR carrying ERROR_EXPANDING hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service follows this screen is judged against the old list before it
                // is replaced; a service with no list counts as following.
                boolean isCurrentPlaylist = audioService != null
                                            && (audioService.getPlaylist() == null
                                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode =
                    Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleType();
                Playlist newPlaylist = Podcast30469_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Each load resets repeat to OFF and applies the shuffle mode from
                    // getShuffleType.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // A loaded list is saved straight back, whereas the expand path does not save
                    // here because the EXPAND intent already asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylist = audioService != null
                                            && (audioService.getPlaylist() == null
                                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                    Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleType();
                Playlist newPlaylist = Podcast30469_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Progress is hidden even when no new list arrived.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app415676.Podcast30469.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra(
                    "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (statusStr == null)
                    return;

                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch (status)
                {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Redraws the rows on status changes and cache file loads, shows a toast when a file belonging
     * to this playlist is deleted, and shows error messages from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
                // The deletion toast appears only for locations found in this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                    && playlist.indexOfUri(fromUri) != -1)
                {
                    Toast.makeText(Podcast30469.this,
                        com.mivorio.dev341420.app415676.R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
                if (filename != null)
                {
                    // Only the two record files this screen loads trigger a new reconcile task and
                    // a redraw.
                    if (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast30469_cache.dat"))
                    {
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                            cacheSyncTask.execute();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                    "com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast30469.this,
                                   errorMessage,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Drops every broadcast unless the service holds this playlist, so another screen's playback
     * never updates these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                    return;
                // A missing position extra reads as 0, which moves the seek bar to the start.
                int position =
                    intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                if (timeCurrentView == null)
                    timeCurrentView = (TextView)
                        findViewById(com.mivorio.dev341420.app415676.R.id.time_current);
                if (timeCurrentView != null)
                    timeCurrentView.setText(TimeFormatter.formatTime(position));
            }
            else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                    "com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                // Player errors are shown in the title view and kept for restarts by
                // showStatusText.
                if (errorMessage != null)
                    showStatusText(errorMessage);
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player, for every item in the
     * playlist. doInBackground runs off the main thread on copies of the playlist and cache
     * service fields taken at its start.
     * The result is true when any record changed, and only then is the list redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask() {}

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Per item, a record flagged downloaded whose file is gone is unflagged, and a record
            // in DOWNLOADED state without the flag is flagged if the file exists or reset to NONE
            // if not. When storage is unavailable checkFiles is false, so every downloaded record
            // is treated as missing.
            boolean dirty = false;
            AudioCacheService audioCacheService = Podcast30469.this.audioCacheService;
            Playlist playlist = Podcast30469.this.playlist;

            if (playlist != null && audioCacheService != null)
            {
                boolean checkFiles = StorageUtils.isExternalStorageAvailable();
                // Queued downloads are restarted only when StorageUtils allows downloading.
                boolean resumeQueued = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist the empty item stands in, and isCurrentTrack also
                    // requires isCurrentPlaylist, so no row is current.
                    AudioItem currentItem = isCurrentPlaylist
                        ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null)
                            continue;

                        String location = playlistItem.uri;
                        boolean isCurrentTrack = playlistItem.isSameAs(currentItem)
                            && isCurrentPlaylist;

                        // skip the lookup for items that aren't in the cache
                        if (audioCacheService.hasEntry(location))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(location);
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = checkFiles && cachedFileExists(audioCacheService, location);
                                if (!fileExists)
                                {
                                    audioCacheService.setEntryFlag(location, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // validate that the file really downloaded
                                boolean fileExists = checkFiles && cachedFileExists(audioCacheService, location);

                                if (fileExists)
                                {
                                    audioCacheService.setEntryFlag(location, true);
                                }
                                else
                                {
                                    audioCacheService.setEntryState(
                                        location, CacheItem.CacheState.NONE);
                                }

                                dirty = true;
                            }

                            // QUEUED entries of remote, non-live items restart their download;
                            // PLAYING or STREAMING entries other than the current track become
                            // STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED)
                            {
                                if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                                    audioCacheService.downloadFile(playlistItem.uri, false);
                            }
                            else if (state == CacheItem.CacheState.PLAYING
                                 || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!isCurrentTrack)
                                {
                                    audioCacheService.setEntryState(
                                        location, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // Only the current track has its state overwritten from the player; a
                        // stopped player leaves the record as it is and does not mark a change.
                        if (!isCurrentTrack)
                            continue;

                        // reflect the player's state on the current track
                        if (audioService.isPlaying())
                        {
                            audioCacheService.setEntryState(location,
                                audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING);
                        }
                        else if (audioService.isPaused())
                        {
                            audioCacheService.setEntryState(location,
                                CacheItem.CacheState.PAUSED);
                        }
                        else
                            continue;

                        dirty = true;
                    }
                }
                else
                {
                    // Without the service only the file checks run, and PLAYING or STREAMING marks
                    // are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null)
                            continue;

                        String location = playlistItem.uri;
                        // skip the lookup for items that aren't in the cache
                        if (audioCacheService.hasEntry(location))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(location);
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = checkFiles && cachedFileExists(audioCacheService, location);

                                // A flagged record whose file exists needs no change and does not
                                // mark the result.
                                if (fileExists)
                                    continue;

                                audioCacheService.setEntryFlag(location, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                // validate that the file really downloaded
                                boolean fileExists = checkFiles && cachedFileExists(audioCacheService, location);

                                if (fileExists)
                                {
                                    audioCacheService.setEntryFlag(location, true);
                                }
                                else
                                {
                                    audioCacheService.setEntryState(
                                        location, CacheItem.CacheState.NONE);
                                }
                            }

                            dirty = true;
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return dirty;
        }

        @Override
        protected final void onPostExecute(Boolean isDirty)
        {
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && isDirty && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
