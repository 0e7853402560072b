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
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Audio51673 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.ToolbarSwatchListener {
    /**
     * Bundle key for showingTrackInfo; onCreate reads it back and, when true, loads the playlist
     * with a max age of 0 instead of one day and keeps the info dialog state it restores
     * alongside.
     */
    private static final String SHOW_TRACK_INFO_ARG = "ShowingTrackInfo";

    /**
     * The cache service is told to use this file as soon as it connects, and the file below is
     * then merged into it with loadAndMerge, in that order.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_UNDOWNLOAD_FILENAME = "Audio51673_cache.dat";

    /**
     * File name sent to the playlist manager with every load, save and expand request, and also in
     * the load intent that a download-then-play request carries, so all of them refer to the same
     * stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio51673_playlist.json";
    /**
     * Used as the PlaylistExpander key both in onCreate and in expandPlaylist, and as the source
     * for Playlist.folderOf when an asset's folder is needed while no playlist exists.
     */
    private static final String PLAYLIST_PREFIX = "Audio51673/playlist_20";

    /**
     * Names the shared-preferences file that getPrefs opens; repeat and shuffle modes live here,
     * while scroll position, player state and current track go to the separate per-activity file
     * from getPreferences.
     */
    private static final String APP_DATA_FOLDER = "com.mivorio.dev341420.app415676.AudioActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //if this is false, context menu save options are disabled
    private static boolean enabledByDefault = true;
    //these can be used to selectively disable context menu options
    private boolean ringtoneEnabled = enabledByDefault;
    /**
     * Each of these flags, like ringtoneEnabled above, is checked twice: onCreateItemContextMenu
     * adds the entry only when it is true, and onContextItemSelected checks it again before
     * acting, so clearing one both hides the entry and ignores a stale selection.
     */
    private boolean notificationEnabled = enabledByDefault;
    private boolean alarmEnabled = enabledByDefault;
    private boolean shareEnabled = enabledByDefault;
    //these can be used to selectively disable the share options menu
    private boolean shareMenuEnabled = true;

    //toolbar theme colors
    private int activeColor = -536870913;
    /**
     * Both colors are recomputed by applyToolbarColors at the end of onCreate and again from
     * onToolbarSwatchReady; the shuffle and repeat indicators are tinted with activeColor while
     * their mode is on and with inactiveColor while it is off.
     */
    private int inactiveColor = -536870913;

    /**
     * The three sound codes double as menu group ids, as pendingSoundType values and as permission
     * request codes, which lets onRequestPermissionsResult switch on the request code and pick the
     * matching RingtoneManager type.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * onContextItemSelected reads these as group ids in the same switch as the CONTEXT_ values,
     * with the item id holding the row position, so every value here must differ from every
     * CONTEXT_ value or the switch will not compile.
     */
    private static final int CLICK_STARTED = 12;
    private static final int CLICK_PLAY = 14;
    private static final int CLICK_PAUSE = 16;
    private static final int CLICK_STOP = 17;
    private static final int CLICK_CANCEL_CACHING = 18;
    private static final int CLICK_DELETE_CACHED = 19;
    private static final int CLICK_DOWNLOAD = 11;
    private static final int CLICK_CACHE = 13;
    private static final int CLICK_DOWNLOADED = 15;

    /**
     * Copies of menu resource ids used as case labels in onOptionsItemSelected; the shuffle and
     * repeat submenu items are also checked by id in onPrepareOptionsMenu.
     */
    private static final int REFRESH_ACTION_ID = R.id.refresh;
    private static final int SHUFFLE_MODE_ON_ACTION_ID = R.id.shuffle_mode_on;
    private static final int SHUFFLE_MODE_OFF_ACTION_ID = R.id.shuffle_mode_off;
    private static final int REPEAT_MODE_OFF_ACTION_ID = R.id.repeat_mode_off;
    private static final int REPEAT_MODE_SINGLE_ACTION_ID = R.id.repeat_mode_single;
    private static final int REPEAT_MODE_ALL_ACTION_ID = R.id.repeat_mode_all;

    /**
     * Extra keys read by Audio51673_PlaylistManager: expandPlaylist sends the four string-array
     * resource ids, the file name and the save-after-expanding flag, while loadPlaylist sends the
     * file name and the max age in milliseconds.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each action starts the playlist manager for one job; the result comes back as one of the
     * broadcasts below rather than as a return value.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app415676.Audio51673.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.mivorio.dev341420.app415676.Audio51673.PlaylistManager.action.SAVE";

    private static final String ACTION_LOAD = "com.mivorio.dev341420.app415676.Audio51673.PlaylistManager.action.LOAD";

    /**
     * These five broadcasts are the only ones PlaylistManagerReceiver is registered for in
     * onStart; LOADED and EXPANDED carry no list themselves, which is read from
     * Audio51673_PlaylistManager.getCurrentPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app415676.Audio51673.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app415676.Audio51673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app415676.Audio51673.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app415676.Audio51673.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev341420.app415676.Audio51673.PlaylistManager.broadcast.ERROR";
    /**
     * Carries a PlaylistStatus constant name in the error broadcast; the receiver parses it with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate and never cleared; playTrack, refreshPlaybackUi and the receivers call
     * getAdapter on it without a null check, so it has to exist before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only when needRefreshAction was true while the options menu was built;
     * showRefreshAction and hideRefreshAction expand or collapse its action view, and a null value
     * makes showRefreshAction defer through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * each only if null, and onStop unregisters and nulls them, so repeated onStart calls never
     * register twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cached views: the setters look them up on first use, and onStop nulls seekBar and
     * trackTitleView so the next refresh finds them again.
     */
    private SeekBar seekBar;
    /**
     * Background color of the music controls, taken from the toolbar swatch when it is not -1.
     */
    private int toolbarColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists; it is saved in
     * the bundle and compared with the no_track string to decide whether a refresh may overwrite
     * the title.
     */
    private String statusText;

    /**
     * -1 until onCreate resolves the app name resource; used for the share fallback text.
     */
    int appNameId = -1;

    /**
     * A set-as-sound request waiting on a permission dialog or the system settings screen: the
     * CONTEXT_ code and the row position, both -1 when nothing is pending and reset on every
     * outcome.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest pendingCache;

    /**
     * Cancelled and nulled in onStop so a background pass never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new showToast message replaces the text of the
     * same toast instead of stacking another one.
     */
    private Toast toast = null;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; each use is behind a null
     * check or behind isCurrentPlaylistPlaying, which includes one.
     */
    private AudioService audioService;

    /**
     * bindRequested turns true as soon as bindService is called, before the connection arrives, so
     * onStart does not bind again in between; onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * While this is null, the cache actions in onContextItemSelected fall back to start intents
     * for AudioCacheService, except cancelling, which then does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;

    /**
     * The list this screen shows: built from resources in onCreate, replaced by the manager's list
     * on LOADED or EXPANDED broadcasts, and swapped for the service's own instance in
     * onServiceConnected when isSamePlaylist accepts both.
     */
    private Playlist playlist;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    /**
     * Each tick flips the current-time label between visible and invisible, so the time blinks
     * while playback is paused; it starts on a Paused state and stops in hideTrackTitleBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The visibility the next blink tick applies; flipping it after each use makes consecutive
     * ticks alternate.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so runnables posted here from
     * track-info callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * True when the track resources describe a list that the manager has to expand; it selects the
     * loading path in onCreate, enables the status check in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that progress should show on the refresh item once the options menu exists; saved
     * in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * One helper shared by every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * True on a fresh launch not coming from a notification; whichever of onServiceConnected and
     * refreshAdapter first sees both a playlist and a service consumes it and may play track 0.
     */
    private boolean autoPlayPending;
    /**
     * Rotation of the default display when the activity was created, or -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is reported as unavailable and
     * setAsSound refuses to save.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager is treated as a phone, so the ringtone option stays; only a
     * reported PHONE_TYPE_NONE hides it from the menu and makes setAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) return true;

        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 the write-settings right comes with installation, so the answer is true; from
     * API 23 the user must have granted it, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection SimplifiableIfStatement
            if (android.provider.Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Maps a RingtoneManager TYPE_ value to its display name for error messages; any other value
     * throws IllegalArgumentException, so callers must pass the RingtoneManager type and not the
     * CONTEXT_ code.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Takes a CONTEXT_ code and a row, stores both as pending, and either asks for storage
     * permission or applies the sound at once; the request code is the CONTEXT_ code itself, so
     * onRequestPermissionsResult can finish the request. With the permission already held,
     * CONTEXT_ALARM (3) for row 5 becomes setAsSound(5, RingtoneManager.TYPE_ALARM).
     */
    private void setSoundWithPermission(int ringtoneType, int index) {
        pendingSoundType = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // showConfirmDialog registers this one listener for both buttons, so it switches
                // on which: OK requests the permission with pendingSoundType as request code, and
                // any other button drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio51673.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside fires onCancel rather than a button click, so the
                // pending request is dropped here as well.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case CONTEXT_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after immediate use so a later onActivityResult for request code 50 finds
            // nothing pending and cannot repeat this request.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission; on a grant the stored row is applied
     * with the matching RingtoneManager type, an empty result array means the request was
     * cancelled, and other codes go to the base class. The pending values are cleared whatever the
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request as pending, then asks the user whether to open the system write-settings
     * screen; that screen is started with request code 50, and onActivityResult for 50 rechecks
     * canWriteSettings and continues through setSoundWithPermission, which then handles the
     * storage permission.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int index) {
        pendingSoundType = ringtoneType;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open at this app's own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, onCancelListener);
    }

    /**
     * Checks in order: storage mounted, playlist present, row valid, item not a live stream, and
     * telephony present when the target is a ringtone; the first failure shows a long toast, and
     * success hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService, whose outcome arrives later as a broadcast.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range row yields null and the error toast below instead of an
                // exception from getItem.
                AudioItem selection = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selection != null) {
                    if (selection.type.isLiveStream()) {
                        Toast.makeText(Audio51673.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio51673.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio51673.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", selection);
                        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio51673.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio51673.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio51673.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores the mode
     * name under KEY_REPEAT_MODE, where getRepeatMode looks first; commit writes synchronously. A
     * null or empty message, as the options-menu paths pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK end tinted with activeColor and OFF with inactiveColor, and
     * ONE_TRACK switches to the repeat-one icon; the setColorFilter after the switch sets the
     * final tint for these three.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist and reshuffles each when
     * turning shuffle on; the service's list is shuffled again only when there is no local list or
     * sharesItemsWith says the two share no items, so a shared list is not shuffled twice. The
     * mode is then stored under KEY_SHUFFLE_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different playlist from this screen's, so its mode is updated
        // separately.
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentPlaylist.sharesItemsWith(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the indicator with activeColor and SEQUENTIAL with inactiveColor; only
     * SEQUENTIAL also resets the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the view up on first use and keeps it; if the layout has no such view the text is
     * simply dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; the blinker toggles this same view's visibility.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Both buttons share one click listener, which therefore has to switch on the button id, while
     * cancelListener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True only for a non-null url that differs from lastBadUrl, so a null url gives false;
     * onPrepareDialog uses a false answer to show an empty live-stream result without starting a
     * download.
     */
    private boolean differsFromLastBadUrl(String url) {
        //noinspection SimplifiableIfStatement
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Requires a connected cache service, a non-empty file name and an existing file in the cache
     * directory; CacheSyncTask calls it from its background thread for each downloaded entry.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Null or empty messages are ignored, so callers may pass optional text directly.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when the service is playing and holds this screen's playlist,
     * and the play button shows otherwise; exactly one of the two is visible, so another playlist
     * playing elsewhere still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist to the row, looks the item up through the adapter, gives the service this
     * playlist in stream mode (playerType 0, not from cache) and starts its play action with the
     * index. If there is no item or no service, nothing plays, but the current index has still
     * moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter must already be attached here, because recyclerView is used without a null
        // check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayFromCache(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio51673.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", index);
            startService(intent);
            //this will force an update
            trackTitleView = null;
            // Clearing trackTitleView above makes the next refreshPlaybackUi take the title from
            // the service again; when not yet bound, the same play intent is used to bind and
            // onServiceConnected performs that refresh, otherwise it runs now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // bind audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls, starts the blinker if this
        // playlist is paused, reconciles playlists and then consumes any pending autoplay. An
        // empty or missing service list gets this playlist; a list that isSamePlaylist accepts
        // replaces this screen's instance, so both share one object and the adapter shows it.
        // Shuffle and repeat indicators are redrawn last.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Restores the blinking time label when the screen comes back to a paused track of
            // this list.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist mgrPlaylist = audioService.getPlaylist();
                if (mgrPlaylist == null || mgrPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                } else {
                    // Adopting the service's instance keeps its current index and state, which a
                    // freshly built list would not have.
                    if (playlist.isSamePlaylist(mgrPlaylist)) {
                        playlist = mgrPlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(mgrPlaylist);
                        }
                    }
                }

                // Parsed as stopped OR (paused AND a different list), so autoplay never interrupts
                // playback and never replaces a pause of this same list. A launch with
                // AUTOPLAY_TRACK_ARG 4 while the service is stopped plays row 4, then clears both
                // flags so refreshAdapter cannot start it again.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // bind audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Selects CACHE_FILENAME first and then merges CACHE_UNDOWNLOAD_FILENAME into it;
        // onServiceDisconnected clears cacheBound and drops pendingCache.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_UNDOWNLOAD_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Reads the service position, moves the seek bar and label, and reposts itself one second
     * later on the seek bar only while the service is playing, so the loop ends by itself after
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    String time = "0:00";
                    // A position of -1 leaves the label at 0:00; setProgress(-1) is clamped by the
                    // SeekBar to its minimum.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatTime(progress);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime(time);
                    }
                    // Rescheduling happens through the seek bar, so no update runs once the bar
                    // has been dropped in onStop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * With the service holding this playlist the bar is enabled and, once the player is prepared,
     * sized to the duration, set to the position and polled every second while playing; otherwise
     * everything resets to 0:00, the no_track title and a disabled bar, and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int totalTime = audioService.getDuration();
                    String time;
                    seekBar.setMax(totalTime);
                    // The title is replaced only when no title view is cached, no status exists or
                    // the status is the no_track text, so an error message set by the receiver
                    // survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    time = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    totalTime = audioService.getDuration();
                    time = "0:00";
                    if (totalTime != -1) {
                        time = TimeFormatter.formatTime(totalTime);
                    }
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this playlist; the time label
                // follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This branch also runs when the service is bound to another screen's playlist, so
                // this screen shows no track even while something plays.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The playlist object goes to the manager through its static setter, not the intent, so it is
     * set before startService queues the save.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE, null, this, Audio51673_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio51673_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Stopping the blinker can leave the label in its invisible half, so it is forced visible
     * afterwards.
     */
    private void hideTrackTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored rather than passed to
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Every entry uses the row position as item id and the action as group id, which is how
     * onContextItemSelected tells them apart; track info is offered only when the row has an item,
     * and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51673_activity_title);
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
        return helper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
     * the right was granted and a request is pending it continues through setSoundWithPermission,
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: //WRITE_SETTINGS
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current row of this playlist (0 when there is none) after handing the list to
     * the service; pause and stop go straight to the service. Prev and next go through the service
     * only when it holds this playlist, otherwise they just move the local index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio51673.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio51673.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio51673.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying includes the service null check, so audioService is
            // non-null inside this branch.
            if (isCurrentPlaylistPlaying() ) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio51673.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio51673.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying() ) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio51673.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio51673.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the row; an item id of -1 and
     * unknown groups go to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Menu items not built by onCreateItemContextMenu carry no row, and this screen leaves
        // them to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        String message = null;
        Intent intent = null;
        boolean refresh = false;
        switch (type) {
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Stored before showDialog(3) because onPrepareDialog reads
                        // gettingTrackInfo to decide which fetch to start.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ALARM, position);
                    }
                }
                break;
            // Starts caching without autoplay, only for downloadable items that are not live
            // streams; a bound cache service is called directly, otherwise a DOWNLOAD intent
            // starts it.
            case CLICK_STARTED:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(position);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", selection.uri);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(selection.uri, false);
                        }
                    }
                }
                break;
            // Cancels the item's download; with no bound cache service this does nothing.
            case CLICK_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selection = playlist.getItem(position);
                    if (selection != null) {
                        audioCacheService.cancelDownload(selection.uri);
                    }
                }
                break;
            case CLICK_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(position);
                    if (selection != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", selection.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(selection.uri);
                        }
                    }
                }
                break;
            // Pause and stop act only when the row is the service's current track of this same
            // list.
            case CLICK_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CLICK_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track the service seeks back to 0 and the cache entry's integer is
            // reset; for other rows only the entry is reset, and either way the rows are redrawn.
            case CLICK_CANCEL_CACHING:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setPlayFromCache(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntryInt(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CLICK_PLAY:
            case CLICK_DOWNLOADED:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Builds a play intent for this row, wraps it in a PendingIntent and hands it to the
            // cache service so playback starts when the download finishes; the intent also carries
            // the playlist id, the manager's action prefix, the title and a PendingIntent for
            // reloading the playlist.
            case CLICK_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(position);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        int userRequest = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = selection.title;
                        Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
                        }
                        // Separate IdGenerator request codes keep PendingIntent.getService from
                        // returning one shared PendingIntent for the two intents.
                        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", Audio51673_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio51673_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, userRequest, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(Audio51673.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selection.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", selection.uri);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // The description falls back to the app-name text when describeTrack returns nothing;
            // missing playlist or item only shows a toast and no chooser starts.
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);
                        if (selection != null) {
                            message = describeTrack(selection);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio51673.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio51673.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Inflates the music controls, wires every button to onClick, sets up the list, restores saved
     * state, decides autoplay and then either asks the manager for the playlist or builds it
     * directly from resources. Colors are applied last, once all controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51673_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id its root has in the layout
            // file.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallback text uses it.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showTrackInfo = false;
        // Restores track-info state so that a rotation with the info dialog open or a fetch in
        // progress can show the same content again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_ARG);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML_ARG);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            showTrackInfo = (gettingTrackInfo != null);
            if (showingTrackInfo) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent's track index applies only on a fresh create, so recreation after
            // rotation does not start the same track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_TRACK_ARG, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification returns to whatever plays now, so autoplay is not armed
        // in that case.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded with a max age of one day
        // (86,400,000 ms), or 0 while track info is being restored; a plain list is built directly
        // from the four string arrays. While the manager is busy, nothing new is started, and the
        // refresh progress shows if it is expanding.
        if (!Audio51673_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51673_track_types, R.array.Audio51673_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The loaded list arrives as a LOADED or NOT_LOADED broadcast, so playlist stays
                // null until then.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = Audio51673.PLAYLIST_PREFIX;
                expander = expander.fromResources(this, R.array.Audio51673_track_files, R.array.Audio51673_track_titles, R.array.Audio51673_track_descriptions, R.array.Audio51673_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = Audio51673.this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // After recreation the bundle already holds these flags, so they are recomputed only
            // on a fresh create.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51673_track_types, R.array.Audio51673_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio51673_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for theme-derived colors until the toolbar swatch is known.
        applyToolbarColors(-1);
    }
    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog to fill;
     * dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch and removes
     * itself. Both ways of closing dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    /**
     * Share is forced into the action bar when enabled and removed otherwise; the refresh item is
     * kept and remembered only when needRefreshAction is true, and a progress request deferred
     * earlier by showRefreshAction is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without this item showRefreshAction has nothing to expand and falls back to setting
        // startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(REFRESH_ACTION_ID);
            if (startProgressWhenReady) {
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

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running track-info fetch before dropping the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }
    /**
     * Only handled items stop the base class from seeing the selection; the shuffle items leave
     * handled false, so super.onOptionsItemSelected still runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case REFRESH_ACTION_ID:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Menu paths pass a null message, so setShuffleMode and setRepeatMode show no toast
            // here.
            case SHUFFLE_MODE_ON_ACTION_ID:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case SHUFFLE_MODE_OFF_ACTION_ID:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case REPEAT_MODE_OFF_ACTION_ID:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case REPEAT_MODE_ALL_ACTION_ID:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case REPEAT_MODE_SINGLE_ACTION_ID:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Uses the service's now-playing text plus the uri of a remote item when the player is
            // prepared, otherwise the local current item through describeTrack, and the app-name
            // text when both give nothing.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String string = audioService.getNowPlayingText();
                    if (string != null && string.length() > 0 && !string.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, string);
                    }

                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item_.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio51673.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Saves scroll position and player state every time the screen leaves the foreground, so
     * refreshAdapter can restore them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retaining = false;
    }

    /**
     * Builds the title with artist, album and year in parentheses, skipping empty parts, then
     * appends the uri for remote items and wraps the result in the listening_to string. A title
     * "Intro" with artist "Band" and album "Live" gives "Intro (Band, Live)"; an empty title falls
     * back to the bare uri, and a null item gives an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = audioItem != null ? audioItem.title : "";
        if (trackDescription == null) {
            trackDescription = "";
        }

        // The parenthesised details are added only when a title exists; without one, only the uri
        // is used.
        if (audioItem != null && trackDescription.length() > 0) {
            String artist = audioItem.artist;
            boolean haveArtist = artist != null && artist.length() > 0;
            String album = audioItem.album;
            boolean haveAlbum = album != null && album.length() > 0;
            String published = audioItem.year;
            boolean havePublished = published != null && published.length() > 0;
            if (haveArtist || haveAlbum || havePublished) {
                trackDescription += " (";
                if (haveArtist) {
                    trackDescription += artist;
                    if (haveAlbum) {
                        trackDescription += ", " + album;
                    }
                    if (havePublished) {
                        trackDescription += ", " + published;
                    }
                } else {
                    if (haveAlbum) {
                        trackDescription += album;
                        if (havePublished) {
                            trackDescription += ", " + published;
                        }
                    } else {
                        if (havePublished) {
                            trackDescription += published;
                        }
                    }
                }
                trackDescription += ")";
            }
            // Remote items get their address appended so the shared text includes where to listen.
            if (audioItem.isRemote()) {
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += audioItem.uri;
            }
        } else {
            if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
                trackDescription = audioItem.uri;
            }
        }

        // An empty description gives an empty result, so the callers share the app-name text.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Reads the row saved by saveScrollPosition, 0 when none was saved, and scrolls there;
     * refreshAdapter calls it after installing new data.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, 0 when none is, together with the playlist's
     * playback state name and current index, all in the per-activity preferences file.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * For dialog 3 it starts the fetch that fits the item: live streams through Downloader unless
     * the url equals lastBadUrl, asset files through AssetInfoTask on an opened file descriptor,
     * and other files through StreamTrackInfoTask. With no item to fetch, the progress dialog
     * removes itself. For dialog 2 it fills each section from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                if (gettingTrackInfo != null) {
                    AudioItem audioItem = gettingTrackInfo;
                    // A url equal to lastBadUrl skips the network and shows an empty result
                    // straight away.
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastBadUrl(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            Downloader.DownloadListener2 callback = new Audio51673DownloadListener(Audio51673.this, audioItem);
                            Downloader streamTask = new Downloader(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        gettingTrackInfo = audioItem;
                        id3tagCallback callback = new id3tagCallback(Audio51673.this, audioItem);
                        // Failure to open the asset clears the fetch state and posts
                        // Audio51673ShowInfoTask instead of leaving the progress dialog waiting.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(new Audio51673TrackInfoListener(Audio51673.this, audioItem));
                            trackInfoTask = assetTask;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : Playlist.folderOf(Audio51673.PLAYLIST_PREFIX);
                                // Folder "audio" and uri "track.mp3" give "audio/track.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                String uri = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio51673ShowInfoTask(Audio51673.this, audioItem));
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Removal is posted so it runs after onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            // Each of artist, album, year, stream status and description hides its heading,
            // divider and value together when empty, so no bare headings remain.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }
                    View heading = null;
                    View divider = null;
                    TextView valueTextView = null;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoArtist);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoAlbum);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoYear);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoShoutcast);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoDescription);
                            valueTextView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it happens after the newly set text has been
                            // laid out, restoring the position saved in onSaveInstanceState.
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
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * trackInfoTask is the running fetch, cancelled by the progress dialog or onDestroy;
     * gettingTrackInfo is the item being fetched, saved as a parcelable so the fetch can restart
     * after recreation.
     */
    TrackInfoLoader trackInfoTask;
    AudioItem gettingTrackInfo;
    /**
     * volatile, so a value written on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Contents of dialog 2, filled by showTrackInfo and carried through recreation by
     * onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one breaks restoring state
     * saved under the old key.
     */
    private static final String LAST_BAD_7_HTML_ARG = "LastBad7Html";
    private static final String AUTOPLAY_TRACK_ARG = "AutoPlayTrack";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Row to play once both playlist and service exist; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * May be called from a background callback: it clears the fetch fields at once and posts the
     * rest to the UI thread, which closes the progress dialog, fills the trackInfo fields and
     * opens dialog 2. A result with song title "Song" makes the title the item title, two line
     * separators, then "Song", and adds a five-line block of status, listeners and bitrate.
     */
    void showTrackInfo(AudioItem item, TrackResult trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    String shoutcastTitle;
                    String lineSep;
                    if (trackInfo == null || trackInfo == TrackResult.empty()) {
                        shoutcastTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        lineSep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            shoutcastTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                        } else {
                            shoutcastTitle = item.title;
                        }
                        shoutcastInfo = getString(
                                trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoTitle = shoutcastTitle;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Receives the result of a StreamTrackInfoTask; it may be called off the UI thread, so it only
     * clears the fetch fields and posts the dialog work to handler.
     */
    private class id3tagCallback implements TrackInfoLoader.Listener {
        private final Audio51673 activity;
        private final AudioItem item;

        id3tagCallback(Audio51673 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A null result still closes the progress dialog and shows the title-only view through
         * TrackResult.empty().
         */
        @Override
        public void onResult(final TrackResult id3Data) {
            activity.trackInfoTask = null;
            activity.gettingTrackInfo = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // What the stream's headers tell, or the empty result when none came.
                        if (id3Data != null) {
                            showTrackInfo(item, id3Data);
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, as returned by
     * getShuffleMode and getRepeatMode, each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                // Check the item of the current shuffle mode
                int shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeOffItem = shuffleMenu.findItem(shuffleMode);
                if (shuffleModeOffItem != null) {
                    shuffleModeOffItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                // Check the item of the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int defaultId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        defaultId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                    case ONE_TRACK:
                        defaultId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem shuffleModeOffItem = shuffleMenu.findItem(defaultId);
                if (shuffleModeOffItem != null) {
                    shuffleModeOffItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * For expandable lists, reads the manager's last status: EXPANDED starts a new expansion,
     * SAVED reloads with a one-day max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio51673_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(TimeUnit.DAYS.toMillis(1));
                }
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields, the menu flags and the status text so onCreate can rebuild the
     * same state after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(LAST_BAD_7_HTML_ARG, lastBadUrl);
        outState.putBoolean(SHOW_TRACK_INFO_ARG, showingTrackInfo);
        // The info dialog's scroll offset is read only while it is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_POS, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the service with a START intent unless a bind is already pending, registers the three
     * local receivers, each only once, and refreshes the controls; receivers registered with
     * LocalBroadcastManager only get broadcasts sent within this app's process.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested prevents a second bind between this call and onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The service reports state, position, now-playing text, track changes and errors through
        // these broadcasts; AudioServiceReceiver turns them into UI updates.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Gives the service the given list while keeping its playback position where possible. When
     * the service's list does not match this playlist and isSamePlaylist also rejects it, the
     * method returns and the service keeps its own list. Otherwise the playback state is copied
     * and the list handed over with playerType 0.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.matches((Object) this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // This block carries the playing position into the freshly loaded list. The
                    // service's index is trusted only while it points, in the new list, at the item
                    // the service reports as current. Otherwise the item is found in the new list by
                    // identity and then by uri, and -1 means it is gone.
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(playlist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrackIndex = playlist.indexOf(currentTrackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes over the service's playback state so it shows the same state
                // as before.
                playlist.playbackState = audioService.getState();
            }
            // Also reached when the service held no list, which makes this the list it starts
            // with.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies the manager's answers: LOADED and EXPANDED take the manager's current list, apply
     * the saved modes, sync it with the service and redraw; NOT_LOADED starts an expansion
     * instead; an ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before playlist is replaced, because it compares the service's list with
                // the list shown so far.
                boolean syncPlayingList = false;
                if (audioService != null) {
                    Playlist loadedList = audioService.getPlaylist();
                    if (loadedList == null) {
                        syncPlayingList = true;
                    } else if (loadedList.isSamePlaylist(playlist)) {
                        syncPlayingList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio51673.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio51673.this.getShuffleMode();
                Playlist loadedPlaylist = Audio51673_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(Audio51673.this.getShuffleMode());
                    updateRepeatIndicator(Audio51673.this.getRepeatMode());
                    savePlaylist();
                    // syncPlayingList is only true when audioService was non-null, so the calls
                    // inside are guarded.
                    if (syncPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as LOADED except that no save is sent here, since expandPlaylist asks
                // the manager to save after expanding; the refresh progress is hidden afterwards.
                boolean syncPlayingList = false;
                if (audioService != null) {
                    Playlist loadedList = audioService.getPlaylist();
                    if (loadedList == null) {
                        syncPlayingList = true;
                    } else if (loadedList.isSamePlaylist(playlist)) {
                        syncPlayingList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio51673.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio51673.this.getShuffleMode();
                Playlist loadedPlaylist = Audio51673_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(Audio51673.this.getShuffleMode());
                    updateRepeatIndicator(Audio51673.this.getRepeatMode());
                    if (syncPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when the manager had no list, so the progress never stays shown after
                // an expansion ends.
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // Statuses other than ERROR_EXPANDING change nothing here.
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Asks the manager to load the saved list, passing maxAge milliseconds; the answer arrives as
     * LOADED, or as NOT_LOADED, which makes the receiver start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistReceiverIntent = new Intent(ACTION_LOAD, null, this, Audio51673_PlaylistManager.class);
        playlistReceiverIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        playlistReceiverIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(playlistReceiverIntent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast while the service does not hold this playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Shared with the other branches: isCurrentPlaylistPlaying is checked once for all
            // actions.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // The state name is parsed with valueOf, and each state updates the buttons, blink and
            // position; the rows are redrawn after any state.
            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button early and resets the position, before the
                    // player reports a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // A stop blanks the title unless it already reads no_track, and zeroes the bar
                    // and label.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        // Leaves the no_track text in place so it is not replaced by a blank.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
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
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; when the service has stopped and a real status is
                // already shown, the title is blanked instead of keeping that status.
                String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            } else if (!"com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; no toast is shown.
                final String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass over every playlist item that has a cache entry, matching entry flags and
     * states to the files on disk and to the service's playback. owner must be set before execute,
     * and onPostExecute redraws the rows only if something changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio51673 owner;

        /**
         * A downloaded flag is cleared when the file is missing or storage is not available; a
         * DOWNLOADED state without the flag is confirmed or reset to NONE. QUEUED entries restart
         * when downloads are allowed, PLAYING or STREAMING entries that are not the current track
         * become STOPPED, and the current track takes STREAMING, PLAYING or PAUSED from the
         * service.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // deleteCache is the storage check and onPause the download check; both are read
                // once for the whole pass.
                boolean deleteCache = StorageUtils.isExternalStorageAvailable();
                boolean onPause = StorageUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    Playlist audioServicePlaylist = owner.audioService.getPlaylist();
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(audioServicePlaylist);
                    // When the service plays another list, isCurrent has no effect below, because
                    // every use pairs it with isCurrentPlaylist.
                    AudioItem currentAudioItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int total = owner.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String audioItemUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudioItem);

                            if (owner.audioCacheService.hasEntry(audioItemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioItemUri);
                                // Cancellation is checked in the loop condition, so a cancelled
                                // pass stops at the next item.
                                if (cacheItem.downloaded) {
                                    boolean valid = deleteCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!valid) {
                                        owner.audioCacheService.setEntryFlag(audioItemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A file that exists gets the downloaded flag; a missing one
                                    // resets the entry to NONE, and both count as a change.
                                    boolean valid = deleteCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!valid) {
                                        owner.audioCacheService.setEntryState(audioItemUri, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.audioCacheService.setEntryFlag(audioItemUri, true);
                                    }
                                    changed = true;
                                }

                                // Reads the state captured before the updates above, so a
                                // DOWNLOADED entry changed in this pass is not reexamined here.
                                CacheItem.CacheState currentCacheState = cacheItem.state;
                                if (onPause && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((currentCacheState == CacheItem.CacheState.PLAYING
                                        || currentCacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    owner.audioCacheService.setEntryState(audioItemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Written last, so the current track's live state wins over anything
                            // set for it earlier in the pass.
                            if (isCurrentPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setEntryState(audioItemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setEntryState(audioItemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setEntryState(audioItemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback states are
                    // touched.
                    int total = owner.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String audioItemUri = item.uri;
                            if (owner.audioCacheService.hasEntry(audioItemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioItemUri);
                                if (cacheItem.downloaded) {
                                    boolean valid = deleteCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!valid) {
                                        owner.audioCacheService.setEntryFlag(audioItemUri, false);
                                    } else {
                                        // continue skips the changed flag for entries that are
                                        // already correct.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = deleteCache && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!valid) {
                                        owner.audioCacheService.setEntryState(audioItemUri, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.audioCacheService.setEntryFlag(audioItemUri, true);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled pass or one with no changes leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() &&
                    changed &&
                    owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Gives the manager a Playlist built from an expander with the key, load mode, current modes
     * and this class's name as id, then starts an expansion of the four string arrays with
     * save-after-expanding set, and shows the refresh progress; the answer comes back as EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent broadcastIntent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio51673_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = Audio51673.PLAYLIST_PREFIX;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Handed over through the static setter, as savePlaylist does, before startService queues
        // the job.
        Audio51673_PlaylistManager.setCurrentPlaylist(expander.build());
        broadcastIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio51673_track_files);
        broadcastIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio51673_track_titles);
        broadcastIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio51673_track_descriptions);
        broadcastIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio51673_track_types);
        broadcastIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        broadcastIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(broadcastIntent);
        showRefreshAction();
    }
    /**
     * Installs an adapter on first use and otherwise swaps its playlist, restores the scroll row
     * and then consumes pending autoplay with the same rule as onServiceConnected: only a stopped
     * service, or one paused on another list, gets started.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51673));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Without both a playlist and a service the autoplay flags stay set for onServiceConnected
        // to consume.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Returns before clearing autoPlayPending, which is already false on this path.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    /**
     * Opens the preferences file named by APP_DATA_FOLDER in private mode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(APP_DATA_FOLDER, Context.MODE_PRIVATE);
    }
    /**
     * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * branches are reached only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Returns OFF when no mode is stored; a stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }
    /**
     * True whenever the service holds a list that isSamePlaylist accepts, whether that list is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Without a built menu item the request is kept in startProgressWhenReady, which
     * onCreateOptionsMenu applies once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Also clears any deferred request so a later menu build does not show the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers and drops cached views, so the next onStart
     * starts from a clean state.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio51673_PlaylistManager.isSavingOrExpanding(this)) {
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
        // Nulled so the next refresh finds these views again through their lookups.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    /**
     * A swatch of -1 keeps the current controls background; the text color is passed on, and -1
     * there means theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * activeColor is the given color or the foreground color for the toolbar theme's background,
     * and inactiveColor is a dimmed form of it against that background; controls and labels get
     * the active color, and both indicators start with the inactive one until their update methods
     * run.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, resId));
            }
        } else {
            activeColor = color;
        }
        // Stays equal to activeColor when the theme attribute cannot be resolved.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, resId), activeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Supplies this screen's layout; onCreate's view lookups and the music-controls stub depend on
     * it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
