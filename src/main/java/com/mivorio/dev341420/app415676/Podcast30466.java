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
 * The adapter callbacks come back here because updateAdapter passes this activity to
 * PlaylistAdapter2 three times: for item clicks, for context menus and for the ad and toolbar
 * swatch listeners.
 */
public class Podcast30466 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {
	/**
	 * Static, so all instances of this screen share one helper; isParentReachable asks it whether
	 * the "material" parent can be reached.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	/**
	 * While true, onCreateItemContextMenu offers the Download and Download-and-play entries for
	 * remote items whose cache state allows a new download.
	 */
	private static boolean analyticsEnabled = true;
	
	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
	 * the receiver from being registered twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It selects
	 * between loading through the manager and building directly in onCreate, it decides whether
	 * onStop saves the list and onRestart reloads it, and it is kept across recreation under
	 * "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate on a fresh start that did not come from the notification. It is consumed by
	 * updateAdapter or onServiceConnected, whichever first has both a playlist and a bound
	 * service, and it starts track 0.
	 */
	private boolean autoStartPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
     * expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while refresh progress must be shown but the menu item does not exist yet;
     * onCreateOptionsMenu sees it and expands the item.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh start; -1 means no request. It
	 * takes priority over autoStartPending.
	 */
	private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is meant to be shown; its OK button and cancel clear
     * it, and it survives recreation under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Scroll offset of the description in the track info dialog. onSaveInstanceState reads it from
	 * the view, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
    /**
     * The trackInfo strings hold exactly what dialog 2 displays. setTrackInfo fills them, and they
     * are kept in the instance state so the dialog can be rebuilt after recreation without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null onSaveInstanceState stores it, so
     * after recreation onCreate can tell that the fetch or dialog is still wanted.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel and onDestroy cancel it through this
     * reference.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * A uri compared by isNewHtml: a live stream whose uri equals it is not downloaded again. The
     * volatile keyword makes writes from other threads visible here.
     */
    volatile String lastBadHtml;
    private String statusText;
    private int toolbarSwatch;
    /**
     * -1 means unset and is filled from AppInfo.getAppNameId in onCreate.
     */
    int appNameId = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest selectedItem;
	
	/**
	 * Receiver for SetRingtoneService results, registered in onStart and removed in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The ringtone kind (1 ringtone, 2 notification, 3 alarm) that is waiting on a permission; -1
	 * means none. It doubles as the requestCode of requestPermissions, so
	 * onRequestPermissionsResult switches on the same values.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index that belongs to pendingRequestCode; -1 means none. Both fields are set and
	 * cleared together.
	 */
	private int pendingRequestGroup = -1;

	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that quick repeated repeat-mode taps replace the text instead of
	 * stacking messages.
	 */
	private Toast statusToast = null;
	private int ignoredTrackIndex = -536870913;
	private int ignoredSeekPosition = -536870913;

	/**
	 * audioBound is set only once the connection reports in, while audioBindRequested is set
	 * before bindService. onStart checks both so it does not bind twice while a bind is in flight,
	 * and onStop unbinds when either is set.
	 */
	private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Each of these three flags gates its ringtone action in onContextItemSelected; while a flag
     * is false, selecting that action does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * contextShareEnabled gates the per-row share item and its handler; optionsShareEnabled keeps
     * or removes the share item of the options menu.
     */
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * audioCacheStarting is set when the cache service is started and bound; onStop clears both
	 * flags and unbinds if either is set.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarting;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Looked up lazily by showStatusText. It is nulled in playTrack and onStop so the next use
	 * finds the view again.
	 */
	private TextView titleView;
	private TextView timeCurrentView;
	private boolean blinkVisible = false;
	private SeekBar seekBar;

    /**
     * A no-argument Handler binds to the looper of the thread that creates it, which for an
     * activity is the main thread, so runnables posted here may touch views.
     */
    private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

    /**
     * Starts or continues setting track trackIndex as a ringtone (1), notification (2) or alarm
     * (3) sound. The request is stored in the pending fields first, because the permission result
     * arrives later in onRequestPermissionsResult, which reads pendingRequestGroup. If permission
     * is missing, either a rationale dialog asks first or the system prompt is shown at once, with
     * the ringtone kind as requestCode. If it is granted, the sound is set now; for example (2, 5)
     * calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestGroup = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                                        PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button sends the same permission request that the else
                // branch sends directly.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                            new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time instead of the argument,
                                // so the code stays tied to the stored request.
                                ActivityCompat.requestPermissions(Podcast30466.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than OK abandons the request; clearing the
                                // pending fields makes a later onActivityResult or permission
                                // result do nothing with them.
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }
                });
            }
            else {
                // No explanation needed, request for permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
		else {
            // Permission already held: the kind is mapped to its RingtoneManager constant. An
            // unknown kind sets nothing but still clears the pending request below.
            int ringtoneTypes;
            switch (ringtoneType) {
                case 1:
                    ringtoneTypes = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, ringtoneTypes);
                    break;

                case 2:
                    ringtoneTypes = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, ringtoneTypes);
                    break;

                case 3:
                    ringtoneTypes = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, ringtoneTypes);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestGroup = -1;
        }
    }

    /**
     * Asks Podcast30466_PlaylistManager to read the saved playlist JSON file. maxAgeMillis is
     * 86400000 (24 hours) from onCreate and onRestart, or 0 while track info is shown or pending.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.action.LOAD", null,
                                this, Podcast30466_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30466_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * Builds the AudioService PLAY intent for one track, with the track index, player type 2, the
	 * playlist id when there is a list, the manager's action prefix and a non-empty title. It also
	 * attaches a PendingIntent wrapping the manager's load intent for the same JSON file, with a
	 * request code from IdGenerator.next().
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
                                                int index, String title) {
		Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY",
                    null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30466_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
        }

		Intent loadIntent = Podcast30466_PlaylistManager.createLoadIntent(context,
                "Podcast30466_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
		        PendingIntent.getService(context, IdGenerator.next(),
                                    loadIntent, 0));

		return intent;
	}

	/**
	 * Wraps the play intent so another component can fire it later. The Download-and-play menu
	 * action passes it to the cache service, which receives it as the autoplay intent.
	 */
	static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist,
                                                int index, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Returns "podcast_event": the lower-cased type name plus "_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

    // setRepeatMode may be called when audio isn't running
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the bound service, to this screen's list and to preferences, in that
        // order; each step is skipped when its target is missing.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the stored mode is on
        // disk before the toast shows.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message, as passed by the options menu, changes the mode without any
        // toast.
        if ((message != null && message.length() > 0)
                        && message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Fills the dialog strings from an item and its stream metadata. When metadata is present and
     * is not the shared TrackResult.empty() instance (compared by reference), the song title
     * follows the item title after a blank line, so "News" and "Intro" give "News", a blank line,
     * then "Intro". A five-line status block (online state, listeners, peak, maximum, bitrate) is
     * also built. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem audioItem, TrackResult metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Completes an info fetch. The task and item are cleared at once so a state save no longer
     * records a fetch in progress. The dialog work is posted to the main-thread handler: it drops
     * the progress dialog (3), fills the fields, resets the scroll and shows the info dialog (2).
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

	/**
	 * Gives a newly loaded list to the bound service. If the service is playing another copy of
	 * the same playlist, the playing position and playback state are carried into the new copy. If
	 * the service holds a list that neither matches this screen's list nor is the same playlist,
	 * nothing is handed over. A service with no list gets the new one as it is.
	 */
	private void savePlaylistAfterChange(Playlist savedPlaylist) {
		if (audioService != null && savedPlaylist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list already matches this screen's list, the index step is
				// skipped and only the playback state is copied.
				if (!playingPlaylist.matches(playlist)) {
					if (!playingPlaylist.isSamePlaylist(savedPlaylist)) {
						// the current playlist isn't one we need to save
						return;
					}

					// update the playlist last loaded to match the playing playlist
					int playingTrack = playingPlaylist.getCurrentIndex();
					// The playing list's index is trusted only while it points, in the new list, at
					// the service's current item. Otherwise the item is looked up in the new list,
					// first as an item and then by uri.
					if (playingTrack == -1 || !savedPlaylist.isValidIndex(playingTrack)
							|| !AudioItem.areSame(
									savedPlaylist.getItem(playingTrack),
									audioService.getCurrentItem())) {
						// Example: the service plays the episode at index 3, and the new list has
						// that episode at index 5 because items were added. Index 3 then points at
						// another item, so indexOf finds 5, or indexOfUri finds it when the item
						// object differs.
						playingTrack = -1;
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playingTrack = savedPlaylist.indexOf(item);
							if (playingTrack == -1) {
								playingTrack = savedPlaylist.indexOfUri(item.uri);
							}
						}
					}

					// Only a valid index is stored; if the episode is not in the new list, the
					// list keeps its own current index.
					if (savedPlaylist.isValidIndex(playingTrack)) {
						savedPlaylist.setCurrentIndex(playingTrack);
					}
				}

				savedPlaylist.playbackState = audioService.getState();
			}

			// Player type 2 is the value this screen uses in every service call and intent.
			audioService.setPlaylist(savedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The SAVE intent carries only the filename; the list itself is passed through the manager's
	 * static setLoadedPlaylist, so it is set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.action.SAVE", null,
                                        this, Podcast30466_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30466_playlist.json");

		Podcast30466_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

    /**
     * The repeat mode applied to every list the manager delivers, and the fallback for the repeat
     * button when there is no playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

	/**
	 * Maps a RingtoneManager type to its display name for the failure toasts of setRingtone. Any
	 * other value throws IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int stringRes;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			stringRes = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringRes = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
		}
		return getString(stringRes);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. An empty list with this
	 * screen's key and modes is placed in the manager's static holder, then EXPAND is sent with
	 * the ids of the four resource arrays and SAVE_AFTER_EXPANDING. The result arrives as
	 * PLAYLIST_EXPANDED, and the refresh progress shows until then.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.action.EXPAND", null,
                                        getApplicationContext(), Podcast30466_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must stay the same key as the playlist built in onCreate.
        expander.key = "Podcast30466/podcast_playlist_23";
        // MANUAL load mode, the detail class name and the modes must match the values onCreate
        // sets, so both paths produce the same playlist.
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30466_Episode";
		Podcast30466_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Podcast30466_track_files);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Podcast30466_track_titles);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Podcast30466_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Podcast30466_track_types);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30466_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        showRefreshAction();
	}

	/**
	 * Connects the current playlist to the list view. The first call creates the adapter with the
	 * cache service, possibly null; later calls swap in the new list and attach the cache once it
	 * exists. The saved scroll position is then restored, and a pending auto-play runs once both
	 * the list and the service exist.
	 */
	private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(this, this,
                                        this, playlist, audioCacheService,
                                            R.layout.podcast_list_row_podcast30466));
		}
		else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// An explicit track wins over the plain auto-start. A track starts only when the
			// service is stopped, or paused on another playlist; the flags are cleared either way.
			// Example: AutoPlayTrack 4 with the service stopped plays track 4, but with the
			// service already playing this list nothing starts and the request is dropped.
			if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
                        || (audioService.isPaused()
                                && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			}
			else if (autoStartPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
                        || (audioService.isPaused()
                                && !same)) {
					playTrack(0);
				}
				autoStartPending = false;
			}
		}
	}

	/**
	 * Starts playback of one row. The index is set on the list, and the item is read through the
	 * adapter, so the adapter must already exist. Nothing is sent when there is no item or no
	 * bound service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		} else {
			audioItem = null;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			// Lets the service use a downloaded copy of the file when the cache has one.
			audioService.setPlayFromCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
			// Resumes from the saved position: a stored 90000 sends SEEK_TO 90000, a negative
			// value sends no SEEK_TO, and a rewound entry at 0 sends SEEK_TO 0.
			if (audioCacheService != null) {
				// resume from the last saved position
				int position = audioCacheService.getEntryInt(audioItem.uri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			// The title view may belong to a stale layout, so the next showStatusText looks it up
			// again.
			titleView = null;
			// Binding with the same play intent makes the connection callback run later, which
			// hands the service reference back to this screen.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Finds the time view on first use; when the layout lacks it, the text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Builds the share text for an item: the title, then, when any is present, artist, album and
	 * year in parentheses, separated by commas, then a space and the uri, all wrapped by
	 * R.string.listening_to. For example, title "Ep 1", artist "Host" and album "Show" give "Ep 1
	 * (Host, Show) " followed by the uri. A year is parsed by DateParser and shown as an
	 * abbreviated date. With no title, the uri alone is used; with neither title nor uri, the
	 * result is "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String titleString = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (hasYear) {
							Date yearDate = DateParser.parse(trackYear);
							trackTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasYear) {
							Date yearDate = DateParser.parse(trackYear);
							trackTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear) {
						Date yearDate = DateParser.parse(trackYear);
						trackTitle += DateUtils.formatDateTime(this, yearDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackTitle += ")";
				}
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += audioItem.uri;
				titleString = trackTitle;
			}
			else {
				String trackUrl = audioItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					titleString = audioItem.uri;
				}
			}
		}

		titleString =  titleString.length() > 0 ? getString(R.string.listening_to, titleString) : "";

		return titleString;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent navigation depends on the shared helper's "material" check.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activities are the class names listed in
		// R.array.activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
        // onCreate later looks up R.id.recycler and R.id.contentAdLayout, so this layout must
        // contain both.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30466_activity_title);
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service is playing this
     * screen's playlist. STATE_CHANGED redraws all rows, POSITION_CHANGED moves the seek bar and
     * the time text, and ERROR shows its message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the intent doesn't refer to the currently-playing playlist,
            //    there's nothing more to do.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop; while it is null, position broadcasts are ignored.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    // TimeFormatter turns the position into the text shown next to the seek bar.
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED"
                                        .equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    showStatusText(errorString);
                }
            }

        }
    }

	/**
	 * True when there is no TelephonyManager or the phone type is anything but NONE. setRingtone
	 * refuses the ringtone type when this is false.
	 */
	private boolean isCellularAvailable() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps a remote uri to its local cache path and checks that the file exists. It returns false
	 * when the service is missing or the path is null or empty.
	 */
	private boolean isFileCached(AudioCacheService cacheService, String path) {
		boolean result = false;
		if (cacheService != null) {
			if (path != null && path.length() > 0) {
				String localPath = cacheService.getFilePath(path);
				File localFile = new File(localPath);
				result = localFile.exists();
			}
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		// Some storage states still allow reads, but only MEDIA_MOUNTED counts here, because
		// setting a sound needs storage mounted for writing.
		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mediaMounted;
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so the result is true; from API
	 * 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Restarts the cache reconciliation. It runs after each service connection and after each
	 * LOADED cache broadcast, so it sees whichever data arrived last. cancel(true) on the old task
	 * lets its loop stop at the next isCancelled check.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	// Shows the refresh progress now, or once the menu item exists
	private void showRefreshAction() {
		// Example: onCreate calls this while a refresh is running, before the menu exists, so
		// refreshInProgress becomes true. onCreateOptionsMenu then sees the flag, calls again,
		// expands the item and clears the flag.
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshInProgress = pending;
	}

	/**
	 * Called when expansion finishes or fails, and in onStop; clearing the flag keeps a later menu
	 * rebuild from showing the progress again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}
	
    /**
     * Turns AudioCacheService broadcasts into UI updates. STATUS_CHANGE redraws all rows. DELETED
     * shows a toast only for uris in this playlist. LOADED restarts the sync and redraws when
     * either of the two cache files opened by this screen finishes loading. ERROR shows a
     * non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
            	String uri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
            	if (uri != null && uri.length() > 0) {
            		if (playlist != null) {
            			if (playlist.indexOfUri(uri) != -1) {
			            	Toast.makeText(Podcast30466.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            			}
            		}
            	}
            }
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
                if (filename != null) {
                	// These are the same two files cacheServiceConnection and onStart select and
                	// merge: the shared cache file and this screen's own file.
                	if (filename.equals("audio_cache.dat")
                				|| filename.equals("Podcast30466_cache.dat")) {
                		startCacheSync();

                		RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                	}
                }
            }
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to update
			}
            else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
                if (errorString != null && errorString.length() > 0) {
                    Toast.makeText(Podcast30466.this, errorString, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

	/**
	 * Returns the shuffle mode given to every playlist built, refreshed or loaded by this screen;
	 * the local starts as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playbackMode
            = Playlist.ShuffleMode.SEQUENTIAL;
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            }
            else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    /**
     * Connects this screen to AudioService. The service object comes from the binder's serviceRef.
     * Then the playlists are reconciled, the cache sync starts, any pending auto-play runs, and
     * the menu is rebuilt so goto_current_track reflects the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty copy of the same playlist, that copy replaces
                // this screen's list, so its current index and state show here. An empty or
                // missing service list is replaced by this screen's list. A non-empty, different
                // list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean same = playlist.isSamePlaylist(servicePlaylist);
                    if (same) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setPlayFromCache(true);

                        PlaylistAdapter2 adapter =
                                (PlaylistAdapter2)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayFromCache(true);
                }

                startCacheSync();

                // Auto-play is handled here and in updateAdapter because the playlist load and the
                // service binding can finish in either order. Whichever runs first clears the
                // flags, so the track starts only once. As in updateAdapter, a track starts only if
                // the service is stopped, or paused on a different playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused()
                                && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };

	/**
	 * Connects this screen to AudioCacheService. The shared cache file is selected, then this
	 * screen's own file is merged into it, which later produces a LOADED broadcast.
	 * Play-from-cache is enabled when the service is on this playlist, the adapter gets the cache,
	 * and a sync starts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			audioCacheBound = true;
			
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast30466_cache.dat");

			if (audioService != null) {
				if (playlist != null 
						&& playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setPlayFromCache(true);
				}
			}

			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The adapter loses its cache so rows stop reading entries from the departed service.
			audioCacheBound = false;
			selectedItem = null;

            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheRequest) null);
            }
        }
	};

	/**
	 * The text is kept in statusText, so onSaveInstanceState can store it and onCreate can show it
	 * again.
	 */
	private void showStatusText(String text) {
		statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}
    
	/**
	 * Each run flips the time view between visible and invisible, which makes it blink; nothing
	 * happens while the view has not been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    	@Override
    	public void run() {
    		if (timeCurrentView != null) {
    			if (blinkVisible) {
    				timeCurrentView.setVisibility(View.VISIBLE);
    			}
    			else {
    				timeCurrentView.setVisibility(View.INVISIBLE);
    			}
    			
    			blinkVisible = !blinkVisible;
    		}
    	}
	});

	/**
	 * Copies the service's position into the seek bar and time text. A position of -1 shows
	 * "0:00". While the service is playing, the runnable reposts itself on the seek bar every 1000
	 * ms, so the updates stop once playback pauses or seekBar is nulled.
	 */
	private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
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
    		}
    	}
	};

	/**
	 * Checks conditions in order and stops at the first failure with a long toast: storage
	 * mounted, playlist loaded, valid index, not a live stream, and for the ringtone type a phone
	 * radio. Notification and alarm sounds skip the radio check. On success SetRingtoneService
	 * receives the item, the playlist folder and the type, and reports back through broadcasts.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. onPrepareDialog downloads live stream
	 * metadata only when this holds.
	 */
	private boolean isNewHtml(String bodyHtml) {
		return bodyHtml != null
                && !bodyHtml.equals(lastBadHtml);
	}

    /**
     * Both buttons share one click listener, so the listener must switch on the button id; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                clickListener)
            .setNegativeButton(android.R.string.cancel,
                    clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The same LocalBroadcastManager instance is used in onStart and onStop, so receivers are
		// removed from the manager they were registered with.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30466_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Keeps a value that is already set; otherwise AppInfo resolves the name resource used in
        // share texts.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean needTrackInfo = false;

		// Restores the dialog, status and refresh state that onSaveInstanceState stores, using the
		// same keys.
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the dialog was open or a fetch was in progress before recreation.
            needTrackInfo = showingTrackInfo || (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
			    showStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh start reads the extra, so a rotation does not restart a track that was
			// chosen earlier.
			autoPlayTrack = savedInstanceState == null
			        ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
		    
		    // No auto play when the activity was started from the notification.
		    fromNotification = intent.getBooleanExtra(
		            "fromNotification", false);
		}

		autoStartPending = savedInstanceState == null
		                                && !fromNotification;

		// If the playlist manager is running, don't try to request anything.
		if (!Podcast30466_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is loaded from the manager's saved file and shown when
            // PLAYLIST_LOADED arrives. Otherwise the list is built now from the four resource
            // arrays and shown right away.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30466_track_types,
                    R.array.Podcast30466_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // While track info is shown or pending, accept the saved file of any age.
                long maxAge = showingTrackInfo || needTrackInfo
                        ? 0 : 86400000L;
                // Example: on a fresh start without the dialog, the saved file is accepted only if
                // it is at most 86400000 ms (one day) old.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Podcast30466/podcast_playlist_23";
                expander = expander
                        .fromResources(this,
                                R.array.Podcast30466_track_files,
                                R.array.Podcast30466_track_titles,
                                R.array.Podcast30466_track_descriptions,
                                R.array.Podcast30466_track_types);
				expander.loadMode = Playlist.LoadMode.MANUAL;
				expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30466_Episode";
                playlist = expander.build();
			    updateAdapter();
            }
        }
		else { // Playlist manager is working
            // With saved state, playlistExpandable was restored above; on a fresh start it is
            // derived from the arrays, and needRefresh follows it.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast30466_track_types,
                        R.array.Podcast30466_track_files);
            }
            // A running expansion shows its progress; until the menu exists, showRefreshAction
            // only records that progress is wanted.
            if (Podcast30466_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// getDefaultDisplay can return null, so the rotation stays -1 in that case.
		if (display != null) {
            lastRotation = display.getRotation();
		}
	}

    /**
     * Creates the two managed dialogs. Id 2 is the track info dialog: its inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and its OK button and cancel
     * clear showingTrackInfo. Id 3 is the indeterminate progress dialog shown during an info
     * fetch; cancelling it cancels the fetch and removes the dialog so the next showDialog(3)
     * creates a new one. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                dialog = trackInfoDialog;
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running; with no task, a cancel just closes
                        // the dialog.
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
                break;

        }

        return dialog;
    }

    // Shows a heading, divider and text of the track info dialog only when there is text
    private void showInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // Null and empty values both hide all three views; a view missing from the layout is
        // skipped.
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs before each showing of a managed dialog. For id 2, the dialog views are filled from the
     * trackInfo fields: the title falls back to R.string.track_has_no_title, and each section is
     * shown or hidden by its value. For id 3, the fetch described below is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be visible or its view has not
            // been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is handled inline instead of through showInfoSection because it
                // also restores the scroll offset.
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
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == 3) {
            // Opening dialog 3 starts the fetch for trackInfoItem. Live streams get shoutcast
            // metadata, assets are read through a file descriptor, and other items go to
            // StreamTrackInfoTask. With no item, the progress dialog is simply dismissed.
            final AudioItem requestedItem = trackInfoItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is not downloaded again; the
                    // dialog opens with no stream metadata.
                    if (isNewHtml(requestedItem.uri)) {
                        trackInfoItem = requestedItem;
                        Downloader task = new Downloader(new Podcast30466DownloadListener(this, requestedItem));
                        trackInfoTask = task;
                        task.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    showTrackInfo(requestedItem, TrackResult.empty());
                    return;
                }
                // trackInfoItem stays set while the task runs, so a recreation in the meantime can
                // resume the dialog.
                trackInfoItem = requestedItem;
                TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                    @Override
                    public void onResult(TrackResult metadata) {
                        showTrackInfo(requestedItem, metadata);
                    }
                };
                if (requestedItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new Podcast30466TrackInfoListener(this, requestedItem));
                    trackInfoTask = task;
                    try {
                        String uri = requestedItem.uri;
                        // Assets are opened relative to the playlist folder: folder "audio" and
                        // uri "ep1.mp3" open "audio/ep1.mp3", and a null or empty folder opens the
                        // uri itself.
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new android.content.res.AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Podcast30466ShowInfoTask(this, requestedItem));
                        }
                        return;
                    }
                }
                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{requestedItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed on a later main-thread turn
            // instead of during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

	@Override
	public void onDestroy() {
        // Cancelling here keeps a late fetch result from opening a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

		trackInfoItem = null;
		audioService = null;

        super.onDestroy();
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
	 * Handles the per-row context menu: the item id is the track index and the group id is the
	 * action, as added in onCreateItemContextMenu. An id of -1 and unknown groups go to the
	 * superclass; every handled group returns true, even when its action did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: // ringtone
			{
				// Setting a sound needs two grants in turn: write-settings first, through
				// requestWriteSettings and onActivityResult, then storage, through
				// requestStoragePermission.
				if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    }
					else {
                        requestWriteSettings(1, trackIndex);
                    }
				}
			}
			break;

			case 2: // notification
            {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    }
					else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
            }
            break;

			case 3: // alarm
			{
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					}
					else {
						requestWriteSettings(3, trackIndex);
					}
				}
			}
			break;

			case 4: // share
			{
			    if (contextShareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String titleString = buildNowPlayingText(audioItem);
                            // An item without title or uri is shared as "listening to" plus the
                            // app name.
                            if (titleString.length() == 0) {
                                titleString = getString(R.string.listening_to,
                                                            AppInfo.getAppName(this, appNameId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, titleString);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
			}
			break;
			
			case 6: // show info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // onPrepareDialog reads trackInfoItem to pick the fetch, so it must be set
                        // before showDialog(3).
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
				}
                break;

            case 11: // Download and Play
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Download and play: a fresh request code keeps this play
                            // PendingIntent apart from others. A bound cache receives it directly;
                            // otherwise it goes in the DOWNLOAD intent's autoplay extras, so the
                            // cache service can start playback when the file arrives.
                            int requestCode = IdGenerator.next();

                            PendingIntent intent = buildPendingPlayIntent(this,
                                                                    playlist, trackIndex,
                                                        audioItem.title, requestCode);
                            if (intent != null) {
    							if (audioCacheService != null) {
    								audioCacheService.startDownload(audioItem.uri, false, true, intent);
    							}
    							else {
    								Intent cacheIntent = new Intent(
                                            "com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                                            null,
    										getApplicationContext(), AudioCacheService.class);
    								cacheIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
    								cacheIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
    								cacheIntent.putExtra(
                                            "com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", intent);
    								startService(cacheIntent);
    							}

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
    						}
                            else {
                                Toast.makeText(Podcast30466.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
    					}
                    }
                }
			}
			break;
			
			case 12: // Download
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
                    // Plain download: the same two routes as above, without autoplay. Live streams
                    // and local items are skipped.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
    						if (audioCacheService != null) {
    							audioCacheService.downloadFile(audioItem.uri, false);
    						}
    						else {
    							Intent cacheIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
    									getApplicationContext(), AudioCacheService.class);
    							cacheIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
    							cacheIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
    							startService(cacheIntent);
    						}
    					}	
                    }
                }
			}
			break;
			
			case 13: // Cancel
			{
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
				}
			}
			break;
			
			case 14: // Stream
			case 15: // Play
			{
				// Stream and Play share playTrack; the service decides between the cached file and
				// streaming.
				playTrack(trackIndex);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			break;
			
			case 16: // Pause
			{
				// Pause and Stop act only when the service is on this playlist and the row is its
				// current track; otherwise the selection is ignored.
				boolean same = false;

				if (audioService != null && playlist != null) {
					same = playlist.isSamePlaylist(audioService.getPlaylist());
                    same = same && playlist.isCurrentIndex(trackIndex);
				}
				
				if (same) {
					audioService.playerType = 2;
					audioService.setPlayFromCache(true);
					Intent intent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
			case 17: // Stop
			{
				boolean same = false;

				if (audioService != null && playlist != null) {
					same = playlist.isSamePlaylist(audioService.getPlaylist());
                    same = same && playlist.isCurrentIndex(trackIndex);
				}
				
				if (same) {
					audioService.playerType = 2;
					audioService.setPlayFromCache(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 18: // Rewind
			{
                // Rewind: on the playing row the service seeks to 0; on any row the saved position
                // becomes 0. Example: an entry saved at 90000 becomes 0, so the next playTrack
                // sends SEEK_TO 0 and starts from the beginning.
                if (audioService != null && playlist != null) {
                    boolean stream = playlist.isSamePlaylist(audioService.getPlaylist());
                    stream = stream && playlist.isCurrentIndex(trackIndex);
                    boolean dirty = false;

                    if (stream) {
                        audioService.playerType = 2;
                        audioService.setPlayFromCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(trackIndex), 0);
                        }
                        dirty = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setEntryInt(playlist.getUri(trackIndex), 0);
                        dirty = true;
                    }
                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
			}
			break;

			// Deleting goes through the bound cache or, without it, through a DELETE intent; the
			// cache's DELETED broadcast then shows the toast.
			case 19: // Delete downloaded file
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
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
     * The requestCode is the ringtone kind chosen in requestStoragePermission. A grant sets the
     * sound for the stored track index. An empty result array, given when the prompt is dismissed,
     * counts as a denial. The pending request is cleared in every case, including unknown codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
        int ringtoneTypes;
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneTypes = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingRequestGroup, ringtoneTypes);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneTypes = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingRequestGroup, ringtoneTypes);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneTypes = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingRequestGroup, ringtoneTypes);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

	/**
	 * Asks the user to let the app change system settings. OK opens the system write-settings
	 * screen for this package with request code 50; any other answer or a cancel drops the pending
	 * request. The flow continues in onActivityResult.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingRequestGroup = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestGroup = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestGroup = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is ignored; canWriteSettings is asked again instead.
		// If the grant is now present, the stored request continues into the storage permission
		// step; if not, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestGroup != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestGroup);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestGroup = -1;
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
	    super.onPause();

		// Saves the list scroll position and playback state, which updateAdapter restores.
		saveListState();

        // This is set again during onRetainCustomNonConfigurationInstance
        retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // Only expandable playlists are reloaded here. A finished expansion (EXPANDED) starts a
        // new refresh, a SAVED status reloads the file if at most one day old, and other statuses
        // leave the list alone.
        if (playlistExpandable) {
			AdManager.onActivityRestart();

            PlaylistStatus status = Podcast30466_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
			}
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the in-flight item lets onCreate see after recreation that a fetch or dialog is
        // still wanted.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog view only while it is shown; otherwise
        // the stored value is the last one kept.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible only when the service plays this playlist and the list
		// has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean same = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				same = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			item.setVisible(same && trackIndex != -1);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed when sharing is
        // disabled.
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A refresh that started before the
        // menu existed shows its progress now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	/**
	 * Handles the options menu. Actions that open a screen set intent, which is started after the
	 * switch. Items left unhandled fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		Intent intent = null;
		switch (id) {
		case R.id.goto_current_track:
			{
				handled = true;
				boolean same = false;
				int trackIndex = -1;
				if (playlist != null && audioService != null) {
					same = playlist.isSamePlaylist(audioService.getPlaylist());
					trackIndex = playlist.getCurrentIndex();
				}
				if (same && trackIndex != -1){
					intent = new Intent(this,
                            Podcast30466_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);

					// The episode screen reads the list from the manager's static holder, as it
					// does after onItemClick.
					Podcast30466_PlaylistManager.setLoadedPlaylist(playlist);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.repeat_mode_off:
            // Repeat changes need a loaded list; without one the item goes to the superclass.
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
		    break;

        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

		case R.id.refresh:
			{
				handled = true;
				// The scroll position is saved before the list is replaced, so updateAdapter can
				// restore it after expansion.
				saveListState();
				refreshPlaylist();
				
				getAnalyticsEvent();
                getActivityTitleForAnalytics();
			}
			break;
			
		case R.id.stop:
			{
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			
		case R.id.preferences:
			{
				handled = true;
				intent = new Intent(this, PodcastPreferences.class);
			}
			break;

		case R.id.share:
			{
				String titleString = "";

				// With a prepared service, the text is the service's now-playing text (unless it
				// is the "no track" text) plus the current uri. Without one, it is built from this
				// list's current item. If both give nothing, the app name is used.
				if (audioService != null 
						&& audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							titleString = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (titleString.length() > 0) {
							titleString += " ";
						}
						titleString += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					titleString = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (titleString.length() == 0) {
					titleString = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appNameId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, titleString);
				startActivity(sendIntent);
				handled = true;
			}
			break;
		}

		if (intent != null) {
			startActivity(intent);
		}
		
	    return handled || super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the per-row context menu. Each group id is the action code that onContextItemSelected
     * switches on, and each item id is the track index. Without a bound cache service only Share
     * is offered. Local, asset and already-cached items get playback actions; remote uncached
     * items get download, cancel and stream choices depending on their cache state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null
                && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Local or already downloaded items are only played, not downloaded or streamed
                if (audioItem == null || !audioItem.isRemote()
                        || audioItem.isAsset()
                        || audioCacheService.isCached(audioItem.uri)) {
                    boolean same = false;
                    if (audioService != null && playlist != null) {
                        same = playlist.isSamePlaylist(audioService.getPlaylist());
                        same = same && playlist.isCurrentIndex(trackIndex);
                    }

                    AudioService.PlaybackState state =
                            playlist.playbackState;

                    // Play is offered unless this row is the current track and the list's state is
                    // Playing.
                    if (!same || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

					// For the current row, Pause shows while playing or preparing, Stop while not
					// stopped, and Rewind once the service position is past 0.
					if (same) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getEntryInt(audioItem.uri)
							> 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

                    if (audioItem != null && audioCacheService.isCached(
                            audioItem.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
                else {
					if (analyticsEnabled) {
                        // Can't download if already queued, downloading, downloaded or playing
                        String uri = audioItem.uri;
                        CacheItem.CacheState cacheState
                                = audioCacheService != null
                                ? audioCacheService.getEntryState(uri)
                                : CacheItem.CacheState.NONE;
                        // No new download for entries that are already queued, downloading,
                        // downloaded or playing.
                        boolean canGetFile = cacheState != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (canGetFile) {
                            cacheState = audioCacheService != null
                                    ? audioCacheService.getEntryState(
                                    audioItem.uri)
                                    : CacheItem.CacheState.NONE;
                            // While an entry is streaming, only a plain download is offered, not
                            // download-and-play.
                            if (cacheState != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = audioItem.uri;
                    // Cancel is offered only while the entry is in the DOWNLOADING state.
                    boolean queued = audioCacheService != null
                            && audioCacheService.getEntryState(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (queued) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = audioItem.uri;
                    CacheItem.CacheState cacheState;
                    // cacheState is assigned inside the condition; && evaluates left to right, so
                    // it is set before the later comparisons read it.
                    boolean canGetFile = audioCacheService != null
                            && (cacheState = audioCacheService.getEntryState(uri)) != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                    if (canGetFile) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    boolean same = false;
                    if (audioService != null && playlist != null) {
                        same = playlist.isSamePlaylist(audioService.getPlaylist());
                        same = same && playlist.isCurrentIndex(trackIndex);
                    }
                    // For remote rows, Pause and Stop follow the service's live state instead of
                    // the list's stored playbackState.
                    if (same && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (same && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getCurrentPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
                    } else if (audioCacheService.getEntryInt(audioItem.uri)
                            > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }

			// Share is added for every valid row, whether or not the cache is bound.
			if (contextShareEnabled) {
				// This option includes the track title and URL
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
        }
    }

	/**
	 * A tap opens the episode screen for that row. Negative indices, which mean no row, are
	 * ignored. The list travels through the manager's static holder, and the start goes through
	 * AdManager.launch.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		
		Intent intent = new Intent(this, Podcast30466_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		Podcast30466_PlaylistManager.setLoadedPlaylist(playlist);
		AdManager.launch(this, new ActivityLauncher(
				this, intent));
	}

	/**
	 * Handles the transport buttons. Pause, stop and play need the bound service. Previous and
	 * next go to the service when it plays this list; otherwise they move this list's own current
	 * index and redraw, with a toast when there is no list. The repeat button cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again, each step with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			boolean processed = false;
			int id = view.getId();
			Intent intent;
			switch (id) {
			case R.id.pause:
				{
					if (audioService != null) {
						processed = true;
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case R.id.stop:
				{
					if (audioService != null) {
						processed = true;
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case R.id.play:
				{
					if (audioService != null) {
						processed = true;

						// Play hands this screen's list to the service first, then asks for its
						// current index; without a list the index is 0.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;

						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = playlist != null 
								? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
					    startService(intent);
						
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
					
			case R.id.prev:
				{
					if (isPlayingThisPlaylist()) {
						processed = true;
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						processed = true;
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					
					if (!processed) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
					
			case R.id.next:
				{
					if (isPlayingThisPlaylist()) {
						processed = true;
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						processed = true;
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					
					if (!processed) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
					
			case R.id.indicator_shuffle:
				{
					if (getPlaybackMode()
                                == Playlist.ShuffleMode.SEQUENTIAL) {
					    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					    String message = getString(R.string.audio_shuffle_is_on);
					}
					else {
					    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					    String message = getString(R.string.audio_shuffle_is_off);
					}
				}
				break;

			case R.id.indicator_repeat:
				{
                    // Without a list, getRepeatMode gives OFF, so the first tap moves to
                    // ONE_TRACK.
                    Playlist.RepeatMode currentMode = playlist != null
                            ? playlist.repeatMode : getRepeatMode();
                    if (currentMode
                            == Playlist.RepeatMode.OFF) {
						String message = getString(R.string.repeating_current_song);
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, message);
						break;
					} else if (currentMode
                                    == Playlist.RepeatMode.ONE_TRACK) {
						String message = getString(R.string.repeating_all_songs);
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, message);
					}
						else if (currentMode
                                == Playlist.RepeatMode.ALL_TRACKS) {
						String message = getString(R.string.repeat_is_off);
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, message);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Reads the first-visible row saved by saveListState from this activity's private preferences;
	 * 0 when nothing is saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row (0 when no row is fully visible) together with the list's
	 * playback state name and current track.
	 */
	private void saveListState() {
		if (layoutManager != null) {
		    int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (viewIndex == RecyclerView.NO_POSITION) {
                viewIndex = 0;
            }

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", viewIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service is bound, this screen has a list, and the service's list is the same
	 * playlist. Receivers and the prev/next buttons use it to decide whether the service is in
	 * charge.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		
		if (audioService != null 
				&& playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (playlist.isSamePlaylist(serviceList)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is loaded again into the same container that onCreate used.
		AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with a START intent and player type 2; the bind creates the service if needed, and
		// the connection callback completes the setup.
		if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

			Intent audioIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, with BIND_IMPORTANT. If it is already
		// bound from an earlier start, the same two files are selected and merged again to refresh
		// its entries.
		if (!audioCacheBound && !audioCacheStarting) {
			audioCacheStarting = true;
			
			Intent cacheIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(cacheIntent, cacheServiceConnection, flags);
		}
		else if (audioCacheBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30466_cache.dat");
			}
		}
		
		// Each receiver is registered once per start; onStop unregisters and nulls it, so the null
		// checks here stop double registration within one visible period.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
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

		// Listens for the playlist manager's load, save, expand and error results, handled in
		// PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable list is saved to its file only when the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Podcast30466_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
		}

		// Unbinding when only a bind request is pending also cancels a connection that has not yet
		// arrived.
		if (audioBound || audioBindRequested) {
			unbindService(audioServiceConnection);

			audioBound = false;
            audioBindRequested = false;
		}

        // The adapter drops the cache before the service reference is cleared below, so rows stop
        // reading it.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheRequest) null);
        }

		// requestSave runs before audioCacheService is nulled, so it still receives the bound
		// service, or null if none.
		AudioCacheService.requestSave(this, audioCacheService);
		
		if (audioCacheBound || audioCacheStarting) {
			unbindService(cacheServiceConnection);

			audioCacheBound = false;
			audioCacheStarting = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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
		
		// Views are nulled so the next use looks them up again.
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the mark.
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int secondarySwatch) {
		// -1 means no swatch, and the previous value is kept.
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}
	
	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
	 * manager's list with this screen's repeat and shuffle modes, reconcile it with the service,
	 * rebuild the adapter and menu, and hand the list to the service when it had none or had the
	 * old one. PLAYLIST_NOT_LOADED falls back to expanding from resources. A PLAYLIST_ERROR with
	 * ERROR_EXPANDING stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now.
                boolean same = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaybackMode();
                Playlist newPlaylist = Podcast30466_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
					savePlaylistAfterChange(playlist);
					updateAdapter();
					// The loaded list, now carrying this screen's modes and current index, is
					// written back to the file.
					savePlaylist();
					
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved file leads to a new expansion from the resource
				// arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaybackMode();
                Playlist newPlaylist = Podcast30466_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					// No save here: the refresh intent already asked the manager to save after
					// expanding.
					savePlaylistAfterChange(playlist);
					updateAdapter();
					
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
                hideRefreshAction();
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once saved
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30466.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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
     * Reconciles cache entries with files and playback state on a background thread. The
     * activity's service and playlist are read once into locals. Each playlist item that has a
     * cache entry gets its downloaded flag checked against the file. With the audio service bound,
     * queued downloads are started when downloading is allowed, stale playing or streaming entries
     * are set to STOPPED, and the current item gets the service's live state. The task returns
     * whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
	    public CacheSyncTask() {
	    }

        @Override
        protected Boolean doInBackground(Void... params) {
            AudioCacheService audioCacheService = Podcast30466.this.audioCacheService;
            Playlist playlist = Podcast30466.this.playlist;
            boolean dirty = false;
            if (playlist != null && audioCacheService != null) {
                // Both results are read once per run and used for every item; the file check below
                // counts as true only when the first one is true.
                boolean wifiRequired = StorageUtils.isExternalStorageAvailable();
                boolean wifiAvailable = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, an empty item stands in as the current item, so that
                    // same and same1 are both true only for this list's current item.
                    AudioItem streamItem = same ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean same1 = audioItem.isSameAs(streamItem);

                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem
                                    = audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                // A file counts as present only when isExternalStorageAvailable is true and
                                // the local file exists. An available record without its file is
                                // marked unavailable.
                                boolean exists = wifiRequired && isFileCached(audioCacheService, uri);
                                if (!exists) {
                                    audioCacheService.setEntryFlag(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = wifiRequired && isFileCached(audioCacheService, uri);
                                if (exists) {
                                    audioCacheService.setEntryFlag(uri, true);
                                } else {
                                    audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                // auto-cache only on-demand files
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                // Example: the entry of item 2 still says PLAYING, but the service
                                // has moved to item 5 or to another list, so item 2 becomes
                                // STOPPED.
                                if (!same || !same1) {
                                    audioCacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // The current item takes the service's live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the entry
                        // as it is.
                        if (same && same1) {
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setEntryState(uri, newState);
                            dirty = true;
                        }
                    }
                } else {
                    final int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (!audioCacheService.hasEntry(uri)) {
                            continue;
                        }

                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                        // Without the audio service, only the file checks run; playback states are
                        // left untouched.
                        if (cacheItem.downloaded) {
                            boolean exists = wifiRequired && isFileCached(audioCacheService, uri);
                            if (!exists) {
                                audioCacheService.setEntryFlag(uri, false);
                            } else {
                                continue;
                            }
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean exists = wifiRequired && isFileCached(audioCacheService, uri);
                            if (exists) {
                                audioCacheService.setEntryFlag(uri, true);
                            } else {
                                audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        dirty = true;
                    }
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

            return dirty;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // A cancelled run does not redraw, because a newer sync or onStop replaced it.
            if (!this.isCancelled()) {
                if (dirty) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
