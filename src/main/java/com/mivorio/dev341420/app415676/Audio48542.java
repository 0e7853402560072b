/*
 * Shows a fixed track list in a RecyclerView with a player bar (play, pause, previous, next,
 * shuffle, repeat, seek bar and times) and drives a bound AudioService by sending it start
 * intents. The list is either built at once from resource arrays or, when it is expandable, loaded
 * or expanded by Audio48542_PlaylistManager, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the playback service and registers three receivers;
 * onStop unbinds and unregisters them, so service and manager broadcasts only reach the UI between
 * those two calls. Row context menus set a track as ringtone, notification or alarm sound, share
 * it, show track info or run cache actions. The ringtone paths pass through write-settings and
 * storage permission round trips, with pendingRequestCode and pendingSoundType carrying the choice
 * across them. Shuffle and repeat modes are saved in shared preferences and copied into both the
 * UI playlist and the service's playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Implements the adapter callbacks, so rows report clicks and context-menu requests back here, and
 * the player-bar buttons route to onClick.
 */
public class Audio48542 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Rotation of the default display, read once in onCreate; it stays -1 if no display was
     * returned.
     */
    private int lastRotationIndex = -1;
    /**
     * True only for a fresh launch that did not come from a notification. refreshPlaylistView or
     * the playback connection consumes it by starting track 0, and then clears it so playback is
     * not started twice.
     */
    private boolean startPlaybackOnLoad;
    int appNameId = -1;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the title may be overwritten, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Both colours start with the same ARGB value until applyToolbarColor works out a real accent
     * colour and a dimmed variant. Active is used for controls and enabled modes; inactive is used
     * for shuffle and repeat when they are off.
     */
    private int activeIconColor = 0xDFFFFFFF, inactiveIconColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceConnecting is set as soon as bindService is called and serviceBound is set once the
     * connection arrives. Checking both stops onStart from binding twice, and lets onStop unbind a
     * connection that has not completed yet.
     */
    private boolean serviceBound = false, serviceConnecting = false;

    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. refreshAnimating
     * remembers a spin request made before that menu item existed, so that onCreateOptionsMenu can
     * replay it.
     */
    private boolean needRefreshAction, refreshAnimating;

    /**
     * Shared starting value for the menu-feature flags below. Each instance copies it once, when
     * its fields are initialised.
     */
    private static boolean defaultEnabled = true;

    /**
     * These flags gate the matching context-menu entries and their handlers in
     * onContextItemSelected. shareInActionBar decides whether the share item is pinned to the
     * toolbar or removed from the menu.
     */
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean shareInActionBar = defaultEnabled;


    /**
     * True when the track arrays need a PlaylistManager load or expand instead of being built
     * directly. It also decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;


    /**
     * The list shown by the adapter. The playback connection may replace it with the service's own
     * instance when both describe the same list, so that the UI and the service then share index
     * and state.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private AudioService audioService;
    /**
     * Background reconciliation of cache entries. onStop cancels it and drops the reference.
     */
    private Audio48542.CacheSyncTask cacheSyncTask;

    /**
     * True while track-info dialog 2 is showing. It is saved in the instance state, and when
     * restored it makes onCreate ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched for progress dialog 3. It is parcelled into the saved state
     * so that a fetch in progress can restart after recreation.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. showTrackInfo fills them, onSaveInstanceState saves them and
     * onPrepareDialog shows each section only when its text is non-empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Currently running info loader. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last live-stream status page that failed with error -1 or -3. It is written from
     * the download listener's onError and read by hasNewBadHtml, so the same page is not requested
     * again.
     */
    volatile String lastBadHtml;

    /**
     * One Toast reused by showToast. It is created on the first message, and later messages
     * replace its text instead of creating new toasts.
     */
    private Toast toast = null;

    /**
     * Static helper shared by all instances. isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCacheCallback;

    /**
     * Both are set by cacheConnection when the cache service connects. cacheService is used by the
     * cache actions in the context menu and by CacheSyncTask, each of which checks it for null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Row index from the AutoPlayTrack extra, read only on a fresh create. -1 means no explicit
     * track; it takes precedence over startPlaybackOnLoad and is cleared once it has been used.
     */
    private int autoPlayIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * pendingSoundType holds the row position and pendingRequestCode holds 1, 2 or 3 (ringtone,
     * notification or alarm). They keep the user's choice while permission dialogs are open; -1 in
     * either means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingRequestCode = -1;

    /**
     * Each tick of blinkTask shows or hides the current-time label and flips blinkVisible, so the
     * time flashes while playback is paused. The Paused state starts it, and stopBlinking stops it
     * and leaves the label visible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible == true) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for an item. The title is followed by the non-empty parts among
     * artist, album and year, in brackets. For example, title "Song", no artist, album "A" and
     * year "1999" give "Song (A, 1999)". A remote item gets its uri appended after a space. With
     * no title the uri alone is used and no brackets are added.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    // The bracket is opened only when at least one of the three parts exists, so a
                    // title with nothing else stays bare.
                    result = title + " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum)
                            result += ", " + album;
                        if (haveYear)
                            result += ", " + year;
                    }
                    else if (haveAlbum) {
                        result += album;
                        if (haveYear)
                            result += ", " + year;
                    }
                    else if (haveYear)
                        result += year;
                    result += ")";
                }
                else
                    result += title;

                // Only the titled branch appends the uri; the untitled branch already uses the uri
                // as the whole text.
                if (item.isRemote()) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    result = item.uri;
            }
        }

        // An empty result stays empty, so the callers fall back to the app-name text.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Entry point for setting a ringtone, notification or alarm once write-settings access is
     * known to be available. The choice is stored first, so that the permission callback can
     * finish it. If storage permission is already granted, the sound is set at once and the
     * pending values are cleared. Otherwise either a rationale dialog or the system request is
     * shown, and onRequestPermissionsResult completes the work with the same request code.
     */
    private void setAsSoundWithPermission(final int reqCode, int position) {
        pendingRequestCode = reqCode;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Codes other than 1, 2 and 3 set nothing, but the pending values are still cleared
            // below.
            switch (reqCode) {
                case 1:
                    setTrackAsSound(position, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
        else {
            // When the system says a rationale is due, the user confirms first. OK then sends the
            // real request; any other button or cancel drops the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode. It equals reqCode unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio48542.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface i) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, reqCode);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing an age limit in
     * milliseconds. onCreate passes 0 when restored track-info state exists and 24 * 60 * 60 *
     * 1000 = 86,400,000 (one day) otherwise. The reply is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.action.LOAD", null, this, Audio48542_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio48542_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(intent);
    }

    /**
     * Completion path for every info fetch. It clears the task and item references and then posts
     * the dialog work to the activity's Handler. There it removes progress dialog 3, fills the
     * dialog texts from the item and the optional status result, and shows dialog 2. Artist, album
     * and year are blanked here, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText;
                    // != compares identity, so only the exact instance from TrackResult.empty()
                    // takes the title-only branch. Any other result fills the listener and bitrate
                    // lines.
                    if (result != null && result != TrackResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a live song title the dialog title reads item title, a blank line,
                        // then the song. For example "Radio", blank line, "Now Song".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status selects the online text. The listener counts and the
                        // bitrate follow, one per line.
                        shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                           getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                           getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                           getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                           getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top; only a restored dialog reuses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the button and keeps the current drawable. SEQUENTIAL and any other
     * value reset the drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the UI playlist, shuffling it when shuffle is turned on, and then to the
     * service's playlist. The service's list is shuffled separately only when it does not share
     * items with the UI list, so a shared list is not shuffled twice. The mode is then saved under
     * PLAYLIST_MODE with a synchronous commit, and the optional message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no UI playlist there is nothing to share, so the service list is shuffled.
                if (playlist != null ? !servicePlaylist.sharesItemsWith(playlist) : true)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null and the button paths pass a message, so only button taps show a
        // toast.
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * OFF is dimmed with the plain repeat icon. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first and then on the UI playlist, updates the icon, saves it
     * under REPEAT_MODE and optionally toasts. When the service is not connected only the UI list
     * and the preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * The same click listener is attached to both OK and Cancel, so it must tell them apart by the
     * button constant. Back or tapping outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the caller reports playing and the service is playing this
     * activity's list; play is shown in every other case. The two buttons are never visible
     * together. Each view is looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null uri other than the last failed one. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the choice and asks the user to open the system screen for write-settings access for
     * this package. The screen is started with request code 50, and onActivityResult resumes the
     * choice when the user returns with access granted. Any other answer clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(int reqCode, final int position) {
        pendingRequestCode = reqCode;
        pendingSoundType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface i) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    // Points the service at the new playlist, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // matches compares the service's list with the list the UI held before this
                // update. If they match, the index mapping below is skipped and only the state is
                // copied. A service list that is a different playlist altogether makes the method
                // return without handing anything over.
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service index is only reused when it points, in the new list, at the
                    // item the service is actually playing. Otherwise the current item is searched
                    // in the new list, first as an item and then by uri, and an index of -1 leaves
                    // the new list's index alone.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = newPlaylist.indexOf(currentItem);
                            if (playIndex == -1)
                                playIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            playIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(playIndex))
                        newPlaylist.setCurrentIndex(playIndex);
                }
                // the play state of the service can differ from the one in the UI list
                newPlaylist.playbackState = audioService.getState();
            }
            // playerType 0 is the value this activity uses everywhere it hands a list to the
            // service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no accent is known: the foreground colour is taken from the toolbar theme's
     * background, and if the theme can't be resolved the previous active colour stays. The
     * inactive colour is a dimmed blend of the background and the active colour, or equal to the
     * active colour when there is no theme. Transport controls and time labels get the active
     * colour. Shuffle and repeat start dimmed, and their update methods later retint an enabled
     * mode.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int toolbarBackground = ThemeUtils.getThemeBackgroundColor(this, theme);
                accentColor = activeIconColor = ThemeUtils.getForegroundColor(toolbarBackground);
            }
        }
        else
            activeIconColor = accentColor;

        inactiveIconColor = activeIconColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int toolbarBackground = ThemeUtils.getThemeBackgroundColor(this, theme);
            inactiveIconColor = ThemeUtils.getDimmedColor(toolbarBackground, activeIconColor);
        }

        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        final TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null)
            titleLabel.setTextColor(activeIconColor);

        final TextView currentLabel = (TextView)findViewById(R.id.time_current);
        if (currentLabel != null)
            currentLabel.setTextColor(activeIconColor);

        final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        final TextView totalLabel = (TextView)findViewById(R.id.time_total);
        if (totalLabel != null)
            totalLabel.setTextColor(activeIconColor);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
     * not a ringtone on a device without telephony. Each failure shows its own long toast. Only
     * when every check passes is SetRingtoneService started with the item, the playlist folder and
     * the RingtoneManager type; its outcome arrives as broadcasts.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null ) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String format = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            String format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Marks the row as current and takes the item from the adapter. Nothing more happens unless
     * both the item and the service exist. The playlist is handed to the service with cache
     * playback turned off, and a play intent with the row index is sent. Clearing titleView forces
     * the next title update to look the view up again.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayFromCache(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", position);

            startService(intent);

            titleView = null;

            // serviceBound can be false while audioService is still set, for example after
            // onServiceDisconnected. In that case the same play intent is used to bind again, and
            // the seek bar updates once the connection arrives.
            if (!serviceBound) {
                serviceConnecting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Produces "audio_event"; the lowercasing happens at run time.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view can't be found, so the text is still saved and can
     * be shown later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. The track-info entry is added only when the row has an
     * item. The ringtone entry also needs telephony. Invalid positions or a missing playlist leave
     * the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds a playlist descriptor with the current shuffle and repeat modes and stores it as the
     * manager's current playlist before the service starts. The EXPAND intent then names the four
     * resource arrays to read, the JSON file, and asks for the result to be saved. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR, so the refresh spinner is started here and stopped
     * there.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio48542_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio48542/playlist_29";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio48542_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48542_track_files);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48542_track_titles);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48542_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48542_track_types);

        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio48542_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later only swaps in the current playlist. It then
     * restores the saved scroll row. With a list and a connected service it may start playback
     * once: the explicit autoplay row first, otherwise row 0 when startPlaybackOnLoad is set.
     * Without a service nothing is cleared, so the playback connection can do the autostart
     * instead.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio48542));
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track is only started when the service is stopped, or paused on a different
                // list. A paused service on this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            }
            else if (!startPlaybackOnLoad)
                return;
            else {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(0);
            }

            // Reached after either start branch, so the first-track autostart happens at most
            // once.
            startPlaybackOnLoad = false;
        }
    }

    /**
     * Private preference file that holds the shuffle and repeat modes. It is separate from
     * getPreferences(0), which holds the list scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because loadRepeatMode falls back to OFF whenever the preference
     * file exists, the playlist, service and OFF fallbacks apply only if getPrefs returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved value, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * A missing key gives SEQUENTIAL; an unknown stored name throws like loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and
     * findFirstCompletelyVisibleItemPosition returns -1. It also stores the playlist's playback
     * state name and current index. Nothing is written before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Looks the seek bar up if needed, zeroes it and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service's list is the same playlist as the one shown here. Broadcast
     * handling and button routing use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant only from API 23, so earlier versions report
        // true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts
        // as no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item exists it is expanded at once and the flag ends false. Otherwise the flag
     * is set, so that onCreateOptionsMenu expands the item once it is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshAnimating = refreshMenuItem == null;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the current
     * playback state. The activity field must be set before execute, because it is read without a
     * null check. The Boolean result reports whether any entry changed, and onPostExecute then
     * redraws the rows. The first loop also handles queued downloads and playing states; the
     * second runs when no service is connected and only checks files.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio48542 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean queueEnabled = StorageUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder from AudioItem.empty()
                    // stands in for the current item. matchingPlaylist is also checked before any
                    // playing state is written below.
                    AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so a cancelled pass stops between
                        // entries rather than mid-entry.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry flagged as downloaded loses the flag when storage is
                                // unavailable, the file name is empty, or the file no longer
                                // exists at the service's path.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())
                                        activity.cacheService.setEntryFlag(uri, true);
                                    else
                                        activity.cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are handed to the downloader again only when
                                // downloads are allowed and the item is a downloadable non-live
                                // track.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!matchingPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING from the service's mode,
                            // or PAUSED; a stopped service leaves the entry as it is.
                            if (matchingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setEntryState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setEntryState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setEntryState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())
                                        activity.cacheService.setEntryFlag(uri, true);
                                    else
                                        activity.cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        } // doInBackground()

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; a cancelled task skips the
            // redraw.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    } // CacheSyncTask

    /**
     * Handles the service's playback broadcasts, but only while the service is playing this
     * activity's list; all others are dropped. STATE_CHANGED drives the buttons, the seek bar,
     * blinking and the title, and then redraws the rows so the current row reflects the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; a missing or unknown value
                    // makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is being prepared: take its title from the service, show
                        // pause, and zero the position until playback starts.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused starts the blinking time label; every other state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null)
                                blinkTask.start();
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // A stopped service blanks the title unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same unit as the seek bar maximum, which
                        // updateSeekBar sets from the service's duration.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                }
                else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.NOW_PLAYING_TEXT");
                    // A non-empty text is dropped to blank when the service is stopped and the
                    // title is not no_track, so a stopped player shows no stale text. An empty or
                    // missing text becomes no_track. For example "Song" arriving while stopped
                    // with title "Song" gives "".
                    if (msg != null && msg.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                            msg = "";
                    }
                    else
                        msg = getString(R.string.no_track);

                    setTrackTitle(msg);
                }
                else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                    // Error messages replace the title; a missing message leaves it alone.
                    if (msg != null)
                        setTrackTitle(msg);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current list,
     * apply the saved modes, sync the service and refresh the view and icons. NOT_LOADED falls
     * through to an expand request, and the EXPANDED and ERROR paths stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is swapped: true when the service has no list or
                // holds the same playlist as the old UI list. Only then is the new list handed to
                // the service below. A null service gives false, which keeps the later service
                // calls safe.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist internalPlaylist = Audio48542_PlaylistManager.getCurrentPlaylist();
                if (internalPlaylist != null) {
                    playlist = internalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back through the manager, which also makes the
                    // adopted instance the manager's current playlist.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The list may now match the service, so the seek bar is refreshed and, if
                    // playback is paused, blinking is restarted.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                requestPlaylistExpand();
            else if ("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, made before the expanded list replaces the old one.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist internalPlaylist = Audio48542_PlaylistManager.getCurrentPlaylist();
                if (internalPlaylist != null) {
                    playlist = internalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING is acted
                    // on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio48542_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen (request 50) is handled here. If access is now granted
        // and a choice is pending, the flow resumes through setAsSoundWithPermission, which may
        // still ask for storage permission. Otherwise the choice is dropped. Other codes go
        // straight to the superclass.
        if (requestCode == 50) { // WRITE_SETTINGS
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingSoundType);
            }
            else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio48542_activity_title);

        // Inflate the ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // Inflates the player controls into the stub. NO_ID keeps the id declared by the inflated
        // root instead of giving it the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // Each control is looked up and wired to onClick only if it exists in the inflated layout.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not looked up yet, so it is fetched once per instance.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // A restored track-info item means a fetch was still running, which, like a showing
        // dialog, makes the load below ask for a fresh list with age 0.
        boolean hasRestoredState = savedInstanceState != null;
        boolean hasCompletedTracks = false;
        if (hasRestoredState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                hasCompletedTracks = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            // The explicit autoplay row is honoured only on a fresh create, so a rotation does not
            // start the track again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackOnLoad = savedInstanceState == null && !isFromNotification;

        android.content.ContextWrapper context = this;
        // If the manager is already loading or expanding, no new request is sent. On a fresh
        // create only the flags are recomputed, and the spinner is shown if an expand is running.
        boolean expanding = Audio48542_PlaylistManager.isLoadingOrExpanding(context);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio48542_track_types, R.array.Audio48542_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when track-info state was restored, otherwise one day in milliseconds: 24 * 60
                // * 60 * 1000 = 86,400,000.
                long maxAge = (showingTrackInfo || hasCompletedTracks) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the saved modes and this class's name as id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio48542/playlist_29";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio48542_track_files, R.array.Audio48542_track_titles, R.array.Audio48542_track_descriptions, R.array.Audio48542_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else { // expanding..
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(context, R.array.Audio48542_track_types, R.array.Audio48542_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio48542_PlaylistManager.isExpanding(context))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display monitor = wm.getDefaultDisplay();
        if (monitor != null)
            lastRotationIndex = monitor.getRotation();

        // Starts with theme-derived colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog, whose content onPrepareDialog fills on each
     * show, and 3 is the indeterminate progress dialog whose preparation starts the fetch. Both
     * ways of dismissing dialog 2 clear showingTrackInfo, so it is not saved as showing.
     * Cancelling dialog 3 cancels the running loader and removes the dialog so that it is rebuilt
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int id) {
                                         showingTrackInfo = false;
                                     }
                                 }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar the share item is pinned to the toolbar with an icon; otherwise it
        // is removed.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when an expandable list needs it, and a spin requested
        // earlier is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                showRefreshAction();
        }
        else {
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
     * Cancels any info fetch so its callback does not act on a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // The share text prefers the service's now-playing text while it is prepared,
                // skipping no_track, plus the uri of a remote current item. Without a prepared
                // service it formats the playlist's current item. An empty result falls back to
                // the app name. For example, a prepared service with "Song" and a remote uri gives
                // the listening_to text for "Song", a space, then the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = formatNowPlaying(playlist.getCurrentItem());

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll row first, so that the refreshed list reopens at the same
                // place.
                saveListState();
                requestPlaylistExpand();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // This item only shows the no_current_track toast, whatever the playlist state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The repeat items act only when a playlist exists; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        // Items not handled here reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll row and the play state are saved each time the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every show of a managed dialog, including one restored after recreation. Dialog 2 is
     * filled from the saved texts. For dialog 3 a fetch is started for trackInfoItem, which
     * onCreate may have read back from the saved state.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Skips filling when the dialog is not marked as showing or its view has not been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            final View view = trackInfoView;
            TextView titleView = (TextView)view.findViewById(R.id.title_text);
            if (titleView != null) {
                // A missing or empty title falls back to the track_has_no_title text.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = view.findViewById(R.id.artist_heading);
            View artistLine = view.findViewById(R.id.artist_line);
            TextView artistView = (TextView)view.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together only when its text is
            // non-empty, and hidden together otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistView != null)
                    artistView.setVisibility(View.GONE);
            }

            View albumHeading = view.findViewById(R.id.album_heading);
            View albumLine = view.findViewById(R.id.album_line);
            TextView albumView = (TextView)view.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumView != null)
                    albumView.setVisibility(View.GONE);
            }

            View yearHeading = view.findViewById(R.id.year_heading);
            View yearLine = view.findViewById(R.id.year_line);
            TextView yearView = (TextView)view.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearView != null)
                    yearView.setVisibility(View.GONE);
            }

            View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = view.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)view.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null)
                    shoutcastView.setVisibility(View.GONE);
            }

            View descHeading = view.findViewById(R.id.description_heading);
            View descLine = view.findViewById(R.id.description_line);
            TextView descView = (TextView)view.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null)
                    descHeading.setVisibility(View.VISIBLE);
                if (descLine != null)
                    descLine.setVisibility(View.VISIBLE);
                if (descView != null) {
                    descView.setText(trackInfoDescription);
                    descView.setVisibility(View.VISIBLE);

                    // Scrolling is posted so that it runs after the new text has been laid out;
                    // otherwise the saved offset could exceed the old content height.
                    final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            else {
                if (descHeading != null)
                    descHeading.setVisibility(View.GONE);
                if (descLine != null)
                    descLine.setVisibility(View.GONE);
                if (descView != null)
                    descView.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch a status page through Downloader. Other items read their
                // metadata either from an asset file descriptor or from the stream uri.
                if (item.type.isLiveStream()) {
                    // A live item is only fetched when its uri is non-null and differs from
                    // lastBadHtml. Otherwise the dialog opens with TrackResult.empty(), which
                    // leaves the shoutcast section hidden.
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Downloader.DownloadListener2 listener = new Downloader.DownloadListener2() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // A status page that can't be reached (-1) or isn't one (-3) is
                                // remembered, so it is not asked again.
                                if (errorCode == -3 || errorCode == -1)
                                    lastBadHtml = url;
                            }
                        };

                        // The downloader is stored as trackInfoTask, so cancelling the progress
                        // dialog or destroying the activity can stop it.
                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else { // !(item.type.isLiveStream())
                    trackInfoItem = item;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onResult(TrackResult tracks) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            showTrackInfo(item, tracks);
                        }
                    };

                    // Assets are opened under the playlist folder when one is set, for example
                    // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        String trackTitle = item.title != null ? item.title : item.uri;
                                        String msg = getString(R.string.unable_to_load_track_info, trackTitle);

                                        showToast(msg);
                                    }
                                });
                        }
                    }
                    else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed and an error toast is
                // shown.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            String trackTitle = "Error";
                            String msg = getString(R.string.unable_to_load_track_info, trackTitle);

                            showToast(msg);
                        }
                    });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
     * opens on the active choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subitem = menu.findItem(R.id.shuffle_mode);
        if (subitem != null) {
            SubMenu submenu = subitem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subitemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subitem = submenu.findItem(subitemId);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        subitem = menu.findItem(R.id.repeat_mode);
        if (subitem != null) {
            SubMenu submenu = subitem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subitemId;
                // Unknown repeat values check the off entry.
                switch (repeatMode) {
                    case OFF:
                    default:
                        subitemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subitemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subitemId = R.id.repeat_mode_all;
                        break;
                }

                subitem = submenu.findItem(subitemId);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are this activity's storage requests. On grant the stored row is set as the
     * matching sound; a denial does nothing more. The pending choice is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (reqCode) {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
                if (granted)
                    setTrackAsSound(pendingSoundType, android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
                if (granted)
                    setTrackAsSound(pendingSoundType, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
                if (granted)
                    setTrackAsSound(pendingSoundType, android.media.RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(reqCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on restart: an EXPANDED status triggers a new
        // expand and SAVED a load with a one-day age limit; any other status leaves the list
        // alone.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio48542_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                requestPlaylistExpand();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that a configuration change is keeping state; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads back. The dialog's scroll offset is
     * captured only while the dialog is showing, and otherwise the last known value is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is reread on every start, so preference changes made elsewhere
        // take effect.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with a START action and player type 0 unless a binding exists or is pending;
        // playbackConnection completes the setup.
        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;
            Intent startIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the seek bar up to date with whatever service reference is held at this point.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio48542_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the binding completed or is still connecting, so that no connection
        // outlives the visible period.
        if (serviceBound || serviceConnecting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceConnecting = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so that they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A title colour of -1 leaves the controls' background unchanged. The accent is passed on,
     * where -1 again means theme-derived colours.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int accentColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            // Play hands the UI list to the service and asks for its current index, or 0 when
            // there is no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.prev) {
                // When the service plays this list the service moves to the previous track;
                // otherwise only the UI list's selection moves and the rows are redrawn.
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position placed there by onCreateItemContextMenu and the group id
     * selects the action. A position of -1 and unknown groups go to the superclass; every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // The sound entries first make sure write-settings access exists (API 23 and up),
                // then go through the storage permission flow.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    // Shares the formatted text for the chosen row, falling back to the app name
                    // when that text is empty.
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String message = formatNowPlaying(selectedItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (share != null)
                            startActivity(share);
                    }
                    break;
                // Remembers the row and shows progress dialog 3; preparing that dialog starts the
                // info fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play. A PLAY intent for this row, with the playlist id, the
                // manager prefix, the title and a pending load intent for the saved list, is
                // wrapped in a PendingIntent for the cache service to fire once the file is ready.
                // Each PendingIntent takes a fresh request code from IdGenerator, so the two do
                // not replace each other. The bound cache service is used when present, otherwise
                // a DOWNLOAD intent starts it.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int startPlayRequestCode = IdGenerator.next();
                            int startPlayIndex = position;
                            Playlist startPlayPlaylist = playlist;
                            String startPlayTitle = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", startPlayIndex);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);

                            if (startPlayPlaylist != null)
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", startPlayPlaylist.id);
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", Audio48542_PlaylistManager.getActionPrefix());

                            if (startPlayTitle != null && !startPlayTitle.isEmpty())
                                intent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", startPlayTitle);

                            Intent loadIntent = Audio48542_PlaylistManager.createLoadIntent(this, "Audio48542_playlist.json");
                            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, startPlayRequestCode, intent, 0);
                            if (autoPlayIntent != null) {
                                if (cacheService != null)
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only: the bound cache service is used, or a DOWNLOAD intent with
                // autoplay off when it is not bound. Live and non-downloadable rows are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else
                                cacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                case 15: {
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart only act when the service plays this list and
                        // playlist.isCurrentIndex(position) holds for the chosen row.
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 0;
                            audioService.setPlayFromCache(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 0;
                            audioService.setPlayFromCache(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // When this row is playing on this list, playback seeks to 0. The cache entry's
                // integer for the row's uri is set to 0 whether or not it plays, provided the
                // cache service is bound. The rows are redrawn only if something changed.
                case 18: { // restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isPlaying) {
                            audioService.playerType = 0;
                            audioService.setPlayFromCache(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setEntryInt(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setEntryInt(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached file, directly through the bound service or through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else
                                cacheService.deleteCachedFile(audioItem.uri);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The seek bar is always looked up again here, because onStop drops the cached reference. When
     * the service plays this list the bar is enabled, and once prepared it gets the duration,
     * position and times, a position of -1 showing as 0:00. The periodic updater is scheduled
     * while playing. Otherwise the bar is disabled, times reset, the title shows no_track and the
     * rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is used only when no title view is cached, no status
                    // exists or the status is no_track, so a message already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getCurrentPosition();

                    String currentTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.formatTime(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String trackTime = duration != -1 ? TimeFormatter.formatTime(duration) : "0:00";
                    setTotalTimeText(trackTime);

                    // progressUpdater reschedules itself every 1000 ms while the service keeps
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                // A new listener replaces the previous one on each call. Dragging seeks only while
                // this list is still the one playing, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar volumeBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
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
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect the service is pointed at the shared audio_cache.dat file and then merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio48542_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheCallback = null;
        }
    };

    /**
     * On connect the UI is brought in line with the service: seek bar, blinking when paused, and
     * the playlist sync and autostart below, followed by the mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null)
                    blinkTask.start();
            }

            // Sync the bound service's playlist with the UI's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes the UI list. A service holding the
                // same playlist keeps its instance, which the UI and adapter then adopt so that
                // both share index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setPlayFromCache(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit AutoPlayTrack index takes precedence over the first-track autostart.
                // Both are cleared, so refreshPlaylistView will not start a track again. As there,
                // a track starts only when the service is stopped, or paused on a different list.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // With no UI playlist yet this block is skipped, and refreshPlaylistView performs
                // the autostart after the list arrives.
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    if (mayAutoPlay)
                        playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the timer and forces
     * the label visible, so that it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position and updates the bar and label. It reposts itself after 1000 ms
     * only while the service is still playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.formatTime(seekPosition);
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The current UI list must be set as the manager's current playlist before the SAVE intent
     * starts, because the intent carries only the file name and the manager saves its current
     * playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio48542.PlaylistManager.action.SAVE", null, this, Audio48542_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio48542_playlist.json");
        Audio48542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

}
