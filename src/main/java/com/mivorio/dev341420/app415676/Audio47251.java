/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives a bound AudioService by
 * starting it with action intents, while mirroring the service's state in a seek bar, play and
 * pause buttons, time labels and a title line. The playlist is either built straight from array
 * resources or, when expandable, obtained from Audio47251_PlaylistManager, which loads, expands
 * and saves it and answers with local broadcasts. onStart binds the player and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them, with serviceBound and
 * serviceBindRequested keeping bind and unbind paired. Shuffle and repeat modes are stored in
 * shared preferences and applied to both the local and the service playlist. Context menu actions
 * set a track as ringtone, notification or alarm sound after permission checks, share it, manage
 * its cached download or open a track info dialog filled by background tasks.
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

public class Audio47251 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {
   private static boolean defaultEnabled = true;
   /**
    * Static, so one helper serves every instance of this activity; in this class only
    * isParentReachable consults it.
    */
   private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
   /**
    * Background colour last reported by onToolbarSwatchReady, applied to the music controls bar.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view cannot be found. Several
    * paths compare it with the no_track string to decide whether a new title may replace it, and
    * it is saved in the instance state so the title survives recreation.
    */
   private String statusText;
   /**
    * Filled from the binder in playerConnection and set to null in onDestroy; until the connection
    * arrives it is null, so callers check it before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   /**
    * When this is null, the cache actions in onContextItemSelected start AudioCacheService with
    * DOWNLOAD or DELETE intents instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Cancelled and cleared in onStop so its background loop stops early and its result is not
    * applied after the activity has stopped.
    */
   private CacheSyncTask cacheTask;
   /**
    * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its sections and
    * onSaveInstanceState reads the scroll offset of its ScrollView.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info ScrollView. Fresh info resets it to 0;
    * onSaveInstanceState captures it and onPrepareDialog scrolls back to it.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings hold the contents of the track info dialog. They are written before
    * showDialog(2), read by onPrepareDialog, and saved and restored through the instance state
    * bundle so an open dialog can be rebuilt after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while progress dialog 3 is shown. It is saved as a
    * parcelable, so onCreate can tell that a fetch was under way when the activity was destroyed.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Background task currently fetching track info; cancelled when the progress dialog is
    * cancelled or the activity is destroyed.
    */
   TrackInfoLoader trackInfoTask;
   /**
    * Compared against a live stream URI by hasNewBadHtml; a stream whose URI equals it skips the
    * download and shows empty info. Saved under the LastBad7Html key.
    */
   volatile String lastBadHtml;
   /**
    * True when Playlist.isExpandable reports the track resources need the playlist manager; such a
    * playlist is loaded through the manager, can be refreshed from the menu and is saved in
    * onStop.
    */
   private boolean playlistExpandable;
   /**
    * Set only on a fresh launch not coming from a notification; used once to start track 0 when
    * nothing else is playing, then cleared.
    */
   private boolean initialAutoPlay;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action from the options menu; null until onCreateOptionsMenu finds it, and again when
    * the refresh action is removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu replays
    * it once refreshMenuItem is available. Also saved in the instance state.
    */
   private boolean progressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 should be on screen; the OK button and cancelling clear it, and it is
    * saved so the dialog state survives recreation.
    */
   boolean showingTrackInfo;
   /**
    * The activity's own playlist. After a connection it may be the very object the service holds,
    * because onServiceConnected adopts the service's list when both are the same playlist.
    */
   private Playlist playlist;
   private CacheRequest pendingCacheRequest;
   /**
    * These views are looked up lazily by the setters that use them; onStop clears titleView and
    * seekBar so they are found again against the current layout.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means the app name resource has not been looked up yet; onCreate resolves it, and sharing
    * uses it to build fallback text.
    */
   int appNameId = -1;
   /**
    * pendingRequestType and pendingTrackIndex keep a sound request (type 1 ringtone, 2
    * notification, 3 alarm, plus the row index) across a permission dialog or the system settings
    * screen. -1 in both means nothing is pending; they are reset once the request is carried out
    * or refused.
    */
   private int pendingRequestType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is reused, so each new message replaces the text of the previous one.
    */
   private Toast toast = null;
   /**
    * Both tints start equal and are replaced by applyToolbarColor; active tint colours the play
    * controls and mode indicators that are on, inactive tint those that are off.
    */
   private int activeTint = 0xdfffffff;
   private int inactiveTint = 0xdfffffff;
   /**
    * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks that
    * bindService was called. onStart binds only when neither is set, and onStop unbinds when
    * either is set, so one unbind matches one bind per start.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * These flags start true and are not changed in this class; they decide which context menu
    * items and whether the share action appear.
    */
   private boolean showRingtoneItem = true;
   private boolean showNotificationItem = true;
   private boolean showAlarmItem = true;
   private boolean showShareItem = true;
   private boolean showShareAction = true;
   private boolean blinkVisible = false;
   /**
    * Handler created with the activity, used to post dialog changes so they run on the main thread
    * even when a result arrives from elsewhere.
    */
   private final Handler mainHandler = new Handler();
   private int displayRotation = -1;
   /**
    * Row index from the launching intent's AutoPlayTrack extra, read only on fresh creation; -1
    * means none. It is consumed once both the playlist and the service are present.
    */
   private int autoPlayTrack = -1;
   /**
    * Reconciles the activity's playlist with the service's as soon as the player service connects,
    * and runs any pending autoplay.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is this app's ServiceBinder, whose serviceRef yields the running
         // AudioService; the result is still null-checked before use below.
         Audio47251.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         Audio47251.this.serviceBound = true;
         Audio47251.this.refreshPlaybackUi();
         // If the service is already paused on this same playlist, the current time starts
         // blinking at once, matching the Paused broadcast handling.
         if(Audio47251.this.audioService != null && Audio47251.this.isPlayingCurrentPlaylist()
               && Audio47251.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio47251.this.startBlinking();
         }

         // Playlist reconciliation needs both sides. If the service holds a non-empty list of the
         // same playlist, that object is adopted here so both share one current index and state;
         // if it holds nothing, our list is handed over; a different non-empty list is left
         // playing.
         if(Audio47251.this.playlist != null && Audio47251.this.audioService != null) {
            Playlist servicePlaylist = Audio47251.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio47251.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio47251.this.playlist = servicePlaylist;
                  Audio47251.this.audioService.playerType = 0;
                  Audio47251.this.audioService.setPlayFromCache(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio47251.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // An empty or absent service playlist is replaced by ours, with player type 0 and
               // cache playback off, so later play intents refer to this list.
               Audio47251.this.audioService.setPlaylist(Audio47251.this.playlist);
               Audio47251.this.audioService.playerType = 0;
               Audio47251.this.audioService.setPlayFromCache(false);
            }

            // Same precedence as in refreshPlaylistView: the service must be stopped, or paused on
            // a different playlist. A service playing anything, or paused on this list, is not
            // interrupted.
            boolean startAutoPlay = Audio47251.this.audioService.isStopped() || Audio47251.this.audioService.isPaused()
                  && !Audio47251.this.playlist.isSamePlaylist(Audio47251.this.audioService.getPlaylist());
            // A requested track wins over the initial autoplay of track 0. Both flags are cleared
            // after the first connection whether or not playback started, so a later rebind never
            // restarts playback.
            if(Audio47251.this.autoPlayTrack >= 0) {
               if(startAutoPlay) {
                  Audio47251.this.playTrack(Audio47251.this.autoPlayTrack);
               }
               Audio47251.this.autoPlayTrack = -1;
               Audio47251.this.initialAutoPlay = false;
            } else if(Audio47251.this.initialAutoPlay) {
               if(startAutoPlay) {
                  Audio47251.this.playTrack(0);
               }
               Audio47251.this.initialAutoPlay = false;
            }
         }

         // Indicators are refreshed after reconciliation so they reflect the modes now applied to
         // both playlists.
         Audio47251.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag changes; serviceBindRequested stays set, so onStart issues no second bind
         // until onStop has unbound and reset both flags.
         Audio47251.this.serviceBound = false;
      }
   };
   /**
    * Connection to the audio cache service; the activity calls the service directly through it
    * once connected.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio47251.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Audio47251.this.cacheServiceBound = true;
         // selectFile must run before loadAndMerge, which then works with the activity's own cache
         // file name.
         Audio47251.this.audioCacheService.selectFile("audio_cache.dat");
         Audio47251.this.audioCacheService.loadAndMerge("Audio47251_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio47251.this.cacheServiceBound = false;
         // A pending cache request is dropped with the connection, since the service it was meant
         // for is gone.
         Audio47251.this.pendingCacheRequest = null;
      }
   };
   // Toggles the current time label while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Audio47251.this.currentTimeView != null) {
            // Visibility alternates between 0 (VISIBLE) and 4 (INVISIBLE); INVISIBLE keeps the
            // label's space, so the neighbouring controls do not shift while it blinks.
            if(Audio47251.this.blinkVisible) {
               Audio47251.this.currentTimeView.setVisibility(0);
            } else {
               Audio47251.this.currentTimeView.setVisibility(4);
            }

            Audio47251.this.blinkVisible = !Audio47251.this.blinkVisible;
         }
      }
   });
   /**
    * Repeats every 1000 ms only while the service reports isPlaying, so the loop ends by itself
    * after pause or stop; refreshPlaybackUi starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio47251.this.audioService != null) {
            if(Audio47251.this.seekBar != null) {
               int position = Audio47251.this.audioService.getCurrentPosition();
               // -1 means the service has no position; the label then shows 0:00 instead of a
               // formatted time.
               if(position != -1) {
                  Audio47251.this.seekBar.setProgress(position);
                  Audio47251.this.setCurrentTime(TimeFormatter.formatTime(position));
               } else {
                  Audio47251.this.seekBar.setProgress(position);
                  Audio47251.this.setCurrentTime("0:00");
               }

               if(Audio47251.this.audioService.isPlaying()) {
                  Audio47251.this.seekBar.postDelayed(Audio47251.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds share text from an item. Example: title "Song", artist empty, album "Live", year
    * "1999" gives "Song (Live, 1999)"; with artist "A" as well it gives "Song (A, Live, 1999)". A
    * remote item then gets a space and its URI appended, and an untitled item uses the URI alone.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details in parentheses are added only when at least one of artist, album or year is
            // non-empty; a bare title stays as it is.
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               title = details + ")";
            }

            // For remote items the URI is appended after the title so a shared message points to
            // the stream.
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      // A null item or empty fields give "", so callers can fall back to the app name.
      return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
   }

   /**
    * Entry point for ringtone, notification and alarm requests once system settings may be
    * written. Without storage permission it either shows a rationale dialog or asks directly, and
    * the answer comes back through onRequestPermissionsResult, which reads the stored track index.
    */
   private void requestSaveAction(int type, int trackIndex) {
      this.pendingRequestType = type;
      this.pendingTrackIndex = trackIndex;
      // 0 is PERMISSION_GRANTED, so this branch runs when storage write permission is not yet
      // held.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // When the system suggests explaining the request, the app's own dialog comes first; only
         // its OK button goes on to the system prompt.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // -1 is the positive button; the stored type doubles as request code so
                  // onRequestPermissionsResult knows which sound to set.
                  case -1:
                     ActivityCompat.requestPermissions(Audio47251.this,
                           new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio47251.this.pendingRequestType);
                     return;
                  case -2:
                  default:
                     Audio47251.this.pendingRequestType = -1;
                     Audio47251.this.pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio47251.this.pendingRequestType = -1;
                  Audio47251.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         // The request type 1, 2 or 3 is the request code, matched by the cases in
         // onRequestPermissionsResult.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         return;
      }

      // Request types map to sound types: 1 to 1 (ringtone), 2 to 2 (notification sound) and 3 to
      // 4 (alarm sound), the values getSoundTypeLabel accepts.
      switch(type) {
      case 1:
         this.setTrackAsSound(trackIndex, 1);
         break;
      case 2:
         this.setTrackAsSound(trackIndex, 2);
         break;
      case 3:
         this.setTrackAsSound(trackIndex, 4);
         break;
      default:
         break;
      }

      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager service to load the saved playlist file; PlaylistManagerReceiver
    * handles its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.action.LOAD",
            null, this, Audio47251_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47251_playlist.json");
      // Callers pass 86400000 ms (24 hours) or 0, the latter when track info is being restored in
      // onCreate.
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Fills the dialog fields for a live stream from its server result. Example: item title "Radio"
    * and song "Tune" give "Radio", two line separators, then "Tune"; the stream text lists status,
    * current and unique listeners, peak, maximum and bitrate on five lines.
    */
   private void setStreamTrackInfo(AudioItem item, TrackResult result) {
      String shoutcastText;
      // A null result and the result equal by reference to TrackResult.empty() are treated alike:
      // only the item title and description are shown.
      if(result != null && result != TrackResult.empty()) {
         String separator = System.getProperty("line.separator");
         this.trackInfoTitle = result.getSongTitle().length() > 0
               ? item.title + separator + separator + result.getSongTitle() : item.title;
         shoutcastText = new StringBuilder()
               .append(this.getString(result.status != 0 ? R.string.metadata_status_online
               : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners,
               Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners,
               Integer.valueOf(result.peakListeners))).append(separator)
               .append(this.getString(R.string.metadata_max_listeners,
               Integer.valueOf(result.maxListeners))).append(separator)
               .append(this.getString(R.string.metadata_bitrate,
               Integer.valueOf(result.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      // Artist, album and year are cleared so onPrepareDialog hides those sections for streams.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Clears the task fields immediately, then posts the dialog switch to mainHandler so it runs on
    * the main thread even when called from a task callback.
    */
   void showTrackInfo(final AudioItem item, final TrackResult result) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed rather than dismissed, so onCreateDialog builds a
               // fresh one for the next fetch; then the fields are filled and dialog 2 is shown.
               Audio47251.this.removeDialog(3);
               Audio47251.this.setStreamTrackInfo(item, result);
               Audio47251.this.trackInfoScrollY = 0;
               Audio47251.this.showingTrackInfo = true;
               Audio47251.this.showDialog(2);
               Audio47251.this.hasNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * SEQUENTIAL shows the shuffle icon in the inactive tint, SHUFFLE keeps the current drawable
    * and applies the active tint; any other value falls back to the inactive look.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int tint;
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            tint = this.inactiveTint;
            break;
         case SHUFFLE:
            tint = this.activeTint;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the local playlist, the service playlist, the indicator and saved
    * preferences, then shows the message if one is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         // Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
         // changes the mode field here.
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      // The service playlist gets the mode too; it is shuffled again only when sharesItemsWith
      // reports no overlap with the local list, or when there is no local list.
      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE
               && (this.playlist != null ? !servicePlaylist.sharesItemsWith(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      // The mode name is stored under PLAYLIST_MODE and read back with valueOf in
      // getSavedShuffleMode; commit writes synchronously before returning.
      SharedPreferences preferences = this.getAudioPreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Menu paths pass null, so only the indicator button shows a toast.
      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
    * repeat icon active; the last colour filter set wins.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int tint;
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            tint = this.inactiveTint;
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            tint = this.activeTint;
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            tint = this.activeTint;
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            return;
         }

         view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The service is updated first, then the local playlist, indicator and the REPEAT_MODE
    * preference, so every place that reads the mode sees the same value.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getAudioPreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by the button code (-1
    * positive, -2 negative); Back or touching outside goes to the cancel listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
         DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
            .show();
   }

   /**
    * The pause button shows only when the service is playing this activity's playlist; otherwise
    * play shows. 8 is GONE, so the hidden button takes no space.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingCurrentPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(8);
         } else {
            this.playButton.setVisibility(0);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(0);
         } else {
            this.pauseButton.setVisibility(8);
         }
      }
   }

   /**
    * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
    */
   private boolean hasNewBadHtml(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * Needs a connected cache service to translate the cache key into a file path, then checks that
    * the file exists on disk.
    */
   private boolean isCachedFileAvailable(String path) {
      return this.audioCacheService != null && path != null && path.length() > 0
            && new File(this.audioCacheService.getFilePath(path)).exists();
   }

   /**
    * Used on devices that need WRITE_SETTINGS granted by the user. OK opens the system screen for
    * this package; its result comes back to onActivityResult under request code 50, which resumes
    * the request.
    */
   private void requestWriteSettingsPermission(int type, int trackIndex) {
      this.pendingRequestType = type;
      this.pendingTrackIndex = trackIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -1:
               // The system settings action for letting this app modify system settings; the
               // package URI selects this app on that screen.
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
               Audio47251.this.startActivityForResult(intent, 50);
               return;
            case -2:
            default:
               Audio47251.this.pendingRequestType = -1;
               Audio47251.this.pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio47251.this.pendingRequestType = -1;
            Audio47251.this.pendingTrackIndex = -1;
         }
      });
   }

   // Adopts the loaded playlist in the service, keeping the service's current track where possible.
   private void syncServicePlaylist(Playlist loaded) {
      // Runs only with a connected service and a loaded list; otherwise the service keeps whatever
      // playlist it has.
      if(this.audioService != null && loaded != null) {
         Playlist current = this.audioService.getPlaylist();
         if(current != null) {
            Playlist.ensureInitialized();
            // Index repair happens only when the service list does not match this.playlist; a
            // service list that is not the same playlist as the loaded one is left alone and the
            // method returns without setPlaylist.
            if(!current.matches(this.playlist)) {
               if(!current.isSamePlaylist(loaded)) {
                  return;
               }

               // The service list's index is kept only while it points, in the loaded list, at the
               // item the service is playing. Otherwise that item is looked up in the loaded list,
               // first as an item and then by URI. -1 means it was not found.
               int index = current.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(loaded.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = loaded.indexOf(currentItem);
                     if(index == -1) {
                        index = loaded.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // Example: the service played index 3, but the reloaded list holds another item
               // there; indexOf finds the playing item at 5, so the loaded list's current index
               // becomes 5. An index of -1 leaves the loaded list's index unchanged.
               if(loaded.isValidIndex(index)) {
                  loaded.setCurrentIndex(index);
               }
            }

            // The loaded list takes over the service's playback state so the adapter shows the
            // same state after the swap.
            loaded.playbackState = this.audioService.getState();
         }

         // The service always receives the loaded list at this point, with player type 0.
         this.audioService.setPlaylist(loaded);
         this.audioService.playerType = 0;
      }
   }

   /**
    * Empty or null messages are ignored; the Toast is created once with LENGTH_SHORT (0) and its
    * text replaced each time.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Tints the playback controls. -1 means no colour was given; the active tint then comes from
    * the foreground colour of the toolbar theme's background. The inactive tint is that colour
    * dimmed against the same background.
    */
   private void applyToolbarColor(int color) {
      // If -1 arrives and the theme attribute resolves to 0, activeTint keeps its previous value.
      if(color == -1) {
         int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(themeRes != 0) {
            color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, themeRes));
            this.activeTint = color;
         }
      } else {
         this.activeTint = color;
      }

      // Inactive starts equal to active and is replaced only when the toolbar theme resolves, so
      // with no theme both tints match.
      this.inactiveTint = this.activeTint;
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeRes != 0) {
         this.inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, themeRes), this.activeTint);
      }

      // Play, pause, previous, next, title and time labels take the active tint; the shuffle and
      // repeat indicators take the inactive one until their update methods restyle them.
      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
      if(trackTitle != null) {
         trackTitle.setTextColor(this.activeTint);
      }

      TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
      if(timeCurrent != null) {
         timeCurrent.setTextColor(this.activeTint);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
      if(timeTotal != null) {
         timeTotal.setTextColor(this.activeTint);
      }
   }

   /**
    * Checks run in order, each ending with a long toast on failure: external storage mounted,
    * playlist present, valid item, not a live stream, and for ringtones a telephony-capable
    * device. Only then is SetRingtoneService started.
    */
   private void setTrackAsSound(int trackIndex, int soundType) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               item = null;
            }

            if(item != null) {
               // A live stream has no fixed file, so the toast names the requested sound type via
               // getSoundTypeLabel.
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                        this.getSoundTypeLabel(soundType)), 1).show();
                  return;
               }

               // Sound type 1 is the ringtone; a device without a phone radio gets a refusal
               // instead.
               if(!this.isPhoneCapable() && soundType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                  return;
               }

               // The item, its playlist folder and the sound type go to SetRingtoneService; its
               // RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", soundType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, 1).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
            this.getSoundTypeLabel(soundType)), 1).show();
   }

   /**
    * Looks the view up on first use, so the time can be set before or after the controls are
    * inflated.
    */
   private void setTotalTime(String time) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }
   }

   /**
    * Moves the local current index, hands the playlist to the service and starts the service's
    * play action with the track index. Nothing happens without an adapter item at that index or
    * without a service.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      // The adapter is read here, so recyclerView must already be set, which onCreate does.
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 0;
         this.audioService.setPlayFromCache(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // Clearing titleView forces the next setTrackTitle to look the view up again.
         this.titleView = null;
         // If not yet bound, the play intent doubles as the bind intent and the UI refresh waits
         // for onServiceConnected.
         if(!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         // Already bound, so the seek bar and buttons are refreshed at once.
         this.refreshPlaybackUi();
      }
   }

   private void setCurrentTime(String time) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }
   }

   /**
    * Yields "audio_event".
    */
   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Accepts only 1, 2 and 4; any other value throws IllegalArgumentException, so callers convert
    * request types before calling.
    */
   private String getSoundTypeLabel(int soundType) {
      int labelRes;
      switch(soundType) {
      case 1:
         labelRes = R.string.ringtone;
         break;
      case 2:
         labelRes = R.string.notification_sound;
         break;
      case 4:
         labelRes = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }

      return this.getString(labelRes);
   }

   /**
    * statusText is updated even when the view is absent, so onSaveInstanceState can still save the
    * latest title.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(title);
      }
   }

   /**
    * Starts a full rebuild of the playlist from resources in the manager service. A fresh playlist
    * with the key, AUTOMATIC load mode, current modes and the class name as id is handed over
    * through setLoadedPlaylist before the service starts.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio47251_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio47251/playlist_7";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.id = this.getClass().getName();
      // The manager receives the new playlist through this static setter rather than the intent.
      Audio47251_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio47251_track_files);
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio47251_track_titles);
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio47251_track_descriptions);
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio47251_track_types);
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47251_playlist.json");
      // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
      // does not call savePlaylist.
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
      this.startRefreshAnimation();
   }

   /**
    * Shows the current playlist and runs pending autoplay. The adapter is created once and later
    * only given the new list, so the RecyclerView keeps its adapter across reloads.
    */
   private void refreshPlaylistView() {
      if(this.recyclerView == null) {
         return;
      }

      // The activity acts as click, context menu and ad listener for the adapter.
      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
               R.layout.audio_list_row_audio47251));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // The scroll position saved by saveListPosition is restored after each rebind.
      this.restoreListPosition();
      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Precedence is isStopped() || (isPaused() && !matches). Autoplay proceeds when the
            // service is stopped, or when it is paused on a different playlist.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
               this.playTrack(this.autoPlayTrack);
            }

            // The autoplay request is dropped whether or not playback started, so it never fires
            // twice.
            this.autoPlayTrack = -1;
         } else {
            if(!this.initialAutoPlay) {
               return;
            }

            boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
               this.playTrack(0);
            }
         }

         // Without a service or playlist both flags stay set, so onServiceConnected can still act
         // on them.
         this.initialAutoPlay = false;
      }
   }

   /**
    * Preferences file shared by the shuffle and repeat settings, opened in mode 0 (MODE_PRIVATE).
    */
   private SharedPreferences getAudioPreferences() {
      return this.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", 0);
   }

   /**
    * The saved preference wins. getSavedRepeatMode returns OFF when nothing is stored, so the
    * playlist and service fallbacks apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = this.getSavedRepeatMode();
      // Fallback order: local playlist, then service, then OFF.
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = this.getSavedShuffleMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant name;
    * the default is OFF's name.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      SharedPreferences preferences = this.getAudioPreferences();
      // The default passed to getString makes a first launch read as OFF rather than null.
      return preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode getSavedShuffleMode() {
      SharedPreferences preferences = this.getAudioPreferences();
      return preferences != null ? Playlist.ShuffleMode.valueOf(
            preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Uses the activity's own preferences (getPreferences with mode 0), separate from the shared
    * audio preferences.
    */
   private void restoreListPosition() {
      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Saves the first fully visible row plus the playlist's state name and current index in the
    * activity preferences.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 comes back when no row is fully visible, for example an empty list; 0 is stored
         // instead so the restore scrolls to the top.
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               // Playback fields are written only when a playlist exists; the list index is always
               // written.
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Resets progress to 0 and the time label to 0:00 after playback stops.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * The central test used throughout: the service is connected and holds the same playlist as
    * this activity. Controls and broadcasts are ignored or handled locally when it fails.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * From API 23 the WRITE_SETTINGS permission must be granted by the user on a system screen;
    * earlier versions need no check.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * "phone" is the telephony service name. A null manager counts as capable; only PHONE_TYPE_NONE
    * (0) marks a device without a phone radio.
    */
   private boolean isPhoneCapable() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      // Example: a tablet without a radio reports 0, so the ringtone menu item is hidden and
      // setTrackAsSound refuses type 1.
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   private void startBlinking() {
      if(this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   /**
    * "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage can be read and
    * written.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   // Starts the refresh indicator now, or once the refresh menu item exists.
   private void startRefreshAnimation() {
      boolean pending;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         pending = false;
      } else {
         pending = true;
      }

      // True only when the menu item did not exist yet, so onCreateOptionsMenu knows to start the
      // animation later.
      this.progressWhenReady = pending;
   }

   /**
    * Clears the pending flag too, so a request made before the menu existed is not replayed after
    * the work finished.
    */
   private void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressWhenReady = false;
   }

   /**
    * Brings the playback controls in line with the service. When the service plays this playlist,
    * the seek bar is enabled and filled from it; otherwise everything returns to the idle look
    * with the no_track title.
    */
   private void refreshPlaybackUi() {
      // Always looked up again, since onStop clears the field and the layout may have been
      // recreated.
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            // Duration and position are read only once the player is prepared; before that the bar
            // stays at 0.
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when no view is cached, no text is known or the
               // placeholder shows, so an error message or newer broadcast text is kept.
               if(this.titleView == null || this.statusText == null
                     || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               String time;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  time = TimeFormatter.formatTime(position);
               } else {
                  this.seekBar.setProgress(0);
                  time = "0:00";
               }

               this.setCurrentTime(time);
               int duration = this.audioService.getDuration();
               this.setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
               // Starts the one-second progress loop; it stops by itself once the service no
               // longer plays.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new listener is set on every refresh. Only drags by the user seek, and only when
            // the service plays this playlist; the time label follows the drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio47251.this.audioService != null) {
                     if(Audio47251.this.isPlayingCurrentPlaylist()) {
                        Audio47251.this.audioService.seekTo(progress);
                     }

                     Audio47251.this.setCurrentTime(TimeFormatter.formatTime(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {}
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         // Idle state: disabled bar, play button shown, zero times, placeholder title, no
         // blinking, and a list redraw so no row keeps a playing marker.
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTime("0:00");
         this.setTotalTime("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.stopBlinking();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The playlist goes to the manager through setLoadedPlaylist before the SAVE action is started,
    * so the service sees it when it runs.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.action.SAVE", null, this,
            Audio47251_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47251_playlist.json");
      Audio47251_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Both indicators use the resolved modes, preference first.
    */
   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   /**
    * Stops the timer and makes the label visible again; it acts only once the time view has been
    * looked up.
    */
   private void stopBlinking() {
      if(this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(0);
      }
   }

   /**
    * Negative positions, such as -1 for a row no longer in the adapter, are ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if(position < 0) {
         return;
      }

      this.playTrack(position);
      getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * The group id encodes the action and the item id carries the row position;
    * onContextItemSelected reads both back. Example: long pressing row 4 adds a ringtone entry
    * with group 1 and id 4, which later calls requestSaveAction(1, 4) or
    * requestWriteSettingsPermission(1, 4).
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens track info; it is added only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtone is offered only on devices with a phone radio, matching the refusal in
         // setTrackAsSound.
         if(this.showRingtoneItem && this.isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.showNotificationItem) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.showAlarmItem) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.showShareItem) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio47251_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return themeChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 comes from the write settings screen opened by
    * requestWriteSettingsPermission.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            // Returning with permission granted resumes the stored request through
            // requestSaveAction, which may still ask for storage permission; without the
            // permission the pending request is dropped.
            if(this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
               this.requestSaveAction(this.pendingRequestType, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the playback controls and mode indicators; each playback button only sends an action
    * to the service or adjusts the local list, and the service's broadcasts update the UI.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         // Play hands our playlist to the service and resumes from its current index, or 0 without
         // a playlist.
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX",
                     this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               // Player type 0 is sent with every play request from this screen.
               intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // When the service plays this playlist it moves the track itself; otherwise only the
            // local current index moves and the list is redrawn.
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
               return;
            }

            if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }

               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, 1).show();
         } else if(id == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               return;
            }

            if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }

               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, 1).show();
         } else if(id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE using the resolved mode, with a toast naming
            // the new state.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               return;
            }

            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         } else if(id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch(this.getRepeatMode()) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Dispatches context menu choices by group id; the item id is the playlist row. Groups 1 to 4
    * and 6 come from onCreateItemContextMenu; groups 11 to 19 cover download, play, pause, stop,
    * restart and delete of a row.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      // An item id of -1 carries no row, so the framework handles it.
      if(itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      // Track info: storing the item and showing dialog 3 makes onPrepareDialog start the
      // background fetch.
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               this.pendingTrackInfoItem = item;
               this.showDialog(3);
            }
         }

         return true;
      }

      // Groups 1 to 3 set a sound: with WRITE_SETTINGS allowed the request goes straight to
      // requestSaveAction, otherwise the user is sent to the system settings screen first.
      switch(groupId) {
      case 1:
         if(this.showRingtoneItem) {
            if(this.canWriteSettings()) {
               this.requestSaveAction(1, itemId);
            } else {
               this.requestWriteSettingsPermission(1, itemId);
            }
         }
         break;
      case 2:
         if(this.showNotificationItem) {
            if(this.canWriteSettings()) {
               this.requestSaveAction(2, itemId);
            } else {
               this.requestWriteSettingsPermission(2, itemId);
            }
         }
         break;
      case 3:
         if(this.showAlarmItem) {
            if(this.canWriteSettings()) {
               this.requestSaveAction(3, itemId);
            } else {
               this.requestWriteSettingsPermission(3, itemId);
            }
         }
         break;
      // Share uses buildNowPlayingText for the row, or a listening-to text with the app name when
      // that gives an empty string.
      case 4:
         if(this.showShareItem) {
            Intent shareIntent = null;
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  String text = this.buildNowPlayingText(item);
                  // An empty text means the item has no title or URI, so the app name stands in
                  // the shared message.
                  String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         break;
      // Download with autoplay: a PLAY intent for this row is wrapped in a PendingIntent and given
      // to the cache service, which can fire it when the download finishes.
      case 11:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            // Only downloadable items that are not live streams can be cached.
            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
               // Each PendingIntent gets its own IdGenerator.next() code. Two service
               // PendingIntents with the same code and an equal intent would resolve to the same
               // one.
               int requestCode = IdGenerator.next();
               String title = item.title;
               // The play intent names the row, player type, playlist id, manager action prefix
               // and title, so the service can find the track even if this activity is gone.
               Intent playIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, this,
                     AudioService.class);
               playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
               if(this.playlist != null) {
                  playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", this.playlist.id);
               }

               playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio47251_PlaylistManager.getActionPrefix());
               if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
               }

               // A load intent for the playlist file is nested in the play intent as a
               // PendingIntent with its own request code.
               Intent loadIntent = Audio47251_PlaylistManager.createLoadIntent(this, "Audio47251_playlist.json");
               playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               // Flags 0 means an existing PendingIntent with the same code and equal intent would
               // be reused as is.
               PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
               if(autoplayIntent != null) {
                  // A connected cache service is called directly; otherwise AudioCacheService is
                  // started with the same URI, autoplay flag and PendingIntent as extras.
                  if(this.audioCacheService != null) {
                     this.audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                  } else {
                     Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                           null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
                     downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", autoplayIntent);
                     this.startService(downloadIntent);
                  }

                  getAnalyticsEventName();
                  this.getActivityTitleForAnalytics();
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
               }
            }
         }
         break;
      // Plain download without autoplay, through the service or a DOWNLOAD intent.
      case 12:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
               if(this.audioCacheService == null) {
                  Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
               } else {
                  this.audioCacheService.downloadFile(item.uri, false);
               }
            }
         }
         break;
      // Cancelling needs a connected cache service; without one nothing happens.
      case 13:
         if(this.playlist != null && this.audioCacheService != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               this.audioCacheService.cancelDownload(item.uri);
            }
         }
         break;
      // Groups 14 and 15 both play the chosen row.
      case 14:
      case 15:
         this.playTrack(itemId);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         break;
      // Pause and stop apply only when the service plays this playlist and the row is its current
      // track.
      case 16:
         if(this.audioService != null && this.playlist != null
               && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 0;
            this.audioService.setPlayFromCache(false);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
         break;
      case 17:
         if(this.audioService != null && this.playlist != null
               && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 0;
            this.audioService.setPlayFromCache(false);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         break;
      // Restart from the beginning: on the current track the player seeks to 0; the cache entry of
      // the row is set to 0 either way when the cache service is connected.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.playerType = 0;
               this.audioService.setPlayFromCache(false);
               this.audioService.seekTo(0);
               if(this.audioCacheService != null) {
                  this.audioCacheService.setEntryInt(this.playlist.getUri(itemId), 0);
               }

               changed = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setEntryInt(this.playlist.getUri(itemId), 0);
               changed = true;
            }

            // The list is redrawn only if something actually changed.
            if(changed) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      // Delete of the cached file, through the service or a DELETE intent when it is not
      // connected.
      case 19:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               if(this.audioCacheService == null) {
                  Intent deleteIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
                        null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item.uri);
                  this.startService(deleteIntent);
               } else {
                  this.audioCacheService.deleteCachedFile(item.uri);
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
    * Sets up views, restores saved state, reads launch extras and then either builds the playlist
    * from resources or asks the manager for it; binding the player waits for onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio47251_activity_title);
      // The controls are inflated from a ViewStub; if inflation returns null the stub is hidden
      // with 8 (GONE).
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated view keeps the id it has in its own layout.
         stub.setInflatedId(-1);
         if(stub.inflate() == null) {
            stub.setVisibility(8);
         }
      }

      // Buttons are found after inflation so the activity can be their click listener.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // recyclerView is used without a null check in several methods, so the layout must contain
      // it.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // The app name id is resolved once and later used as fallback share text.
      if(this.appNameId == -1) {
         this.appNameId = AppInfo.getAppNameId(this);
      }

      // restoringTrackInfo is true when the dialog was showing or a fetch was pending, and then
      // the playlist load below uses a 0 age limit.
      boolean restoringTrackInfo;
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pending item implies the progress dialog was open, so it counts as restoring
         // track info.
         if(this.pendingTrackInfoItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // Menu and playlist flags come back from the bundle so a recreated menu matches the
         // earlier one.
         this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      boolean fromNotification;
      if(intent != null) {
         // Only a fresh creation reads AutoPlayTrack, so recreation after rotation does not start
         // the track again.
         this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      } else {
         fromNotification = false;
      }

      // Initial autoplay is for fresh launches only; launches from a notification leave current
      // playback alone.
      this.initialAutoPlay = savedInstanceState == null && !fromNotification;
      // While the manager is not loading, the activity decides how to get its playlist; during a
      // load it waits for the manager's broadcast instead.
      if(!Audio47251_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio47251_track_types,
               R.array.Audio47251_track_files);
         // Expandable playlists are loaded through the manager, which answers with a broadcast,
         // and need the refresh action.
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // Example: a normal start asks with 86400000 (24 hours); a recreation with the info
            // dialog open asks with 0.
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            // Fixed playlists are built directly from the four resource arrays with the saved
            // modes and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio47251/playlist_7";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio47251_track_files,
                  R.array.Audio47251_track_titles, R.array.Audio47251_track_descriptions,
                  R.array.Audio47251_track_types);
            resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceExpander.shuffleMode = this.getShuffleMode();
            resourceExpander.repeatMode = this.getRepeatMode();
            resourceExpander.id = this.getClass().getName();
            this.playlist = resourceExpander.build();
            this.refreshPlaylistView();
         }
      } else {
         // On recreation the saved flags already hold these values; a fresh start computes them
         // again.
         if(savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio47251_track_types, R.array.Audio47251_track_files);
         }

         // If the manager is mid-expansion, the animation resumes; it starts later if the menu
         // does not exist yet.
         if(Audio47251_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
      this.setVolumeControlStream(3);
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // "window" is the window service name; the rotation is stored for later reading.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // Theme-derived tints apply until onToolbarSwatchReady delivers real colours.
      this.applyToolbarColor(-1);
   }

   /**
    * Builds the two managed dialogs: 2 shows track info, 3 is an indeterminate progress dialog
    * during the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      // The content view is kept in trackInfoView so onPrepareDialog can fill it each time the
      // dialog is shown.
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audio47251.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio47251.this.showingTrackInfo = false;
            }
         }).create();
         break;
      // The progress dialog's content is prepared in onPrepareDialog, where the fetch for
      // pendingTrackInfoItem starts.
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling stops the running task and removes the dialog so the next request builds a
         // fresh one; with no task, nothing is cleared.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio47251.this.trackInfoTask != null) {
                  Audio47251.this.trackInfoTask.cancel(true);
                  Audio47251.this.trackInfoTask = null;
                  Audio47251.this.pendingTrackInfoItem = null;
                  Audio47251.this.removeDialog(3);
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
    * Inflates the options menu, then keeps or removes the share and refresh items according to the
    * flags.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // 2 is SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar with its icon.
      if(this.showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists, and any animation requested before
      // the menu existed starts now.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.progressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         // Clearing the field stops start and stop calls from touching a removed item.
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels a running info task and drops the pending item before the framework tears the
    * activity down.
    */
   @Override
   public void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      // The service reference is dropped; the binding itself is released in onStop.
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Handles options menu items; items not handled here go to the parent class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, 1).show();
         handled = true;
         break;
      case R.id.refresh:
         // The list position is saved before rebuilding so refreshPlaylistView can scroll back to
         // it.
         this.saveListPosition();
         this.expandPlaylist();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      // Repeat items change the mode only when a playlist exists.
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      // Share text prefers the service's now-playing text; remote items get their URI appended.
      case R.id.share:
         String text = "";
         // The service is used only when prepared; otherwise the current playlist item supplies
         // the text.
         if(this.audioService != null && this.audioService.isPrepared()) {
            String title = this.audioService.getNowPlayingText();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, title);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            // Example: text "Listening to X" and a remote URI U become that text, a space, then U.
            if(currentItem != null && currentItem.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         // An empty text falls back to the listening_to string with the app name.
         String shareText = text.length() == 0
               ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      // Shuffle items return false, so the parent class also receives them.
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      // Stop is sent even when the service plays another playlist.
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   /**
    * The list position is saved whenever the activity leaves the foreground.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingInstance = false;
   }

   /**
    * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the background fetch for
    * pendingTrackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Each section (artist, album, year, stream status, description) shows its heading, divider
      // line and text only when its field is non-empty; 8 is GONE, so empty sections take no
      // space.
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // An empty title shows the track_has_no_title string.
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                     : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(0);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(0);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(0);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(8);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(8);
               }

               if(artistText != null) {
                  artistText.setVisibility(8);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(0);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(0);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(0);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(8);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(8);
               }

               if(albumText != null) {
                  albumText.setVisibility(8);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(0);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(0);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(0);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(8);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(8);
               }

               if(yearText != null) {
                  yearText.setVisibility(8);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(0);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(0);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(0);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(8);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(8);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(8);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            // The description is the last section, and only it restores the scroll offset, since
            // it is the one that grows.
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(0);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(0);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(0);
                  // Scrolling is posted so it runs after the new text has been laid out; otherwise
                  // the offset could exceed the content height and be clamped.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio47251.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(8);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(8);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(8);
               }
            }
         }
      } else if(id == 3) {
         // With no item, the progress dialog is removed by a posted task instead of starting a
         // fetch.
         final AudioItem item = this.pendingTrackInfoItem;
         if(item != null) {
            // Live streams are asked for server status unless their URI equals lastBadHtml, in
            // which case empty info is shown at once.
            if(item.type.isLiveStream()) {
               if(this.hasNewBadHtml(item.uri)) {
                  this.pendingTrackInfoItem = item;
                  Downloader.DownloadListener2 streamListener = new Audio47251DownloadListener(this, item);
                  Downloader downloader = new Downloader(streamListener);
                  this.trackInfoTask = downloader;
                  downloader.execute(new String[]{item.uri});
                  return;
               }

               // TrackResult.empty() makes setStreamTrackInfo show only the title and description.
               this.showTrackInfo(item, TrackResult.empty());
               return;
            }

            // Non-stream items are fetched either from app assets or by URI.
            this.pendingTrackInfoItem = item;
            TrackInfoLoader.Listener tagListener = new TrackInfoLoader.Listener() {
               @Override
               public void onResult(TrackResult result) {
                  // A stream's server names only the title playing now.
                  String title = result.getSongTitle(), artist = "", album = "", year = "";
                  // The task fields are cleared first, then the progress dialog is replaced by
                  // dialog 2 with a reset scroll offset.
                  Audio47251.this.trackInfoTask = null;
                  Audio47251.this.pendingTrackInfoItem = null;
                  Audio47251.this.removeDialog(3);
                  // An empty or null song title falls back to the item's own title.
                  Audio47251.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  Audio47251.this.trackInfoArtist = artist;
                  Audio47251.this.trackInfoAlbum = album;
                  Audio47251.this.trackInfoYear = year;
                  Audio47251.this.trackInfoShoutcast = "";
                  Audio47251.this.trackInfoDescription = item.description;
                  Audio47251.this.trackInfoScrollY = 0;
                  Audio47251.this.showingTrackInfo = true;
                  Audio47251.this.showDialog(2);
               }
            };
            // Assets are read through an AssetFileDescriptor by AssetInfoTask; its result goes to
            // Audio47251TrackInfoListener.
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(new Audio47251TrackInfoListener(this, item));
               this.trackInfoTask = assetTask;
               try {
                  String uri = item.uri;
                  // The folder comes from the playlist, or from the playlist key when there is
                  // none.
                  String folder = this.playlist != null ? this.playlist.folder : Playlist.folderOf("Audio47251/playlist_7");
                  // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; an empty or null
                  // folder leaves the URI unchanged.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingTrackInfoItem = null;
                  if(this.mainHandler != null) {
                     this.mainHandler.post(new Audio47251ShowInfoTask(this, item));
                  }

                  return;
               }
            }

            // Remote files are read by StreamTrackInfoTask, whose result goes to tagListener
            // above.
            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(tagListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
         }

         if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio47251.this.removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the resolved shuffle and repeat modes before the menu
    * appears.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            // SEQUENTIAL checks the off entry; any other mode checks the on entry.
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            // Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS pick their own.
            int checkedId = R.id.repeat_mode_off;
            switch(this.getRepeatMode()) {
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 come from requestSaveAction and map to sound types 1, 2 and 4 as there.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // An empty result array, as when the request is interrupted, counts as denied; 0 means
         // granted.
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setTrackAsSound(this.pendingTrackIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setTrackAsSound(this.pendingTrackIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setTrackAsSound(this.pendingTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      // The pending request is cleared after any answer, granted or not.
      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Only for expandable playlists, the activity asks the manager for its status when coming back
    * from stopped.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.onActivityRestart();
         // EXPANDED leads to a new expansion; SAVED leads to a reload with the 24-hour limit;
         // other statuses change nothing.
         PlaylistStatus status = Audio47251_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the info dialog contents, the fetch in progress, the menu flags and the title, which
    * onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending item is saved only while a fetch runs, so its presence tells onCreate that the
      // progress dialog was open.
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog shows; otherwise the
      // last stored value is saved.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the player service and registers the local receivers for service state, ringtone
    * results and playlist manager results, then refreshes the controls.
    */
   @Override
   public void onStart() {
      super.onStart();
      // The default play mode is read from preferences on each start.
      this.playerType = PodcastPreferences.getDefaultPlayMode(this);
      // Binds only when no binding exists or is pending, keeping one bind per start for onStop to
      // undo.
      if(!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         // BIND_AUTO_CREATE creates AudioService if it is not running; the START action and player
         // type 0 go with the intent.
         Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this,
               AudioService.class);
         intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Receivers are created only when absent, since onStop sets each back to null after
      // unregistering.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // Until the service connects this shows the idle state; onServiceConnected refreshes again.
      this.refreshPlaybackUi();
   }

   /**
    * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
    * the cache task, unbinds, unregisters the receivers and drops cached views.
    */
   @Override
   public void onStop() {
      super.onStop();
      // The save is skipped while the manager is already saving.
      if(this.playlistExpandable && !Audio47251_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // Unbinds when a binding exists or was requested, then resets both flags so the next onStart
      // binds again.
      if(this.serviceBound || this.serviceBindRequested) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Cached views are cleared so they are looked up again after a restart.
      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * Receives colours from the toolbar swatch; -1 means none for that role.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      // The controls bar is recoloured only when a background colour arrives.
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      // A foreground of -1 makes applyToolbarColor derive the tint from the toolbar theme.
      this.applyToolbarColor(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {}

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies the playlist manager's results: a loaded or expanded list replaces the local one, a
    * missing list triggers expansion, and an expansion error stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Decided before the local playlist is replaced, since the comparison needs the old list.
         boolean updateService = true;
         if("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Parsed as: no service, or (service has a list and it is a different playlist). A
            // service holding no list keeps updateService true.
            if(Audio47251.this.audioService == null || Audio47251.this.audioService.getPlaylist() != null
                  && !Audio47251.this.audioService.getPlaylist().isSamePlaylist(Audio47251.this.playlist)) {
               updateService = false;
            }

            // The modes are read before the swap so the new list keeps the user's settings, not
            // those stored in the file.
            Playlist.RepeatMode repeatMode = Audio47251.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio47251.this.getShuffleMode();
            Playlist loaded = Audio47251_PlaylistManager.getLoadedPlaylist();
            if(loaded != null) {
               // The manager hands over the loaded list through its static getter; without one,
               // nothing changes.
               Audio47251.this.playlist = loaded;
               Audio47251.this.playlist.repeatMode = repeatMode;
               Audio47251.this.playlist.shuffleMode = shuffleMode;
               // The service keeps its playing track, redrawn rows show the new list, and the
               // indicators follow the modes.
               Audio47251.this.syncServicePlaylist(Audio47251.this.playlist);
               Audio47251.this.refreshPlaylistView();
               Audio47251.this.updateModeIndicators();
               Audio47251.this.savePlaylist();
               if(updateService) {
                  Audio47251.this.audioService.setPlaylist(Audio47251.this.playlist);
                  Audio47251.this.audioService.playerType = 0;
               }

               Audio47251.this.refreshPlaybackUi();
               // A paused service on this playlist makes the time blink, as after a connection.
               if(Audio47251.this.audioService != null && Audio47251.this.isPlayingCurrentPlaylist()
                     && Audio47251.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio47251.this.startBlinking();
               }
            }

            return;
         }

         // No saved playlist is available, so it is built from resources.
         if("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio47251.this.expandPlaylist();
            return;
         }

         // Same handling as PLAYLIST_LOADED without savePlaylist, since the manager was asked to
         // save after expanding; the animation stops even if no list arrived.
         if("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio47251.this.audioService == null || Audio47251.this.audioService.getPlaylist() != null
                  && !Audio47251.this.audioService.getPlaylist().isSamePlaylist(Audio47251.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio47251.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio47251.this.getShuffleMode();
            Playlist loaded = Audio47251_PlaylistManager.getLoadedPlaylist();
            if(loaded != null) {
               Audio47251.this.playlist = loaded;
               Audio47251.this.playlist.repeatMode = repeatMode;
               Audio47251.this.playlist.shuffleMode = shuffleMode;
               Audio47251.this.syncServicePlaylist(Audio47251.this.playlist);
               Audio47251.this.refreshPlaylistView();
               Audio47251.this.updateModeIndicators();
               if(updateService) {
                  Audio47251.this.audioService.setPlaylist(Audio47251.this.playlist);
                  Audio47251.this.audioService.playerType = 0;
               }
            }

            Audio47251.this.stopRefreshAnimation();
            return;
         }

         // PLAYLIST_SAVED needs no action; an ERROR broadcast carries a status name, and only
         // ERROR_EXPANDING stops the animation.
         if(!"com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
            if(status != null) {
               // valueOf throws IllegalArgumentException if the status text is not a
               // PlaylistStatus name.
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_EXPANDING:
                  Audio47251.this.stopRefreshAnimation();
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
      public void onReceive(Context context, Intent intent) {}
   }

   /**
    * Updates the controls from the player service's local broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored unless the service plays this activity's playlist, so another
         // playlist's playback does not change this screen.
         if(!Audio47251.this.isPlayingCurrentPlaylist()) {
            return;
         }

         // The STATE extra holds a PlaybackState name; valueOf throws IllegalArgumentException for
         // anything else, including null.
         if("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
            intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            switch(AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows the new track's title, the pause button and a zeroed position.
            case Preparing:
               if(Audio47251.this.audioService != null) {
                  Audio47251.this.setTrackTitle(Audio47251.this.audioService.getNowPlayingText());
               }

               Audio47251.this.updatePlayPauseButtons(true);
               Audio47251.this.stopBlinking();
               if(Audio47251.this.seekBar != null) {
                  Audio47251.this.seekBar.setProgress(0);
               }

               Audio47251.this.setCurrentTime("0:00");
               break;
            case Stopped:
               Audio47251.this.resetSeekBar();
               Audio47251.this.updatePlayPauseButtons(false);
               Audio47251.this.stopBlinking();
               // Stopping blanks the title unless it already shows the no_track placeholder.
               if(Audio47251.this.statusText != null
                     && !Audio47251.this.statusText.equals(Audio47251.this.getString(R.string.no_track))) {
                  Audio47251.this.setTrackTitle("");
               }
               break;
            // Playing runs a full refresh, which also restarts the progress loop.
            case Playing:
               Audio47251.this.refreshPlaybackUi();
               Audio47251.this.updatePlayPauseButtons(true);
               Audio47251.this.stopBlinking();
               break;
            // Paused shows the play button and starts the blinking time.
            case Paused:
               Audio47251.this.updatePlayPauseButtons(false);
               Audio47251.this.startBlinking();
               break;
            default:
               break;
            }

            // Every state change redraws the list so row markers follow the player.
            RecyclerView.Adapter adapter = Audio47251.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         // Position updates move the bar and label only when the seek bar is cached.
         if("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio47251.this.seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
               Audio47251.this.seekBar.setProgress(position);
               Audio47251.this.setCurrentTime(TimeFormatter.formatTime(position));
            }

            return;
         }

         if("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.NOW_PLAYING_TEXT");
            if(nowPlaying != null && nowPlaying.length() != 0) {
               // Text arriving after a stop is blanked when the title already shows something
               // other than the placeholder, so an old title does not return.
               if(Audio47251.this.audioService != null
                     && Audio47251.this.audioService.getState() == AudioService.PlaybackState.Stopped
                     && Audio47251.this.statusText != null
                     && !Audio47251.this.statusText.equals(Audio47251.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               // An empty or absent text shows the no_track placeholder.
               nowPlaying = Audio47251.this.getString(R.string.no_track);
            }

            Audio47251.this.setTrackTitle(nowPlaying);
            return;
         }

         // TRACK_CHANGED needs no handling here; ERROR shows its message as the title when
         // present.
         if(!"com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio47251.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Brings the cache state of each playlist entry in line with the files on disk and the player state.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execution, since doInBackground and onPostExecute read all state
       * through it.
       */
      Audio47251 owner;

      /**
       * Returns true when any cache entry was changed, which onPostExecute uses to decide on a
       * redraw.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.owner.playlist;
         boolean changed = false;
         // Needs both a playlist and a connected cache service; otherwise it reports no change.
         if(playlist != null && this.owner.audioCacheService != null) {
            // keepFiles means external storage is available, so cached files can be checked;
            // autoDownload lets queued entries start downloading.
            boolean keepFiles = StorageUtils.isExternalStorageAvailable();
            boolean autoDownload = StorageUtils.isDownloadAllowed();
            if(this.owner.audioService != null) {
               // The current item is only considered when the service plays this playlist;
               // isCurrentItem is used only together with isCurrentPlaylist below.
               boolean isCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
               AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.owner.playlist.size();
               changed = false;
               // The loop stops as soon as the task is cancelled, returning the changes made so
               // far.
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = this.owner.playlist.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     // Rows without a cache entry skip the repair but may still receive the player
                     // state below.
                     if(this.owner.audioCacheService.hasEntry(uri)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                        // A downloaded flag without a readable file on disk is cleared.
                        if(cacheItem.downloaded) {
                           if(!(keepFiles && this.owner.isCachedFileAvailable(uri))) {
                              this.owner.audioCacheService.setEntryFlag(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(keepFiles && this.owner.isCachedFileAvailable(uri)) {
                              this.owner.audioCacheService.setEntryFlag(uri, true);
                           } else {
                              this.owner.audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries start downloading when allowed; a playing or streaming
                        // state on any row other than the current track becomes STOPPED.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              this.owner.audioCacheService.downloadFile(item.uri, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!isCurrentPlaylist || !isCurrentItem)) {
                           // This keeps only one row marked as playing after the service moves to
                           // another track.
                           this.owner.audioCacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's entry mirrors the player: STREAMING or PLAYING while
                     // playing, PAUSED when paused.
                     if(isCurrentPlaylist && isCurrentItem) {
                        CacheItem.CacheState playerState;
                        if(this.owner.audioService.isPlaying()) {
                           if(this.owner.audioService.isStreaming()) {
                              playerState = CacheItem.CacheState.STREAMING;
                           } else {
                              playerState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           // A current track that is neither playing nor paused keeps its entry
                           // state.
                           if(!this.owner.audioService.isPaused()) {
                              continue;
                           }

                           playerState = CacheItem.CacheState.PAUSED;
                        }

                        this.owner.audioCacheService.setEntryState(uri, playerState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a player service only the downloaded-flag repair runs.
               int count = this.owner.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = this.owner.playlist.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.owner.audioCacheService.hasEntry(uri)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                        // A flagged entry with its file present needs no change.
                        if(cacheItem.downloaded) {
                           if(keepFiles && this.owner.isCachedFileAvailable(uri)) {
                              continue;
                           }

                           this.owner.audioCacheService.setEntryFlag(uri, false);
                        } else {
                           // Entries neither flagged nor in DOWNLOADED state are left alone.
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(keepFiles && this.owner.isCachedFileAvailable(uri)) {
                              this.owner.audioCacheService.setEntryFlag(uri, true);
                           } else {
                              this.owner.audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.owner.playlist != null) {
            AudioCacheService service = this.owner.audioCacheService;
         }

         // The result is boxed as an Object, which onPostExecute casts back to Boolean.
         return changed;
      }

      @Override
      protected final void onCancelled() {}

      /**
       * Runs on the main thread and redraws the list only when not cancelled, something changed
       * and the RecyclerView still exists.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.owner.recyclerView != null) {
            RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
