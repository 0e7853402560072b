/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * sends play, pause, download, share and ringtone requests to background services. onStart binds a
 * playback service and an audio cache service and registers four local broadcast receivers, and
 * onStop saves the playlist, cancels work, unbinds both services and unregisters the receivers.
 * The playlist either comes straight from resource arrays or is requested from a playlist manager
 * service, which answers by broadcast. Pending autoplay is tried both when the playlist arrives
 * and when the playback service connects, so whichever comes last starts it. After each cache bind
 * or cache load, CacheSyncTask brings the cache entries in line with the files on disk and the
 * player state, and then redraws the list.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import java.util.Date;

/**
 * The activity is itself every PlaylistAdapter2 listener, so the adapter built in refreshList
 * reports row clicks, context menu requests, ad loads and toolbar swatches straight back to these
 * methods.
 */
public class Podcast30467 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener {
   /**
    * Static and shared by every instance; onCreateItemContextMenu offers the download entries
    * (groups 11 and 12) only while this is true.
    */
   private static boolean downloadEnabled = true;
   /**
    * Static helper shared across instances; the only reader is isParentReachable.
    */
   private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
   /**
    * Set from the binder in playServiceConnection and cleared in onDestroy. It arrives
    * asynchronously after onStart, so nearly every method checks it for null before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * audioCacheStarted is set before the bind completes and audioCacheBound once it has, so
    * onStart does not bind twice and onStop unbinds when either one is set.
    */
   private boolean audioCacheBound;
   private boolean audioCacheStarted;
   private AudioCacheService audioCacheService;
   private AudioCacheServiceReceiver audioCacheReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * The sync task currently running, if any; startCacheSync cancels the previous one before
    * starting a new one.
    */
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Scroll offset and the track info texts shown by dialog 2. applyTrackInfo fills them,
    * onSaveInstanceState stores them and onCreate reads them back, so an open info dialog survives
    * recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info dialog 3 is fetching. It is set by the group 6 context action, read by
    * onPrepareDialog, cleared by showTrackInfo or on cancel, and saved under "GettingTrackInfo".
    */
   AudioItem pendingTrack;
   /**
    * Running info lookup. Cancelling dialog 3 and onDestroy both cancel it and drop it.
    */
   TrackInfoLoader trackInfoTask;
   /**
    * Compared by isNewHtml with a live stream uri; when the two are equal, onPrepareDialog shows
    * an empty result instead of starting a download. It is volatile so a write from another thread
    * is seen at once, and it is saved under the key "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist comes from the playlist manager service; this decides whether onStop
    * saves it and whether onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * True only on a fresh launch that did not come from a notification. The first autoplay check
    * that sees a service and a playlist clears it.
    */
   private boolean autoPlayPending;
   private boolean retainingConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Null until onCreateOptionsMenu keeps the refresh item. While it is null,
    * startRefreshAnimation only records progressVisible.
    */
   private MenuItem refreshMenuItem;
   /**
    * Asks for the refresh animation to start once the menu item exists. It is saved as
    * "StartProgressWhenActionReady".
    */
   private boolean progressVisible;
   /**
    * Whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
    * expandable.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   /**
    * May be replaced by the service's own Playlist instance in onServiceConnected, so the screen
    * and the player then share one object and its current index.
    */
   private Playlist playlist;
   private CacheRequest selectedItem;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private int toolbarColor;
   private String statusText;
   /**
    * -1 until onCreate resolves the id; the share fallback text uses it.
    */
   int appNameId = -1;
   /**
    * A pending ringtone request, where -1 means none. The code is 1, 2 or 3 for ringtone,
    * notification or alarm, and permissionRequestType holds the track index. Both survive the
    * permission dialog and the settings screen so the request can continue afterwards.
    */
   private int permissionRequestCode = -1;
   private int permissionRequestType = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   private int lastDialogResult = -536870913;
   private int lastDialogResultAlt = -536870913;
   /**
    * audioServiceStarting covers the time between bindService and onServiceConnected. It stops
    * onStart and playTrack from binding again, and it still lets onStop unbind.
    */
   private boolean audioServiceBound = false;
   private boolean audioServiceStarting = false;
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean blinkVisible = false;
   /**
    * Created when the activity is constructed, on the main thread, so runnables posted from task
    * callbacks run their dialog work on the main thread.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;
   /**
    * Track index from the "AutoPlayTrack" extra of a fresh launch; -1 means no explicit track.
    */
   private int autoPlayTrack = -1;
   private ServiceConnection playServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder is cast to ServiceBinder and the service is taken from its serviceRef. The
         // code below guards audioService against null.
         Podcast30467.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         Podcast30467.this.audioServiceBound = true;
         if(Podcast30467.this.playlist != null && Podcast30467.this.audioService != null) {
            Playlist servicePlaylist = Podcast30467.this.audioService.getPlaylist();
            // A non-empty service playlist that is the same playlist is adopted as ours, so the
            // screen shows the player's index and state. A null or empty one gets our playlist
            // instead. A different non-empty playlist is left alone and the service keeps it.
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Podcast30467.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Podcast30467.this.playlist = servicePlaylist;
                  Podcast30467.this.audioService.playerType = 2;
                  Podcast30467.this.audioService.setPlayFromCache(true);
                  PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast30467.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Podcast30467.this.audioService.setPlaylist(Podcast30467.this.playlist);
               Podcast30467.this.audioService.playerType = 2;
               Podcast30467.this.audioService.setPlayFromCache(true);
            }

            // Player state is known now, so the cache entries are synced again.
            Podcast30467.this.startCacheSync();
            // Autoplay runs here as well as in refreshList because either the playlist or the
            // service may arrive last. An explicit AutoPlayTrack index wins over the start-from-0
            // request, and both are cleared so playback starts only once. As in refreshList, it
            // starts only when the service is stopped, or paused on another playlist.
            boolean mayAutoPlay = Podcast30467.this.audioService.isStopped() || Podcast30467.this.audioService.isPaused()
                    && !Podcast30467.this.playlist.isSamePlaylist(Podcast30467.this.audioService.getPlaylist());
            if(Podcast30467.this.autoPlayTrack >= 0) {
               if(mayAutoPlay) {
                  Podcast30467.this.playTrack(Podcast30467.this.autoPlayTrack);
               }
               Podcast30467.this.autoPlayTrack = -1;
               Podcast30467.this.autoPlayPending = false;
            } else if(Podcast30467.this.autoPlayPending) {
               if(mayAutoPlay) {
                  Podcast30467.this.playTrack(0);
               }
               Podcast30467.this.autoPlayPending = false;
            }
         }

         // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate the
         // go-to-current-track item against the newly bound service.
         Podcast30467.this.supportInvalidateOptionsMenu();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared here; audioService itself is cleared in onDestroy.
         Podcast30467.this.audioServiceBound = false;
      }
   };
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         Podcast30467.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         Podcast30467.this.audioCacheBound = true;
         // Selects the shared cache file and then merges this screen's own cache file into it.
         // onStart repeats the same pair when the service is already bound, and the LOADED
         // broadcast handler reacts to either file name.
         Podcast30467.this.audioCacheService.selectFile("audio_cache.dat");
         Podcast30467.this.audioCacheService.loadAndMerge("Podcast30467_cache.dat");
         // Play-from-cache is switched on only when the service is already playing this playlist.
         if(Podcast30467.this.audioService != null && Podcast30467.this.playlist != null
                 && Podcast30467.this.playlist.isSamePlaylist(Podcast30467.this.audioService.getPlaylist())) {
            Podcast30467.this.audioService.setPlayFromCache(true);
         }

         PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast30467.this.recyclerView.getAdapter();
         if(adapter != null) {
            // Gives the adapter the cache so each row can show its download state.
            adapter.setCache(Podcast30467.this.audioCacheService);
         }

         Podcast30467.this.startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Podcast30467.this.audioCacheBound = false;
         // On disconnect the selection is dropped and the cache is detached from the adapter, so
         // rows stop querying a service that is gone.
         Podcast30467.this.selectedItem = null;
         PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast30467.this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setCache((CacheRequest)null);
         }
      }
   };
   // Toggles the visibility of the current time text on every tick.
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Podcast30467.this.timeCurrentView != null) {
            if(Podcast30467.this.blinkVisible) {
               Podcast30467.this.timeCurrentView.setVisibility(0);
            } else {
               Podcast30467.this.timeCurrentView.setVisibility(4);
            }

            // The flag flips after each tick, so two ticks make one full visible/invisible cycle.
            Podcast30467.this.blinkVisible = !Podcast30467.this.blinkVisible;
         }
      }
   });
   /**
    * Moves the seek bar and time text to the service's position. A position of -1 is written to
    * the seek bar as is and shown as "0:00". It posts itself again after 1000 ms only while the
    * service is playing, so it stops by itself on pause or stop and must be posted again to
    * restart.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Podcast30467.this.audioService != null) {
            if(Podcast30467.this.seekBar != null) {
               int pos = Podcast30467.this.audioService.getCurrentPosition();
               if(pos != -1) {
                  Podcast30467.this.seekBar.setProgress(pos);
                  Podcast30467.this.setCurrentTimeText(formatPosition(pos));
               } else {
                  Podcast30467.this.seekBar.setProgress(pos);
                  Podcast30467.this.setCurrentTimeText("0:00");
               }

               if(Podcast30467.this.audioService.isPlaying()) {
                  Podcast30467.this.seekBar.postDelayed(Podcast30467.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Wraps the play intent in a service PendingIntent. Callers pass a fresh IdGenerator.next()
    * request code, because PendingIntents that differ only in extras would otherwise be treated as
    * the same one.
    */
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String itemTitle, int requestCode) {
      return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, itemTitle), 0);
   }

   /**
    * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
    * when a playlist is given, the manager's action prefix and a non-empty title. It also carries
    * a PendingIntent that starts the playlist manager's load of "Podcast30467_playlist.json".
    */
   private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String itemTitle) {
      Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", (Uri)null, context, AudioService.class);
      intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
      if(playlist != null) {
         intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
      }

      intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", Podcast30467_PlaylistManager.getActionPrefix());
      if(itemTitle != null && !itemTitle.isEmpty()) {
         intent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", itemTitle);
      }

      Intent loadIntent = Podcast30467_PlaylistManager.createLoadIntent(context, "Podcast30467_playlist.json");
      // The nested load PendingIntent gets its own IdGenerator.next() request code, so it is not
      // merged with an earlier one.
      intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
      return intent;
   }

   /**
    * Builds the share text. Title "Ep 5", album "Talks", artist "Ann" and a date give "Ep 5
    * (Talks, Ann, <date>) <uri>". With only a date it is "Ep 5 (<date>) <uri>", and with none of
    * the three it is "Ep 5 <uri>". An untitled item yields just its uri. A non-empty result goes
    * through R.string.listening_to; otherwise it is empty.
    */
   private String buildNowPlayingText(AudioItem item) {
      String trackInfo = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasAlbum || hasArtist || hasYear) {
               String info = title + " (";
               if(hasAlbum) {
                  info = info + album;
                  if(hasArtist) {
                     info = info + ", " + artist;
                  }

                  if(hasYear) {
                     Date date = DateParser.parse(year);
                     info = info + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                  }
               } else if(!hasArtist) {
                  if(hasYear) {
                     Date date = DateParser.parse(year);
                     info = info + DateUtils.formatDateTime(this, date.getTime(), 524304);
                  }
               } else {
                  info = info + artist;
                  if(hasYear) {
                     Date date = DateParser.parse(year);
                     info = info + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                  }
               }

               title = info + ")";
            }

            trackInfo = (title.length() > 0 ? title + " " : title) + item.uri;
         } else {
            // An untitled item whose uri is null or empty leaves trackInfo empty, so the method
            // returns "" and callers fall back to the app name text.
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               trackInfo = item.uri;
            }
         }
      }

      return trackInfo.length() > 0 ? this.getString(R.string.listening_to, trackInfo) : "";
   }

   /**
    * The request code and track index are stored first, so onRequestPermissionsResult can finish
    * the job after the permission prompt. With storage write permission already granted, request
    * code 1, 2 or 3 becomes ringtone type 1, 2 or 4 and the pending request is cleared at once.
    * For example, code 3 with track 7 calls setRingtone(7, 4), the alarm type in ringtoneTypeName.
    */
   private void prepareSaveRingtone(int requestCode, int trackIndex) {
      this.permissionRequestCode = requestCode;
      this.permissionRequestType = trackIndex;
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // When the platform asks for a rationale, the confirm dialog explains first. Otherwise
         // the system prompt is shown at once with the same request code.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Button -1 requests the permission. Button -2, any other value and cancelling
                  // the dialog all clear the pending request, so a later permission result does
                  // nothing.
                  switch(which) {
                  case -2:
                     Podcast30467.this.permissionRequestCode = -1;
                     Podcast30467.this.permissionRequestType = -1;
                     break;
                  case -1:
                     ActivityCompat.requestPermissions(Podcast30467.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast30467.this.permissionRequestCode);
                     break;
                  default:
                     Podcast30467.this.permissionRequestCode = -1;
                     Podcast30467.this.permissionRequestType = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Podcast30467.this.permissionRequestCode = -1;
                  Podcast30467.this.permissionRequestType = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         switch(requestCode) {
         case 1:
            this.setRingtone(trackIndex, 1);
            break;
         case 2:
            this.setRingtone(trackIndex, 2);
            break;
         case 3:
            this.setRingtone(trackIndex, 4);
         }

         this.permissionRequestCode = -1;
         this.permissionRequestType = -1;
      }

   }

   /**
    * Asks the playlist manager to load "Podcast30467_playlist.json" with the given maximum age.
    * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
    * Callers pass 0 or 86400000 ms, which is 24 hours.
    */
   private void requestPlaylistLoad(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.action.LOAD", (Uri)null, this, Podcast30467_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30467_playlist.json");
      intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * May be called from a background task callback. Task and pending track are cleared at once,
    * and the dialog work is posted to the main-thread handler: remove progress dialog 3, fill the
    * info fields, reset the scroll to the top, then show info dialog 2.
    */
   void showTrackInfo(final AudioItem item, final TrackResult result) {
      this.trackInfoTask = null;
      this.pendingTrack = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Podcast30467.this.removeDialog(3);
               Podcast30467.this.applyTrackInfo(item, result);
               Podcast30467.this.trackInfoScrollY = 0;
               Podcast30467.this.showingTrackInfo = true;
               Podcast30467.this.showDialog(2);
               Podcast30467.this.isNewHtml(item.uri);
            }
         });
      }

   }

   /**
    * Applies the mode to both the service and the local playlist, so either can be replaced later
    * and still agree. The mode is stored by enum name under "REPEAT_MODE" with a synchronous
    * commit. One Toast is reused, so quick repeated taps replace its text instead of stacking
    * toasts. A null or empty message shows nothing.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0 && message != null && message.length() > 0) {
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
    * With a non-empty result, the title becomes the item title, two line breaks and the song title
    * when one exists. For example, "Show" and "Song A" give "Show", a blank line, then "Song A". A
    * five-line block follows: online status, current and unique listeners, peak, max and bitrate.
    * Artist, album and year are reset to "", so onPrepareDialog hides those sections.
    */
   private void applyTrackInfo(AudioItem item, TrackResult result) {
      String shoutcastInfo;
      if(result != null && result != TrackResult.empty()) {
         String lineBreak = System.getProperty("line.separator");
         this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;
         shoutcastInfo = new StringBuilder()
                 .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak)
                 .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineBreak)
                 .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineBreak)
                 .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineBreak)
                 .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
      } else {
         // Without a result only the item title is used, and the empty block hides the stream
         // section.
         this.trackInfoTitle = item.title;
         shoutcastInfo = "";
      }

      this.trackInfoShoutcast = shoutcastInfo;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   // Both buttons report to the same listener, which tells them apart by the button id.
   private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
   }

   private boolean isCachedFilePresent(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * False for a null uri and for the uri stored in lastBadHtml, true otherwise. onPrepareDialog
    * starts a live stream download only when this is true.
    */
   private boolean isNewHtml(String message) {
      return message != null && !message.equals(this.lastBadHtml);
   }

   private static String formatPosition(int position) {
      return TimeFormatter.formatTime(position);
   }

   /**
    * Stores the pending request, then asks for confirmation. OK opens the system write-settings
    * screen for this package with request code 50, and onActivityResult picks up from there.
    * Cancel, other buttons or backing out clear the pending request.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      this.permissionRequestCode = requestCode;
      this.permissionRequestType = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Podcast30467.this.permissionRequestCode = -1;
               Podcast30467.this.permissionRequestType = -1;
               break;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
               Podcast30467.this.startActivityForResult(intent, 50);
               break;
            default:
               Podcast30467.this.permissionRequestCode = -1;
               Podcast30467.this.permissionRequestType = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Podcast30467.this.permissionRequestCode = -1;
            Podcast30467.this.permissionRequestType = -1;
         }
      });
   }

   /**
    * Hands a freshly loaded or expanded playlist to the service. When the service holds a playlist
    * that does not match ours but is the same playlist as the new one, its playing position is
    * carried into the new list. When it is different from both, the method returns and the service
    * keeps its own. Otherwise the service's playback state is copied onto the new list before the
    * handover.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.ensureInitialized();
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's stored index counts only while it points, in the new list, at the item
               // the service is actually playing. Otherwise the playing item is looked up in the new
               // list, first as the same item and then by uri; -1 means nothing is playing.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentTrack = this.audioService.getCurrentItem();
                  if(currentTrack != null) {
                     index = newPlaylist.indexOf(currentTrack);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentTrack.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or one outside the new list leaves the new list's current index
               // unchanged.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            newPlaylist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 2;
      }
   }

   /**
    * The text is stored so onSaveInstanceState can keep it. The view is looked up lazily and
    * cached; playTrack and onStop clear the cache so the next call finds the view again.
    */
   private void setStatusText(String status) {
      this.statusText = status;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(status);
      }

   }

   /**
    * Sets the local current index and takes the item from the adapter, so nothing plays while
    * there is no adapter or no service. The playlist is handed to the service and a play intent is
    * sent. SEEK_TO carries the int the cache stores for the item's uri; the rewind action resets
    * it to 0 and a negative value leaves it out. For example, a stored 42000 sends SEEK_TO 42000.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
      AudioItem item = null;
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(trackIndex);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 2;
         this.audioService.setPlayFromCache(true);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
         if(this.audioCacheService != null) {
            int seekPosition = this.audioCacheService.getEntryInt(item.uri);
            if(seekPosition >= 0) {
               intent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
            }
         }

         this.startService(intent);
         this.trackTitleView = null;
         // Binds again while the bound flag is down, and marks the bind as starting so onStop
         // still unbinds.
         if(!this.audioServiceBound) {
            this.audioServiceStarting = true;
            this.bindService(intent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
         }
      }

   }

   /**
    * Checks in order: external storage is mounted, a playlist exists, the index is valid, the item
    * is not a live stream, and ringtone type 1 is not asked for on a device without phone
    * capability. Each failure shows its own long toast. Only when all pass does SetRingtoneService
    * get the item, the playlist folder and the type.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), 1).show();
               } else if(!this.isPhoneDevice() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
               } else {
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
                  setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(setRingtoneIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), 1).show();
      }

   }

   /**
    * Maps types 1, 2 and 4 to their display names. Type 3 and any other value throw
    * IllegalArgumentException, so callers must pass the mapped type (request 3 becomes type 4) and
    * not the request code.
    */
   private String ringtoneTypeName(int ringtoneType) {
      String typeName;
      switch(ringtoneType) {
      case 1:
         typeName = this.getString(R.string.ringtone);
         break;
      case 2:
         typeName = this.getString(R.string.notification_sound);
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      case 4:
         typeName = this.getString(R.string.alarm_sound);
      }

      return typeName;
   }

   private static String getAnalyticsEventName() {
      return "Podcast".toLowerCase() + "_event";
   }

   /**
    * Publishes a freshly built, empty-config playlist as the manager's current one, then starts
    * EXPAND with the resource array ids, the file name and save-after-expanding. The result comes
    * back as PLAYLIST_EXPANDED or an ERROR broadcast, and either one stops the refresh animation
    * started here. onStop also stops it.
    */
   private void expandPlaylist() {
      Intent expanderIntent = new Intent("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Podcast30467_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      // Same key as the resource-built playlist in onCreate, so both builds describe one playlist.
      expander.key = "Podcast30467/podcast_playlist_15";
      expander.loadMode = Playlist.LoadMode.MANUAL;
      expander.shuffleMode = this.getPlaylistOrder();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30467_Episode";
      Podcast30467_PlaylistManager.setCurrentPlaylist(expander.build());
      expanderIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30467_track_files);
      expanderIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30467_track_titles);
      expanderIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30467_track_descriptions);
      expanderIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30467_track_types);
      expanderIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30467_playlist.json");
      expanderIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expanderIntent);
      this.startRefreshAnimation();
   }

   /**
    * The first call creates the adapter with this activity as every listener and the current
    * cache, which may still be null. Later calls swap in the playlist and, once bound, the cache.
    * The saved scroll position is then restored. Autoplay follows: an explicit track wins, and
    * when neither a track nor a pending start is set the method returns early. In the start
    * condition && binds tighter than ||.
    */
   private void refreshList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast30467));
         } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
               if(this.audioCacheService != null) {
                  adapter.setCache(this.audioCacheService);
               }
            }
         }

         this.restoreListPosition();
         if(this.playlist != null && this.audioService != null) {
            boolean isLoadedPlaylist;
            if(this.autoPlayTrack >= 0) {
               isLoadedPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !isLoadedPlaylist) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               if(!this.autoPlayPending) {
                  return;
               }

               isLoadedPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !isLoadedPlaylist) {
                  this.playTrack(0);
               }
            }

            this.autoPlayPending = false;
         }

      }
   }

   private Playlist.ShuffleMode getPlaylistOrder() {
      Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
      if(order == null) {
         if(this.playlist != null) {
            order = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            order = this.audioService.getShuffleMode();
         } else {
            order = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return order;
   }

   /**
    * Reads "listIndex", written by saveListPosition, from the activity's private preferences and
    * scrolls there. The default is the top.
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

   private void setCurrentTimeText(String text) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }

   }

   /**
    * Saves the first fully visible row; -1, meaning no row is fully visible (for example an empty
    * list), is stored as 0. With a playlist it also stores the playback state name and current
    * index. The commit is synchronous, so the values are on disk before onPause returns.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if(preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if(edit != null) {
               edit.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  edit.putString("playerState", this.playlist.playbackState.name());
                  edit.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               edit.commit();
            }
         }
      }

   }

   /**
    * True only when both the service and the playlist exist and the service holds the same
    * playlist. Prev, next and the playback broadcast receiver depend on this test.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Below API 23 writing settings needs no runtime grant, so it reports true; from 23 it asks
    * Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * Cancels any running sync before starting a new one, so only the latest pass can redraw. An
    * AsyncTask runs only once, so each sync needs a new instance.
    */
   private void startCacheSync() {
      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
      }

      this.cacheSyncTask = this.new CacheSyncTask();
      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.execute(new Void[0]);
      }

   }

   /**
    * A missing telephony manager counts as a phone. A phone type of 0 counts as no phone, and then
    * setRingtone refuses the ringtone type.
    */
   private boolean isPhoneDevice() {
      TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
      return manager == null || manager.getPhoneType() != 0;
   }

   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * With the menu item present, its action view is expanded at once. Without it, progressVisible
    * is set so onCreateOptionsMenu starts the animation once the item exists.
    */
   private void startRefreshAnimation() {
      boolean startProgress;
      if(this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
         startProgress = false;
      } else {
         startProgress = true;
      }

      this.progressVisible = startProgress;
   }

   private void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressVisible = false;
   }

   /**
    * The playlist goes to the manager through its static setCurrentPlaylist, not as an extra, so
    * it is set before the SAVE intent, which carries only the file name.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.action.SAVE", (Uri)null, this, Podcast30467_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30467_playlist.json");
      Podcast30467_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Negative positions are ignored. The episode screen gets the index as TRACK_INDEX and reads
    * the playlist through the manager's static current playlist, which is set just before
    * AdManager.launch opens it.
    */
   @Override
   public final void onItemClick(int position) {
      if(position < 0) {
         return;
      }

      Intent intent = new Intent(this, Podcast30467_Episode.class);
      intent.addFlags(67108864);
      intent.putExtra("TRACK_INDEX", position);
      Podcast30467_PlaylistManager.setCurrentPlaylist(this.playlist);
      AdManager.launch(this, new ActivityLauncher(this, intent));
   }

   /**
    * The group id names the action and the item id carries the list position;
    * onContextItemSelected dispatches on both. Every entry except share needs the cache service.
    * Remote, non-asset items that are not cached get download, cancel and stream entries; all
    * other items get play, pause, stop, rewind and delete based on the playlist's own playback
    * state.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.audioCacheService != null) {
            boolean isCurrentTrack = true;
            if(item != null && item.isRemote() && !item.isAsset() && !this.audioCacheService.isCached(item.uri)) {
               if(downloadEnabled) {
                  String downloadUri = item.uri;
                  CacheItem.CacheState downloadState;
                  boolean canDownload;
                  // Download is offered unless the entry is QUEUED, DOWNLOADING, DOWNLOADED or
                  // PLAYING. Download-and-play is also hidden while STREAMING.
                  if(this.audioCacheService != null && (downloadState = this.audioCacheService.getEntryState(downloadUri)) != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING
                          && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING) {
                     canDownload = true;
                  } else {
                     canDownload = false;
                  }

                  if(canDownload) {
                     if(this.audioCacheService.getEntryState(item.uri) != CacheItem.CacheState.STREAMING) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                     }

                     menu.add(12, position, 0, R.string.audio_context_menu_download);
                  }
               }

               String cancelUri = item.uri;
               if(this.audioCacheService != null && this.audioCacheService.getEntryState(cancelUri) == CacheItem.CacheState.DOWNLOADING) {
                  menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
               }

               String streamUri = item.uri;
               CacheItem.CacheState streamState;
               boolean canStream;
               // Streaming is offered unless the entry is STREAMING, DOWNLOADING, DOWNLOADED or
               // PLAYING, so a QUEUED item can still be streamed.
               if(this.audioCacheService != null && (streamState = this.audioCacheService.getEntryState(streamUri)) != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                       && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
                  canStream = true;
               } else {
                  canStream = false;
               }

               if(canStream) {
                  menu.add(14, position, 0, R.string.audio_context_menu_stream);
               }

               // The row counts as current only when the service is on this playlist and the row
               // is the playlist's current index.
               if(!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                  isCurrentTrack = false;
               }

               if(isCurrentTrack && this.audioService.isPlaying()) {
                  menu.add(16, position, 0, R.string.audio_context_menu_pause);
               }

               if(isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  menu.add(17, position, 0, R.string.audio_context_menu_stop);
                  if(this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                     menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                  }
               } else if(this.audioCacheService.getEntryInt(item.uri) > 0) {
                  menu.add(18, position, 0, R.string.audio_context_menu_rewind);
               }
            } else {
               if(!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                  isCurrentTrack = false;
               }

               // This branch reads the playlist's stored playback state rather than asking the
               // service, so it relies on the state copied in by syncServicePlaylist.
               AudioService.PlaybackState trackState = this.playlist.playbackState;
               if(!isCurrentTrack || trackState != AudioService.PlaybackState.Playing) {
                  menu.add(15, position, 0, R.string.audio_context_menu_play);
               }

               if(isCurrentTrack) {
                  if(trackState == AudioService.PlaybackState.Playing || trackState == AudioService.PlaybackState.Preparing) {
                     menu.add(16, position, 0, R.string.audio_context_menu_pause);
                  }

                  if(trackState != AudioService.PlaybackState.Stopped) {
                     menu.add(17, position, 0, R.string.audio_context_menu_stop);
                  }

                  if(this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                     menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                  }
               } else if(this.audioCacheService.getEntryInt(item.uri) > 0) {
                  menu.add(18, position, 0, R.string.audio_context_menu_rewind);
               }

               // Delete appears only when the cache reports the uri as cached.
               if(item != null && this.audioCacheService.isCached(item.uri)) {
                  menu.add(19, position, 0, R.string.audio_context_menu_delete);
               }
            }
         }

         if(this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }

      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Podcast30467_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Parent screen class names come from a resource array.
    */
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
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
    * permission is now granted and a request is pending, it goes on to prepareSaveRingtone, which
    * may still ask for storage permission. Otherwise the pending request is cleared. Every result
    * also goes to super.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.permissionRequestCode != -1 && this.permissionRequestType != -1) {
               this.prepareSaveRingtone(this.permissionRequestCode, this.permissionRequestType);
            }
         } else {
            this.permissionRequestCode = -1;
            this.permissionRequestType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands the playlist to the service and sends the current index, or 0 without a playlist.
    * Prev and next go through the service when it is playing this playlist; otherwise they only
    * move the local cursor and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
    * and a null mode counts as OFF.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 2;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
               this.startService(intent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            if(this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               this.getString(R.string.audio_shuffle_is_on);
               return;
            }

            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.getString(R.string.audio_shuffle_is_off);
         } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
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
    * Item id -1 goes to super. Group 6 stores the item as pendingTrack and shows dialog 3, whose
    * onPrepareDialog starts the lookup. Every other handled group returns true, even when a check
    * made it do nothing. Groups 1 to 3 first make sure settings may be written, then storage.
    * Group 11 downloads the item with a PendingIntent that plays it afterwards.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      if(groupId != 6) {
         Intent intent = null;
         switch(groupId) {
         case 1:
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.prepareSaveRingtone(1, itemId);
               } else {
                  this.requestWriteSettingsPermission(1, itemId);
               }
            }
            break;
         case 2:
            if(this.notificationEnabled) {
               if(this.canWriteSettings()) {
                  this.prepareSaveRingtone(2, itemId);
               } else {
                  this.requestWriteSettingsPermission(2, itemId);
               }
            }
            break;
         case 3:
            if(this.alarmEnabled) {
               if(this.canWriteSettings()) {
                  this.prepareSaveRingtone(3, itemId);
               } else {
                  this.requestWriteSettingsPermission(3, itemId);
               }
            }
            break;
         case 4:
            if(this.shareEnabled) {
               if(this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  if(audioItem != null) {
                     String shareMsg = this.buildNowPlayingText(audioItem);
                     if(shareMsg.length() == 0) {
                        // An item with no usable text still gets a share message, built from the
                        // app name.
                        shareMsg = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                     }

                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", shareMsg);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, 1).show();
               }

               if(intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                  int requestCode = IdGenerator.next();
                  PendingIntent autoPlayPendingIntent = createPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                  if(autoPlayPendingIntent != null) {
                     // With the cache service bound, it is called directly. Otherwise a DOWNLOAD
                     // intent with the same uri, autoplay flag and PendingIntent starts the
                     // service.
                     if(this.audioCacheService != null) {
                        this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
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
         case 12:
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                  if(this.audioCacheService == null) {
                     intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
                     this.startService(intent);
                  } else {
                     this.audioCacheService.downloadFile(audioItem.uri, false);
                  }
               }
            }
            break;
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if(audioItem != null) {
                  this.audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            this.playTrack(itemId);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.playerType = 2;
               this.audioService.setPlayFromCache(true);
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.playerType = 2;
               this.audioService.setPlayFromCache(true);
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         case 18:
            // The current item is rewound in the player and its stored position is reset. Any
            // other item only has its stored position reset, which removes its rewind entry. The
            // list is redrawn only when something was reset.
            if(this.audioService != null && this.playlist != null) {
               boolean rewound = false;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.playerType = 2;
                  this.audioService.setPlayFromCache(true);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setEntryInt(this.playlist.getUri(itemId), 0);
                  }

                  rewound = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setEntryInt(this.playlist.getUri(itemId), 0);
                  rewound = true;
               }

               if(rewound) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if(audioItem != null) {
                  if(this.audioCacheService == null) {
                     intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
                     this.startService(intent);
                  } else {
                     this.audioCacheService.deleteCachedFile(audioItem.uri);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }
      } else if(this.playlist != null) {
         AudioItem audioItem = this.playlist.getItem(itemId);
         if(audioItem != null) {
            this.pendingTrack = audioItem;
            this.showDialog(3);
         }
      }

      return true;
   }

   /**
    * Saved state is restored first, using the keys written in onSaveInstanceState. The playlist is
    * then loaded in one of two ways. When the manager is idle, an expandable playlist is requested
    * from it; otherwise it is built from resource arrays and shown at once. When the manager is
    * already busy, its broadcast will deliver the playlist and only the refresh state is set up
    * here.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Podcast30467_activity_title);
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.appNameId == -1) {
         this.appNameId = AppInfo.getAppNameId(this);
      }

      boolean hadShowingTrackInfo = false;
      if(savedInstanceState != null) {
         hadShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = hadShowingTrackInfo;
         // These keys must match the ones written in onSaveInstanceState; "LastBad7Html" is
         // spelled the same in both places.
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrack != null) {
            // A lookup that was still running counts as an open info dialog, so the load below
            // asks for maximum age 0 instead of 86400000.
            hadShowingTrackInfo = true;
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
            this.setStatusText(this.statusText);
         }

         this.progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean fromNotification = false;
      Intent intent = this.getIntent();
      if(intent != null) {
         // AutoPlayTrack is read only on a fresh launch, so recreating after rotation does not
         // start playback again.
         this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Pending autoplay from index 0 is set only for a fresh launch that did not come from a
      // notification.
      this.autoPlayPending = savedInstanceState == null && !fromNotification;
      if(!Podcast30467_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30467_track_types, R.array.Podcast30467_track_files);
         if(this.playlistExpandable) {
            boolean wait = this.showingTrackInfo || hadShowingTrackInfo;
            this.needRefreshAction = true;
            // Maximum age 0 when the info dialog was showing; otherwise 86400000 ms, which is 24
            // hours.
            this.requestPlaylistLoad(wait?0L:86400000L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Podcast30467/podcast_playlist_15";
            expander = expander.fromResources(this, R.array.Podcast30467_track_files, R.array.Podcast30467_track_titles, R.array.Podcast30467_track_descriptions, R.array.Podcast30467_track_types);
            expander.loadMode = Playlist.LoadMode.MANUAL;
            expander.shuffleMode = this.getPlaylistOrder();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30467_Episode";
            this.playlist = expander.build();
            this.refreshList();
         }
      } else {
         // On a fresh start expandability is computed here; after recreation the value read from
         // the bundle stays.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30467_track_types, R.array.Podcast30467_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Podcast30467_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      this.setVolumeControlStream(3);
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

   }

   /**
    * Dialog 2 inflates trackInfoView and keeps it, so onPrepareDialog and onSaveInstanceState can
    * find its subviews. Its OK and cancel both clear showingTrackInfo. Dialog 3 is an
    * indeterminate progress dialog. Cancelling it stops a running lookup and removes the dialog,
    * so the next showDialog(3) builds a new one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Podcast30467.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Podcast30467.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Podcast30467.this.trackInfoTask != null) {
                  Podcast30467.this.trackInfoTask.cancel(true);
                  Podcast30467.this.trackInfoTask = null;
                  Podcast30467.this.pendingTrack = null;
                  Podcast30467.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * The share item becomes an action. The refresh item is kept only when needRefreshAction is
    * set, and an animation requested earlier is started now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
      if(this.shareMenuEnabled) {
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

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.progressVisible) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * A lookup still running is cancelled so it cannot post a dialog to a destroyed activity.
    */
   @Override
   public void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrack = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean isHandled = false;
      switch(item.getItemId()) {
      // Opens the episode screen only when the service is on this playlist and there is a current
      // index. Otherwise it shows a no-current-track toast; the item is counted as handled in both
      // cases.
      case R.id.goto_current_track:
         isHandled = true;
         if(this.playlist != null && this.audioService != null) {
            boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int currentIndex = this.playlist.getCurrentIndex();
            if(isCurrentPlaylist && currentIndex != -1) {
               Intent intent = new Intent(this, Podcast30467_Episode.class);
               intent.addFlags(67108864);
               intent.putExtra("TRACK_INDEX", currentIndex);
               Podcast30467_PlaylistManager.setCurrentPlaylist(this.playlist);
               this.startActivity(intent);
               break;
            }
         }

         Toast.makeText(this, R.string.no_current_track, 1).show();
         break;
      case R.id.preferences:
         this.startActivity(new Intent(this, PodcastPreferences.class));
         isHandled = true;
         break;
      case R.id.refresh:
         // The scroll position is saved before expanding, so refreshList can restore it when
         // PLAYLIST_EXPANDED arrives.
         this.saveListPosition();
         this.expandPlaylist();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         isHandled = true;
         break;
      // Repeat items pass a null message, so no toast is shown.
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            isHandled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            isHandled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            isHandled = true;
         }
         break;
      case R.id.share:
         // While the service is active, the text is built from its now-playing text followed by
         // the current item's uri. For example, "Ep 5" and uri u give the listening_to text for
         // "Ep 5", then a space and u. A no_track placeholder is skipped, which leaves just the
         // uri. Otherwise the local current item is used, and the app name when all else is empty.
         String shareMsg = "";
         if(this.audioService != null && this.audioService.isActive()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               shareMsg = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
               if(shareMsg.length() > 0) {
                  shareMsg = shareMsg + " ";
               }

               shareMsg = shareMsg + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareMsg = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         if(shareMsg.length() == 0) {
            shareMsg = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareMsg);
         this.startActivity(shareIntent);
         isHandled = true;
         break;
      case R.id.shuffle_mode_off: {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         break;
      }
      case R.id.shuffle_mode_on: {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
         break;
      }
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }

         isHandled = true;
         break;
      default:
         break;
      }

      // True when handled here, otherwise whatever super returns.
      return isHandled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Runs on every pause, so the list position and current track are stored even when the
      // process is later killed.
      this.saveListPosition();
      this.retainingConfig = false;
   }

   /**
    * For id 2, each of the artist, album, year, stream and description sections is shown with its
    * text when non-empty; otherwise its heading, line and text are hidden. An empty title falls
    * back to track_has_no_title. For id 3, a lookup for pendingTrack is started. When there is
    * none, the dialog is removed by a posted call.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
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
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll is posted so it is applied after the restored description text
                     // has been laid out, and the saved offset then has content to scroll to.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Podcast30467.this.trackInfoScrollY);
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
         final AudioItem track = this.pendingTrack;
         if(track != null) {
            // A live stream with a new uri is downloaded through Downloader. A uri equal to
            // lastBadHtml skips the download and shows an empty result straight away.
            if(track.type.isLiveStream()) {
               if(this.isNewHtml(track.uri)) {
                  this.pendingTrack = track;
                  Downloader shoutcastTask = new Downloader(new Podcast30467DownloadListener(this, track));
                  this.trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{track.uri});
                  return;
               }

               this.showTrackInfo(track, TrackResult.empty());
               return;
            }

            this.pendingTrack = track;
            TrackInfoLoader.Listener infoListener = new TrackInfoLoader.Listener() {
               @Override
               public void onResult(TrackResult result) {
                  Podcast30467.this.showTrackInfo(track, result != null ? result : TrackResult.empty());
               }
            };
            // Asset tracks open a file descriptor under the playlist folder. For example, folder
            // "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder uses the uri
            // alone.
            if(track.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(new Podcast30467TrackInfoListener(this, track));
               this.trackInfoTask = assetTask;

               try {
                  String fileName = track.uri;
                  String audioFolder = this.playlist.folder;
                  String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
               } catch (IOException e) {
                  // When the asset cannot be opened, the lookup state is cleared and
                  // Podcast30467ShowInfoTask is posted, so the progress dialog does not stay up.
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingTrack = null;
                  if(this.handler != null) {
                     this.handler.post(new Podcast30467ShowInfoTask(this, track));
                  }
               }

               return;
            }

            // All other tracks use StreamTrackInfoTask, and a null result is replaced by
            // TrackResult.empty() before showTrackInfo.
            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(infoListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[]{track.uri});
            return;
         }

         // Reached with no pending track, for example after recreation without a running lookup.
         // The progress dialog is removed on the next main-thread pass.
         if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Podcast30467.this.removeDialog(3);
               }
            });
         }
      }

   }

   /**
    * Shows the go-to-current-track item under the same test its handler uses: the service is on
    * this playlist and the current index is not -1.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
      if(currentTrackMenuItem != null) {
         Playlist currentPlaylist = this.playlist;
         boolean isCurrentPlaylist = false;
         if(currentPlaylist != null && this.audioService != null) {
            boolean isLoadedPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int currentIndex = this.playlist.getCurrentIndex();
            if(isLoadedPlaylist && currentIndex != -1) {
               isCurrentPlaylist = true;
            }
         }

         currentTrackMenuItem.setVisible(isCurrentPlaylist);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1, 2 and 3 match prepareSaveRingtone and map to ringtone types 1, 2 and 4; only
    * a first grant result of 0 proceeds. The pending request is cleared afterwards for every code,
    * including codes passed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.permissionRequestType, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.permissionRequestType, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.permissionRequestType, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.permissionRequestCode = -1;
      this.permissionRequestType = -1;
   }

   /**
    * Only for expandable playlists: a stored status of EXPANDED expands again, SAVED reloads with
    * a 24-hour maximum age, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.onActivityRestart();
         PlaylistStatus oldStatus = Podcast30467_PlaylistManager.readStatus(this);
         if(oldStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(oldStatus == PlaylistStatus.SAVED) {
            this.requestPlaylistLoad(86400000L);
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
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys here mirror the ones onCreate reads. The scroll offset is taken from the live view
    * only while the info dialog is showing; otherwise the last stored value is written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrack != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrack);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
      outState.putBoolean("StartProgressWhenActionReady", this.progressVisible);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * The playback service is only bound, with its START action. The cache service is started and
    * then bound, so it keeps running after onStop unbinds it. Each receiver is registered only
    * while its field is null, so repeated onStart calls do not register twice; onStop unregisters
    * each one and clears the field.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getDefaultPlayMode(this);
      if(!this.audioServiceBound && !this.audioServiceStarting) {
         this.audioServiceStarting = true;
         Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
         this.bindService(intent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.audioCacheBound && !this.audioCacheStarted) {
         this.audioCacheStarted = true;
         Intent cacheIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
         this.startService(cacheIntent);
         this.bindService(cacheIntent, this.cacheServiceConnection, 65);
      } else if(this.audioCacheBound && this.audioCacheService != null) {
         this.audioCacheService.selectFile("audio_cache.dat");
         this.audioCacheService.loadAndMerge("Podcast30467_cache.dat");
      }

      if(this.audioCacheReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioCacheReceiver = new AudioCacheServiceReceiver();
         if(this.audioCacheReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
         }
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

   }

   /**
    * Order matters. The playlist is saved unless the manager is already saving or expanding. The
    * sync is cancelled and the playback service unbound. The adapter drops the cache, the cache
    * save is requested while audioCacheService is still set, and only then is the cache unbound
    * and cleared. Receivers are unregistered and cached views dropped last.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Podcast30467_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.audioServiceBound || this.audioServiceStarting) {
         this.unbindService(this.playServiceConnection);
         this.audioServiceBound = false;
         this.audioServiceStarting = false;
      }

      PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
      if(adapter != null) {
         adapter.setCache((CacheRequest)null);
      }

      AudioCacheService.requestSave(this, this.audioCacheService);
      if(this.audioCacheBound || this.audioCacheStarted) {
         this.unbindService(this.cacheServiceConnection);
         this.audioCacheBound = false;
         this.audioCacheStarted = false;
         this.audioCacheService = null;
      }

      if(this.audioCacheReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
         this.audioCacheReceiver = null;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
      // A swatch of -1 is ignored and the previous toolbar color stays.
      if(swatchColor != -1) {
         this.toolbarColor = swatchColor;
      }

   }

   @Override
   protected void onUserLeaveHint() {
   }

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
    * Handles playlist manager results. LOADED and EXPANDED work out shouldResume before replacing
    * this.playlist, because it compares the service with the old playlist. Each then forces repeat
    * OFF, sets the shuffle order, syncs the service, redraws and refreshes the menu. Only LOADED
    * saves again here; EXPANDED was started with save-after-expanding. NOT_LOADED falls back to
    * expanding from resources.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean shouldResume = Podcast30467.this.audioService != null && (Podcast30467.this.audioService.getPlaylist() == null || Podcast30467.this.audioService.getPlaylist().isSamePlaylist(Podcast30467.this.playlist));
            Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Podcast30467.this.getPlaylistOrder();
            Playlist loadedPlaylist = Podcast30467_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Podcast30467.this.playlist = loadedPlaylist;
               Podcast30467.this.playlist.repeatMode = playlistRepeat;
               Podcast30467.this.playlist.shuffleMode = shuffleMode;
               Podcast30467.this.syncServicePlaylist(Podcast30467.this.playlist);
               Podcast30467.this.refreshList();
               Podcast30467.this.savePlaylist();
               if(shouldResume) {
                  Podcast30467.this.audioService.setPlaylist(Podcast30467.this.playlist);
                  Podcast30467.this.audioService.playerType = 2;
               }

               Podcast30467.this.supportInvalidateOptionsMenu();
            }
            return;
         }

         if("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Podcast30467.this.expandPlaylist();
            return;
         }

         if("com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean shouldResume = Podcast30467.this.audioService != null && (Podcast30467.this.audioService.getPlaylist() == null || Podcast30467.this.audioService.getPlaylist().isSamePlaylist(Podcast30467.this.playlist));
            Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Podcast30467.this.getPlaylistOrder();
            Playlist expandedPlaylist = Podcast30467_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Podcast30467.this.playlist = expandedPlaylist;
               Podcast30467.this.playlist.repeatMode = playlistRepeat;
               Podcast30467.this.playlist.shuffleMode = shuffleMode;
               Podcast30467.this.syncServicePlaylist(Podcast30467.this.playlist);
               Podcast30467.this.refreshList();
               if(shouldResume) {
                  Podcast30467.this.audioService.setPlaylist(Podcast30467.this.playlist);
                  Podcast30467.this.audioService.playerType = 2;
               }

               Podcast30467.this.supportInvalidateOptionsMenu();
            }

            // The animation stops even when no expanded playlist was delivered.
            Podcast30467.this.stopRefreshAnimation();
            return;
         }

         if(!"com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.mivorio.dev341420.app415676.Podcast30467.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusStr = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
            if(statusStr != null) {
               // PlaylistStatus.valueOf throws on a string that names no constant; only
               // ERROR_EXPANDING stops the animation.
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
               switch(status) {
               case ERROR_EXPANDING:
                  Podcast30467.this.stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   /**
    * Handles cache broadcasts. A status change redraws the list. A deletion toasts only when the
    * uri is in this playlist. A load of either cache file resyncs and redraws. An error shows its
    * non-empty message.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = Podcast30467.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if(!"com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
               String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
               if(fromUri != null && fromUri.length() > 0 && Podcast30467.this.playlist != null
                       && Podcast30467.this.playlist.indexOfUri(fromUri) != -1) {
                  Toast.makeText(Podcast30467.this, R.string.downloaded_file_deleted, 1).show();
               }
               return;
            }

            if("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
               String fileName = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
               if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30467_cache.dat"))) {
                  Podcast30467.this.startCacheSync();
                  RecyclerView.Adapter adapter = Podcast30467.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               return;
            }

            if(!"com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
               if(errorMessage != null && errorMessage.length() > 0) {
                  Toast.makeText(Podcast30467.this, errorMessage, 1).show();
               }
            }
            return;
         }

         String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
         if(fromUri != null && fromUri.length() > 0 && Podcast30467.this.playlist != null) {
            Podcast30467.this.playlist.indexOfUri(fromUri);
         }
      }
   }

   /**
    * Ignores every playback broadcast unless the service is playing this playlist. A state change
    * redraws the rows, a position change moves the seek bar and time text, and an error message
    * becomes the status text.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Podcast30467.this.isPlayingThisPlaylist()) {
            return;
         }

         if("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
            intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = Podcast30467.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
            if(Podcast30467.this.seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
               Podcast30467.this.seekBar.setProgress(position);
               Podcast30467.this.setCurrentTimeText(formatPosition(position));
            }
            return;
         }

         if("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            return;
         }

         if(!"com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)
                 && "com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Podcast30467.this.setStatusText(errorMessage);
            }
         }
      }
   }

   // Reconciles the cache state of every playlist item with the files on disk and the player state.
   final class CacheSyncTask extends AsyncTask {
      public CacheSyncTask() {
      }

      /**
       * Runs off the main thread on copies of this.playlist and the cache service taken at the
       * start, and reads the audio service field directly. Returns
       * true when any cache entry changed, so onPostExecute redraws the rows once.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = Podcast30467.this.playlist;
         AudioCacheService cacheService = Podcast30467.this.audioCacheService;
         boolean refreshView = false;
         if(currentPlaylist != null && cacheService != null) {
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean resumeDownloads = StorageUtils.isDownloadAllowed();
            if(Podcast30467.this.audioService != null) {
               boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(Podcast30467.this.audioService.getPlaylist());
               // When the service is on another playlist, the current item is AudioItem.empty(),
               // and so the playing-state step below never runs.
               AudioItem currentItem = playingThisPlaylist ? Podcast30467.this.audioService.getCurrentItem() : AudioItem.empty();
               int count = currentPlaylist.size();
               refreshView = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem trackItem = currentPlaylist.getItem(i);
                  if(trackItem != null) {
                     String uri = trackItem.uri;
                     boolean isCurrentItem = trackItem.isSameAs(currentItem);
                     if(cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        // A downloaded flag whose file is missing, or whose storage is
                        // unavailable, is cleared. A DOWNLOADED state without the flag gets the
                        // flag when the file exists, and is reset to NONE otherwise.
                        if(cacheItem.downloaded) {
                           if(!(storageAvailable && this.isFilePresent(cacheService, uri))) {
                              cacheService.setEntryFlag(uri, false);
                              refreshView = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(storageAvailable && this.isFilePresent(cacheService, uri)) {
                              cacheService.setEntryFlag(uri, true);
                           } else {
                              cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                           }

                           refreshView = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads are resubmitted only when
                        // StorageUtils.isDownloadAllowed() is true, and only for remote items that
                        // are not live streams.
                        if(resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                           if(trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                              cacheService.downloadFile(trackItem.uri, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                           cacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
                           refreshView = true;
                        }
                     }

                     // The playing item gets STREAMING, PLAYING or PAUSED from the service. When
                     // the service is neither playing nor paused, the entry is left as it is.
                     if(playingThisPlaylist && isCurrentItem) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if(Podcast30467.this.audioService.isPlaying()) {
                           if(Podcast30467.this.audioService.isStreaming()) {
                              service = cacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = cacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!Podcast30467.this.audioService.isPaused()) {
                              continue;
                           }

                           service = cacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        service.setEntryState(uri, newState);
                        refreshView = true;
                     }
                  }
               }
            } else {
               // Without a playback service only the downloaded flags are reconciled with the
               // files; play states are left untouched.
               int count = currentPlaylist.size();
               refreshView = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem trackItem = currentPlaylist.getItem(i);
                  if(trackItem != null) {
                     String uri = trackItem.uri;
                     if(cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        if(cacheItem.downloaded) {
                           if(storageAvailable && this.isFilePresent(cacheService, uri)) {
                              continue;
                           }

                           cacheService.setEntryFlag(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(storageAvailable && this.isFilePresent(cacheService, uri)) {
                              cacheService.setEntryFlag(uri, true);
                           } else {
                              cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        refreshView = true;
                     }
                  }
               }
            }
         } else if(Podcast30467.this.playlist != null) {
            AudioCacheService service = Podcast30467.this.audioCacheService;
         }

         return refreshView;
      }

      /**
       * False for a null or empty uri; otherwise it checks whether the cache's file path for the
       * uri exists.
       */
      private boolean isFilePresent(AudioCacheService cacheService, String fileName) {
         return fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean refreshView = (Boolean)result;
         // A cancelled task does not redraw, so a superseded pass cannot repaint after its
         // replacement has started.
         if(!this.isCancelled() && refreshView && Podcast30467.this.recyclerView != null) {
            RecyclerView.Adapter adapter = Podcast30467.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
