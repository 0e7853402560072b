/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, cancel,
 * rewind, delete or share it. In onStart the screen binds to two services. AudioService handles
 * playback, and AudioCacheService holds a state and a stored int position for each URI. The screen
 * also registers playback, downloader and cache receivers with LocalBroadcastManager, and onStop
 * undoes all of this. loadTrack fills the views for trackIndex. syncPlaybackState, updateSeekBar,
 * updateMenuItems and the receivers then keep the buttons, seek bar, status line and menu items in
 * step with both services. Commands reach the services as calls on the bound reference or as
 * startService intents carrying a track index, URI or seek position.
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

import java.util.Date;

public class Podcast30466_Episode
  extends MivorioActivity
{
  /**
   * Used to look up the app name for analytics. It stays -1 until onCreate resolves it once
   * through AppInfo.getActivityIndex.
   */
  int analyticsId = -1;
  private AudioService audioService;
  /**
   * audioBound turns true only when the connection delivers a non-null service. audioBindRequested
   * marks that bindService was already called, so onStart and startPlaybackService don't bind
   * twice and onStop knows it must unbind.
   */
  private boolean audioBound;
  private boolean audioBindRequested;
  private Podcast30466_Episode.AudioServiceReceiver audioReceiver;
  private AudioCacheService audioCacheService;
  /**
   * Same pair of flags as for the audio service, here tracking the cache service binding started
   * in onStart.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private Podcast30466_Episode.AudioCacheServiceReceiver cacheReceiver;
  private Podcast30466_Episode.FileDownloaderReceiver downloaderReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mode used by the play button and the context Play entry. onStart replaces it with
   * PodcastPreferences.getDefaultPlayMode, so this initial value holds only until the first start.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  private boolean showShareOption = true;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  /**
   * These four items are captured in onCreateOptionsMenu and stay null until the menu is built.
   * Every update method therefore checks them for null before touching visibility.
   */
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  /**
   * Playlist this screen shows. When the service holds an equal list, onServiceConnected swaps in
   * the service's instance, so getCurrentIndex follows playback.
   */
  private Playlist playlist;
  /**
   * Position of the shown episode in playlist, or -1 while none is loaded. loadTrack changes it
   * only after the item lookup succeeds, and onSaveInstanceState stores it under "Track".
   */
  private int trackIndex = -1;
  private SeekBar seekBar;
  /**
   * Blink phase for the current-time text. The blink runnable shows the text when this is true and
   * hides it when false, then flips it.
   */
  private boolean statusVisible;

  private int toolbarColor;
  private static boolean canDownload = true;

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected void onToolbarSwatchReady(int color, int foregroundColor)
  {
    // A swatch color of -1 leaves the control strip and header backgrounds as they are. The tint
    // step below runs either way, and applyTint treats a foreground of -1 as a request to derive
    // the tint from the theme.
    if (color != -1)
    {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
      controls = (LinearLayout)findViewById(R.id.episode_header);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
      
    }
    
    applyTint(foregroundColor);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Looks the view up only while the cached field is null. onStop clears the field, so the bar is
   * found again after a restart. Callers test the result and then use the seekBar field directly.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    return seekBar;
  }

  /**
   * Prefers the cache entry's state for uri and falls back to playingState only when that state is
   * NONE or no cache service is bound. For example, a DOWNLOADED entry seen while playing yields
   * DOWNLOADED, while an unknown URI yields PLAYING.
   */
  private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState playingState)
  {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;
    if (audioCacheService != null) {
      status = audioCacheService.getEntryState(uri);
    }
    if (status != CacheItem.CacheState.NONE) {
      return status;
    }
    return playingState;
  }

  /**
   * Picks the tint and then recolors the play and pause icons and the five header text views. With
   * foregroundColor -1, the tint is the foreground computed for the background of the
   * toolbar_theme style. If that attribute resolves to 0, tintColor keeps the value it already
   * had.
   */
  private void applyTint(int foregroundColor)
  {
    if (foregroundColor == -1)
    {
      int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (styleResId != 0) {
        tintColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, styleResId));
      }
    }
    else {
      tintColor = foregroundColor;
    }
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(tintColor);
    }
    TextView statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null) {
      statusView.setTextColor(tintColor);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(tintColor);
    }
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(tintColor);
    }
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(tintColor);
    }
  }

  /**
   * Writes the state's label into the status line, except STOPPED and READY, which blank it. The
   * view is looked up lazily and kept in statusText until onStop clears it.
   */
  private void setStatusFromCache(CacheItem.CacheState status)
  {
    if (statusText == null) {
      statusText = ((TextView)findViewById(R.id.status_text));
    }
    if (statusText != null) {
      if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
        statusText.setText("");
      }
      else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  /**
   * Sets both range and value, and hides the bar once progress reaches total. Progress 40 of 100
   * keeps it visible, 100 of 100 hides it, and 0 of 0 also hides it because 0 >= 0.
   */
  private void updateDownloadProgress(int progress, int total)
  {
    if (downloadProgress == null) {
      downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (downloadProgress != null)
    {
      downloadProgress.setMax(total);
      downloadProgress.setProgress(progress);
      downloadProgress.setVisibility(progress >= total ? View.GONE :
        View.VISIBLE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast30466_activity_title);
    // The control strip is a ViewStub filled with the episode_controls layout. If inflate hands
    // back no view, the stub is hidden so the strip takes no space.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.episode_controls);
      controlsStub.setInflatedId(-1);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // The play button, the pause button and the surrounding buttons view all get context menus, so
    // a long press on any of them opens the menu built in onCreateContextMenu.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null)
    {
      registerForContextMenu(buttonsView);
    }
    if (analyticsId == -1) {
      analyticsId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30466");
    }
    // Restores the saved track index. The load here runs only if a playlist is already held;
    // otherwise onStart picks up the playlist and loads the track.
    if (savedInstanceState != null)
    {
      trackIndex = savedInstanceState.getInt("Track");
      if ((playlist != null) && 
        (trackIndex != -1)) {
        loadTrack(trackIndex);
      }
    }
    // When a playlist is held but no track is chosen, the playlist is refreshed from
    // Podcast30466_PlaylistManager and the launching intent's TRACK_INDEX extra is loaded. An
    // index of -1 finds no item, so loadTrack leaves the screen unchanged.
    if ((playlist != null) && (trackIndex == -1))
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast30466_PlaylistManager.getLoadedPlaylist();
        loadTrack(trackIndex);
      }
    }
    LinearLayout adBanner = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adBanner);
    setVolumeControlStream(3);
    // Applies the theme-derived tint now. onToolbarSwatchReady may replace it later with a swatch
    // foreground.
    applyTint(-1);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onNewIntent(Intent newIntent)
  {
    if (newIntent != null)
    {
      // Stored with setIntent so that onStart, which reads getIntent, sees this intent rather than
      // the first one. A missing TRACK_INDEX (-1) keeps the shown track, and a held playlist is
      // kept when the manager has none loaded.
      setIntent(newIntent);
      Playlist list = Podcast30466_PlaylistManager.getLoadedPlaylist();
      if (list != null) {
        playlist = list;
      }
      int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // Keeps references to the four items whose visibility onPrepareOptionsMenu, updateMenuItems
    // and updateGotoTrackItem toggle later.
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    // While sharing is enabled, the share item is promoted to the action bar with its own icon.
    // Otherwise it is removed from the menu altogether.
    if (showShareOption)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Go-to-current-track shows only when the service plays this same list, the list has a current
    // index, and that index differs from the shown track. For example, current 4 while showing 2
    // shows it, and current 2 hides it.
    if ((gotoCurrentTrackItem != null) && 
      (playlist != null) && 
      (audioService != null))
    {
      boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
      int currentTrack = playlist.getCurrentIndex();
      gotoCurrentTrackItem.setVisible((isSameList) && (currentTrack != -1) && 
        (currentTrack != trackIndex));
    }
    else if (gotoCurrentTrackItem != null) {
      gotoCurrentTrackItem.setVisible(false);
    }
    // Download is offered for a downloadable, uncached item whose entry is not queued,
    // downloading, downloaded or playing. Cancel is offered for one that is queued or downloading,
    // and delete for a cached one. Without canDownload, the cache service or a playlist, all three
    // are hidden.
    if ((canDownload) && (audioCacheService != null) && (playlist != null))
    {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean downloadable = (item != null) && (item.isDownloadable()) && 
        (!audioCacheService.isCached(uri));
      if (downloadItem != null) {
        downloadItem.setVisible((downloadable) && (isDownloadable(uri)));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible((downloadable) && 
          (isQueuedOrDownloading(uri)));
      }
      if (deleteItem != null) {
        deleteItem.setVisible((item != null) && (item.isDownloadable()) && 
          (audioCacheService.isCached(getCurrentUri())));
      }
    }
    else
    {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * True when the service holds this same playlist and sits on trackIndex, whether or not it is
   * actually playing. Callers test isPlaying or isPaused separately.
   */
  private boolean isThisTrackPlaying()
  {
    if ((audioService != null) && (playlist != null) && 
      (playlist.isSamePlaylist(audioService.getPlaylist())))
    {
      return audioService.trackIndex == trackIndex;
    }
    return false;
  }

  /**
   * The same playlist check without the track comparison. Stop and rewind use it, so they act on
   * the service even while it is on another track of this list.
   */
  private boolean isPlaylistActive()
  {
    return (audioService != null) && (playlist != null) && 
      (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Compares against the playlist's own current index, which follows playback once the playlist is
   * the service's instance.
   */
  private boolean isOnCurrentTrack()
  {
    return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
  }

  /**
   * A new download is allowed from any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
   * so NONE, STOPPED, CANCELLED and ERROR all pass. Without the cache service it answers false.
   */
  private boolean isDownloadable(String uri)
  {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState state = audioCacheService.getEntryState(uri);
    return (state != CacheItem.CacheState.QUEUED) && 
      (state != CacheItem.CacheState.DOWNLOADING) && 
      (state != CacheItem.CacheState.DOWNLOADED) && 
      (state != CacheItem.CacheState.PLAYING);
  }

  private boolean isQueuedOrDownloading(String uri)
  {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState state = audioCacheService.getEntryState(uri);
    return (state == CacheItem.CacheState.QUEUED) || 
      (state == CacheItem.CacheState.DOWNLOADING);
  }

  /**
   * Narrower than isQueuedOrDownloading: a QUEUED entry answers false here.
   */
  private boolean isDownloading(String uri)
  {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState state = audioCacheService.getEntryState(uri);
    return state == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Falls back to an empty string when there is no playlist or item. isCurrentFile and the
   * receivers reject empty URIs, so a screen with nothing loaded never matches a broadcast.
   */
  private String getCurrentUri()
  {
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }
    return "";
  }

  private boolean isCurrentFile(String filename)
  {
    return (filename != null) && (filename.length() > 0) && 
      (filename.equals(getCurrentUri()));
  }

  /**
   * Answers NONE while no cache service is bound, which loadTrack treats as "not downloading".
   */
  private CacheItem.CacheState getCacheStatus(String filename)
  {
    if (audioCacheService != null) {
      return audioCacheService.getEntryState(filename);
    }
    return CacheItem.CacheState.NONE;
  }

  /**
   * Chooses how to start the shown item. Assets and expandable types go straight to the service.
   * For a non-live downloadable item, a cached file plays, STREAM mode streams, and otherwise a
   * download is queued instead of playback. An item that fits none of these, such as a live stream
   * that is neither asset nor expandable, gets no action.
   */
  private void playEpisode(PlayerType playerType)
  {
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(trackIndex)) {
      return;
    }
    // Gives the service this screen's playlist and player type 2 before any PLAY intent is sent;
    // the intent itself carries only the track index, player type and seek position.
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.enableKeepAlive(true);
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item == null) {
      return;
    }
    String uri = item.uri;
    if ((item.isAsset()) || (item.type.isExpandable()))
    {
      Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, 
        getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
      serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
      // The seek bar position serves as the resume point. It goes into SEEK_TO and is also stored
      // as the entry's int in the cache, the value restoreDownloadProgress and updateSeekBar read
      // back.
      int seekPosition = getSeekPosition();
      serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
      if (audioCacheService != null) {
        audioCacheService.setEntryInt(uri, seekPosition);
      }
      setStatusFromCache(CacheItem.CacheState.PLAYING);
      startPlaybackService(serviceIntent);
      return;
    }
    if ((!item.type.isLiveStream()) && (item.isDownloadable()))
    {
      if (audioCacheService != null)
      {
        if (audioCacheService.isCached(uri))
        {
          Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, 
            getApplicationContext(), AudioService.class);
          serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
          serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekPosition();
          serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
          audioCacheService.setEntryInt(uri, seekPosition);
          // For a cached file, the label is STREAMING only if the service's current item is this
          // file and it reports streaming. Otherwise it is PLAYING.
          setStatusFromCache((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()) ? 
            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
          startPlaybackService(serviceIntent);
          return;
        }
        if (playerType == PlayerType.STREAM)
        {
          Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, 
            getApplicationContext(), AudioService.class);
          serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
          serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekPosition();
          serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition);
          audioCacheService.setEntryInt(uri, seekPosition);
          // On the stream path the label is PLAYING only when the service already holds this file
          // as a local item. Otherwise it is STREAMING.
          setStatusFromCache((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isLocal()) ? 
            CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
          startPlaybackService(serviceIntent);
          return;
        }
        // In download mode an uncached item is not played. After the current seek position is
        // stored in the entry, a download starts instead, and a toast reports missing external
        // storage or a download that refused to start.
        if (isDownloadable(uri))
        {
          if ((uri != null) && (uri.length() > 0))
          {
            if (!StorageUtils.isExternalStorageAvailable()) {
              Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
            }
            else {
              audioCacheService.setEntryInt(uri, getSeekPosition());
              if (!audioCacheService.downloadFile(uri, true)) {
                Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
              }
            }
          }
        }
      }
      else {
        Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
      }
    }
  }

  /**
   * Starts the service and binds to it when not yet bound. Binding completes later in
   * onServiceConnected, which refreshes the seek bar itself; when already bound, the refresh
   * happens here.
   */
  private void startPlaybackService(Intent serviceIntent)
  {
    startService(serviceIntent);
    if (!audioBound)
    {
      audioBindRequested = true;
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      updateSeekBar();
    }
  }

  /**
   * Shows the item at index: title, position line, date, description, artist block, cache status,
   * duration, stored position, then menus and play state. An index with no item, including -1,
   * leaves trackIndex and every view untouched.
   */
  private void loadTrack(int index)
  {
    if (playlist == null) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      return;
    }
    trackIndex = index;
    String tempTitle = item.title;
    String tempDescription = item.description;
    String text = "";
    // The date shows as a relative span against now, at a resolution of one minute. If DateParser
    // can't parse it, the raw string is shown, and an empty or missing date hides the date line.
    if ((item.date != null) && (item.date.length() > 0))
    {
      Date pubDate = DateParser.parse(item.date);
      Date now = new Date();
      if (pubDate != null) {
        text = DateUtils.getRelativeTimeSpanString(pubDate
          .getTime(), now
          .getTime(), 60000L, 327680).toString();
      } else {
        text = item.date;
      }
    }
    TextView titleText = (TextView)findViewById(R.id.title_text);
    if (titleText != null) {
      titleText.setText(tempTitle);
    }
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if ((trackIndex != -1) && (playlist != null))
    {
      // Track numbers are one-based. Index 2 of a 10-item list passes 3 and 10 to the x_of_y
      // string.
      String trackLine = getString(R.string.x_of_y, new Object[] {
        Integer.valueOf(trackIndex + 1), 
        Integer.valueOf(playlist.size()) });
      if (trackText != null)
      {
        trackText.setText(trackLine);
        trackText.setVisibility(View.VISIBLE);
      }
    }
    else if (trackText != null)
    {
      trackText.setVisibility(View.GONE);
    }
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if ((text != null) && (text.length() > 0))
    {
      if (dateText != null)
      {
        dateText.setText(text);
        dateText.setVisibility(View.VISIBLE);
      }
    }
    else if (dateText != null)
    {
      dateText.setVisibility(View.GONE);
    }
    TextView descriptionText = (TextView)findViewById(R.id.description_text);
    if (descriptionText != null)
    {
      // Only a null description is replaced by the no_description string; an empty one is shown as
      // it is.
      if (tempDescription == null) {
        tempDescription = getString(R.string.no_description);
      }
      descriptionText.setText(tempDescription);
    }
    TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView)findViewById(R.id.artist_text);
    
    // The artist heading, rule and text are shown or hidden together, depending on whether the
    // artist is non-empty.
    String artistTemp = (item.artist != null) ? item.artist : "";
    if (artistTemp.length() > 0)
    {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (artistText != null)
      {
        artistText.setText(artistTemp);
        artistText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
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
    updateCacheStatus(item.uri);
    // The download bar stays visible only while the entry is DOWNLOADING, so progress broadcasts
    // can keep filling it.
    if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
      hideDownloadProgress();
    }
    // The seek bar range is duration times 1000, so a duration of 90 gives a range of 0 to 90000.
    // A duration of 0 or less leaves the total time and the range as they were.
    if (item.duration > 0)
    {
      setTotalTime(TimeFormatter.formatSeconds(item.duration));
      if (getSeekBar() != null) {
        seekBar.setMax(item.duration * 1000);
      }
    }
    // The stored position is shown before syncPlaybackState runs. When the service is playing this
    // track, syncPlaybackState replaces it with the live position through updateSeekBar.
    restoreDownloadProgress(item.uri);
    updateGotoTrackItem();
    updateMenuItems();
    syncPlaybackState();
    getActivityTitleForAnalytics();
    
    new StringBuilder("Podcast (").append(AppInfo.getAppName(this, analyticsId)).append(")");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast30466_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * Calls supportInvalidateOptionsMenu only when visibility actually changes, so repeated calls
   * from broadcasts don't rebuild the menu each time.
   */
  private void updateGotoTrackItem()
  {
    if (gotoCurrentTrackItem != null)
    {
      boolean shouldShow = false;
      boolean isVisible = gotoCurrentTrackItem.isVisible();
      if ((audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isOnCurrentTrack())) {
        shouldShow = true;
      }
      if (isVisible != shouldShow)
      {
        gotoCurrentTrackItem.setVisible(shouldShow);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Applies the rules of onPrepareOptionsMenu outside a menu pass. It records whether any item
   * changed and invalidates the menu once at the end. Here the cancel item shows only while the
   * entry is DOWNLOADING, and canDownload is not consulted.
   */
  private void updateMenuItems()
  {
    boolean invalidate = false;
    if ((audioCacheService != null) && (playlist != null))
    {
      String uri = getCurrentUri();
      
      AudioItem item = playlist.getItem(trackIndex);
      boolean downloadable = (item != null) && (item.isDownloadable()) && 
        (!audioCacheService.isCached(uri));
      if (downloadItem != null)
      {
        boolean shouldShow = (downloadable) && (isDownloadable(uri));
        boolean isVisible = downloadItem.isVisible();
        if (isVisible != shouldShow)
        {
          downloadItem.setVisible(shouldShow);
          invalidate = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean shouldShow = (downloadable) && (isDownloading(uri));
        boolean isVisible = cancelDownloadItem.isVisible();
        if (isVisible != shouldShow)
        {
          cancelDownloadItem.setVisible(shouldShow);
          invalidate = true;
        }
      }
      if (deleteItem != null)
      {
        boolean shouldShow = (item != null) && (item.isDownloadable()) && 
          (audioCacheService.isCached(getCurrentUri()));
        boolean isVisible = deleteItem.isVisible();
        if (isVisible != shouldShow)
        {
          deleteItem.setVisible(shouldShow);
          invalidate = true;
        }
      }
    }
    else
    {
      if ((downloadItem != null) && (downloadItem.isVisible()))
      {
        downloadItem.setVisible(false);
        invalidate = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
      {
        cancelDownloadItem.setVisible(false);
        invalidate = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible()))
      {
        boolean shouldShow = false;
        deleteItem.setVisible(shouldShow);
        invalidate = true;
      }
    }
    if (invalidate) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Moves the seek bar and time text back to zero without touching the position stored in the
   * cache entry.
   */
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void hideDownloadProgress()
  {
    if (downloadProgress == null) {
      downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the position stored as the entry's int for uri, or zero when no value above 0 is stored.
   * Nothing changes while the cache service is unbound.
   */
  private void restoreDownloadProgress(String uri)
  {
    if (audioCacheService != null)
    {
      int position = audioCacheService.getEntryInt(uri);
      if ((position > 0) && (getSeekBar() != null))
      {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatTime(position));
      }
      else if (getSeekBar() != null)
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
    }
  }

  private void setCacheStateForCurrent(String uri, CacheItem.CacheState downloaded)
  {
    // Returns without writing when uri, the cache service or the playlist is missing.
    if ((uri == null) || (audioCacheService == null)) {
      return;
    }
    if (playlist == null) {
      return;
    }
    // Unless the audio service is on this track the position stays -1, and only the state is
    // written.
    int position = -1;
    if (isThisTrackPlaying()) {
      position = audioService.getCurrentPosition();
    }
    if (position != -1) {
      audioCacheService.setEntryIntState(uri, position, downloaded);
    } else {
      audioCacheService.setEntryState(uri, downloaded);
    }
  }

  // Adds a context menu entry unless one with the same id already exists.
  private static void addContextItem(ContextMenu menu, int itemId, int titleResId)
  {
    if (menu.findItem(itemId) == null) {
      menu.add(0, itemId, 0, titleResId);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    // Entries use ids 11 to 19, which onContextItemSelected handles. Only the header is set when
    // the cache service or the playlist is missing.
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((audioCacheService != null) && (playlist != null))
    {
      AudioItem item = playlist.getItem(trackIndex);
      // An uncached downloadable item gets download, cancel, stream, pause and stop entries here,
      // but no plain Play entry. Cached or non-downloadable items take the branches below.
      if ((item != null) && (item.isDownloadable()) && (!audioCacheService.isCached(getCurrentUri())))
      {
        if ((canDownload) && (isDownloadable(getCurrentUri())))
        {
          addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addContextItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentUri())) {
          addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        String uri = getCurrentUri();
        boolean canStream = false;
        if (audioCacheService != null)
        {
          CacheItem.CacheState state = audioCacheService.getEntryState(uri);
          // Stream is offered only while the entry is not already streaming, downloading,
          // downloaded, playing or paused.
          canStream = (state != CacheItem.CacheState.STREAMING) && 
            (state != CacheItem.CacheState.DOWNLOADING) && 
            (state != CacheItem.CacheState.DOWNLOADED) && 
            (state != CacheItem.CacheState.PLAYING) && 
            (state != CacheItem.CacheState.PAUSED);
        }
        if (canStream) {
          addContextItem(menu, 14, R.string.audio_context_menu_stream);
        }
        if ((isThisTrackPlaying()) && (audioService.isPlaying())) {
          addContextItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isThisTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
          addContextItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else if (audioService == null)
      {
        // With no service bound, isThisTrackPlaying is false, so this branch always adds Play and
        // nothing else.
        if ((!isThisTrackPlaying()) || (!audioService.isPlaying())) {
          addContextItem(menu, 15, R.string.audio_context_menu_play);
        }
      }
      else
      {
        if ((!isThisTrackPlaying()) || (!audioService.isPlaying())) {
          addContextItem(menu, 15, R.string.audio_context_menu_play);
        }
        if ((isThisTrackPlaying()) && (audioService.isPlaying())) {
          addContextItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isThisTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
          addContextItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      // Rewind appears once the seek bar is past zero, and delete whenever the file is cached,
      // whichever branch ran above.
      if ((seekBar != null) && (seekBar.getProgress() > 0)) {
        addContextItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      if (audioCacheService.isCached(getCurrentUri())) {
        addContextItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent intent;
    // Cases that break rather than return (11, 14 and 15) continue to the analytics title call
    // after the switch before returning true.
    switch (item.getItemId())
    {
    case 11: 
      if (playlist != null)
      {
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem != null)
        {
          // A fresh request code from IdGenerator keeps this PendingIntent from matching one built
          // earlier with another code.
          int requestCode = IdGenerator.next();
          PendingIntent playIntent = Podcast30466.buildPendingPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
          // With the cache service bound, the download starts by a direct call. Otherwise a
          // DOWNLOAD intent carrying the URI, AUTOPLAY true and the PendingIntent is sent to start
          // the service.
          if (audioCacheService != null)
          {
            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
            break;
          }
          intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, 
            getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
          intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", playIntent);
          startService(intent);
          break;
        }
      }
      // Reached when there is no playlist or no item; nothing is done.
      return true;
    case 12: 
      if (audioCacheService != null)
      {
        audioCacheService.downloadFile(getCurrentUri(), false);
        return true;
      }
      intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, 
        getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
      intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
      startService(intent);
      return true;
    case 13: 
      if (audioCacheService != null) {
        audioCacheService.cancelDownload(getCurrentUri());
      }
      return true;
    case 14: 
      playEpisode(PlayerType.STREAM);
      break;
    case 15: 
      // Plain Play uses the preferred mode. Like the play button, it may stream, play the cached
      // file or queue a download, as playEpisode decides.
      playEpisode(playbackMode);
      break;
    case 16: 
      if (isThisTrackPlaying()) {
        pausePlayback();
      }
      return true;
    case 17: 
      if (isPlaylistActive())
      {
        intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, 
          getApplicationContext(), AudioService.class);
        startService(intent);
      }
      return true;
    case 18: 
      // Seeks the service to 0 and clears the stored position of the playlist's current item,
      // which may differ from the shown one. The local bar is reset only when the service is on
      // the shown track.
      if (isPlaylistActive())
      {
        audioService.seekTo(0);
        if ((audioCacheService != null) && (playlist != null))
        {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null) {
            audioCacheService.setEntryInt(audioItem.uri, 0);
          }
        }
        if ((getSeekBar() != null) && (isThisTrackPlaying()))
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    case 19: 
      if (audioCacheService != null)
      {
        audioCacheService.deleteCachedFile(getCurrentUri());
        return true;
      }
      intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, 
        getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
      startService(intent);
      return true;
    default: 
      return super.onContextItemSelected(item);
    }
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    Intent intent;
    switch (itemId)
    {
    // Jumps to the playlist's current index. A toast explains when that index is -1 or no playlist
    // is held.
    case R.id.goto_current_track: 
      if (playlist != null)
      {
        int currentTrack = playlist.getCurrentIndex();
        if (currentTrack != -1)
        {
          loadTrack(currentTrack);
          
          return true;
        }
        Toast.makeText(this, R.string.no_current_track, 1).show();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
      return true;
    case R.id.share: 
      // The text defaults to the activity title. When the item exists, it becomes the title,
      // optional details in parentheses, a space and the URI. For example, title Ep 5, artist Ann,
      // album Talks and no date give "Ep 5 (Ann, Talks) " followed by the URI.
      String url = "";
      String dataUrl = getTitle().toString();
      String listening_to;
      if (playlist != null)
      {
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem != null)
        {
          String text = currentItem.title;
          String artist = currentItem.artist;
          String album = currentItem.album;
          String pubDate = currentItem.date;
          boolean hasArtist = (artist != null) && (artist.length() > 0);
          boolean hasAlbum = (album != null) && (album.length() > 0);
          boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
          if ((hasArtist) || (hasAlbum) || (hasDate))
          {
            text = text + " (";
            if (hasArtist)
            {
              text = text + artist;
              if (hasAlbum) {
                text = text + ", " + album;
              }
              // A date is appended only if DateParser parses it. An unparsable date is dropped,
              // leaving the rest of the parentheses intact.
              if (hasDate)
              {
                Date date = DateParser.parse(pubDate);
                if (date != null) {
                  text = text + ", " + 
                    DateUtils.formatDateTime(this, date
                    .getTime(), 524304);
                }
              }
            }
            else if (hasAlbum)
            {
              text = text + album;
              if (hasDate)
              {
                Date date = DateParser.parse(pubDate);
                if (date != null) {
                  text = text + ", " + 
                    DateUtils.formatDateTime(this, date
                    .getTime(), 524304);
                }
              }
            }
            else if (hasDate)
            {
              // With only a date there is no leading comma, giving "Ep 5 (" plus the date plus
              // ")". If the date can't be parsed, the parentheses stay empty.
              Date date = DateParser.parse(pubDate);
              if (date != null) {
                text = text + DateUtils.formatDateTime(this, date
                  .getTime(), 524304);
              }
            }
            text = text + ")";
          }
          text = text + " ";
          url = text + currentItem.uri;
        }
        // When the playlist exists but has no item at trackIndex, url is still empty here, so the
        // shared line carries an empty value rather than the title.
        dataUrl = url;
      }
      // The composed line is passed to the listening_to string and sent as plain text through an
      // ACTION_SEND intent.
      listening_to = getString(R.string.listening_to, new Object[] { dataUrl });
      
      intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", listening_to);
      startActivity(intent);
      return true;
    case R.id.cancel_download: 
      if (audioCacheService != null) {
        audioCacheService.cancelDownload(getCurrentUri());
      }
      return true;
    case R.id.delete: 
      if (audioCacheService != null)
      {
        audioCacheService.deleteCachedFile(getCurrentUri());
      }
      else
      {
        intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, 
          getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }
      return true;
    case R.id.download: 
      if (audioCacheService != null)
      {
        audioCacheService.downloadFile(getCurrentUri(), false);
      }
      else
      {
        intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, 
          getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
        startService(intent);
      }
      return true;
    case R.id.stop: 
      if (isPlaylistActive())
      {
        intent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null, 
          getApplicationContext(), AudioService.class);
        startService(intent);
      }
      return true;
    case R.id.rewind: 
      // Same as context entry 18: the service's current track goes to 0, and the local bar resets
      // only when that track is the shown one.
      if (isPlaylistActive())
      {
        audioService.seekTo(0);
        if ((audioCacheService != null) && (playlist != null))
        {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null) {
            audioCacheService.setEntryInt(audioItem.uri, 0);
          }
        }
        if ((getSeekBar() != null) && (isThisTrackPlaying()))
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    case R.id.preferences: 
      intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Read back under the same key in onCreate.
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adBanner = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adBanner);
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
  public void onDestroy()
  {
    // The blink timer is stopped before teardown so it doesn't keep toggling the time text of a
    // destroyed screen.
    stopBlink();
    super.onDestroy();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Picks up a playlist loaded through the manager if none is held yet. The saved index, or else
    // the intent's TRACK_INDEX, then selects what to show.
    if (playlist == null) {
      playlist = Podcast30466_PlaylistManager.getLoadedPlaylist();
    }
    if (playlist != null)
    {
      if (trackIndex != -1)
      {
        loadTrack(trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            loadTrack(trackIndex);
          }
        }
      }
    }
    playbackMode = PodcastPreferences.getDefaultPlayMode(this);
    // The audio service is only bound here, with a START action and player type 2. It is started
    // by later intents such as PLAY, PAUSE or STOP.
    if ((!audioBound) && (!audioBindRequested))
    {
      audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, 
        getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound. If it is already bound, the two cache files
    // are selected and merged again, in the same order as on a fresh connection.
    if ((!cacheBound) && (!cacheBindRequested))
    {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null, 
        getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, 65);
    }
    else if ((cacheBound) && (audioCacheService != null))
    {
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast30466_cache.dat");
    }
    // Each receiver is registered with LocalBroadcastManager. The null checks keep a repeated
    // onStart from registering one twice, and onStop unregisters each one and clears its field.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = this.new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = this.new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
      filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = this.new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
    // Returns early while the service is not yet connected. onServiceConnected repeats the refresh
    // once the binding completes.
    updateSeekBar();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Cache data is saved while the reference is still held, before the unbind below clears it.
    AudioCacheService.requestSave(this, audioCacheService);
    // Unbinds whenever a bind was requested, even if the connection never completed, and resets
    // both flags so the next onStart binds again.
    if ((audioBound) || (audioBindRequested))
    {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if ((cacheBound) || (cacheBindRequested))
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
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
    // Cached views are dropped so the next start looks them up afresh.
    statusText = null;
    seekBar = null;
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
  /**
   * Runs the delayed status restore after a DELETED broadcast.
   */
  private final Handler handler = new Handler();
  private int tintColor = -536870913;
  private View buttonsView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Brings buttons, blink and status in line with the service after a track loads. On this track
   * the service state decides, just as in onPlaybackStateChanged. With no service bound, nothing
   * changes.
   */
  private void syncPlaybackState()
  {
    if ((audioService != null) && (!isThisTrackPlaying()))
    {
      // The service is on another track: this one shows as idle.
      updatePlayPauseButtons(false);
      startBlink();
    }
    else if (audioService != null)
    {
      updatePlayPauseButtons(audioService.isPlaying());
      
      AudioService.PlaybackState state = audioService.getState();
      if (state == AudioService.PlaybackState.Playing)
      {
        updateSeekBar();
        startBlink();
        setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
      }
      else if (state == AudioService.PlaybackState.Paused)
      {
        stopBlink();
        setStatusFromCache(CacheItem.CacheState.PAUSED);
      }
      else if (state == AudioService.PlaybackState.Stopped)
      {
        resetSeekBar();
        startBlink();
        setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
      }
      else if (state == AudioService.PlaybackState.Preparing)
      {
        startBlink();
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          if ((item != null) && (item.isDownloadable()) && (
            (audioCacheService == null) || (!audioCacheService.isCached(item.uri)))) {
            // Buffering is shown only for a downloadable item that is not yet cached, or for any
            // downloadable item while the cache service is unbound.
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  private void setStatusMessage(String message)
  {
    if (statusText == null) {
      statusText = ((TextView)findViewById(R.id.status_text));
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  /**
   * Falls back to 0 when the seek bar can't be found, so SEEK_TO and the stored position become 0.
   */
  private int getSeekPosition()
  {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  private void setTotalTime(String text)
  {
    if (totalTimeText == null) {
      totalTimeText = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeText == null) {
      currentTimeText = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  /**
   * Always finds the seek bar again instead of using getSeekBar's cache. For the service's
   * prepared current track, it shows live position and duration and schedules progressUpdater. For
   * any other track, it shows the position stored in the cache entry.
   */
  private void updateSeekBar()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((seekBar == null) || (audioService == null)) {
      return;
    }
    boolean isCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && 
      (audioService.trackIndex == trackIndex);
    if ((audioService.isPrepared()) && (isCurrentTrack))
    {
      seekBar.setMax(audioService.getDuration());
      int currentPosition = audioService.getCurrentPosition();
      if (currentPosition > 0)
      {
        seekBar.setProgress(currentPosition);
        setCurrentTime(TimeFormatter.formatTime(currentPosition));
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      int totalDuration = audioService.getDuration();
      // A duration of 0 or less shows 0:00 as the total.
      setTotalTime((totalDuration > 0) ? TimeFormatter.formatTime(totalDuration) : 
        "0:00");
      if (audioService.isPlaying()) {
        // Scheduled only while playing. progressUpdater then reposts itself every second until
        // playback stops or pauses.
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
    else
    {
      AudioItem item = null;
      if (playlist != null) {
        item = playlist.getItem(trackIndex);
      }
      if ((audioCacheService != null) && (item != null))
      {
        int progress = audioCacheService.getEntryInt(item.uri);
        if (progress > 0)
        {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatTime(progress));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      else
      {
        // Without a cache service or item, the bar resets but the time text keeps its earlier
        // value.
        seekBar.setProgress(0);
      }
    }
    // The listener is installed again on each call. A user drag seeks the service only when it is
    // on this track, but it always updates the time text and stored position. Because playEpisode
    // reads the bar, a drag on an idle episode sets where it will start.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if ((fromUser) && (audioService != null))
        {
          boolean isCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && 
            (audioService.trackIndex == trackIndex);
          if (isCurrentTrack) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.formatTime(progress));
          if (audioCacheService != null) {
            audioCacheService.setEntryInt(getCurrentUri(), progress);
          }
        }
      }
    });
    // The pause button shows only when the service is playing the shown track.
    boolean playing = (audioService.isPlaying()) && (isCurrentTrack);
    updatePlayPauseButtons(playing);
  }

  // Refreshes the seek bar once a second while playback is running.
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if ((seekBar == null) || (audioService == null)) {
        return;
      }
      // A paused service gets one more refresh without a repost, which ends the chain. The
      // position is applied only while the service is on the shown track.
      if ((audioService.isPlaying()) || (audioService.isPaused()))
      {
        boolean isCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && 
          (audioService.trackIndex == trackIndex);
        if (isCurrentTrack)
        {
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition > 0)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.formatTime(currentPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  private ImageButton.OnClickListener playClickListener = new Podcast30466_Episode.PlayClickListener();
  private ImageButton.OnClickListener pauseClickListener = new Podcast30466_Episode.PauseClickListener();
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder exposes the service through serviceRef. A null result leaves audioBound false
      // and skips every later step.
      ServiceBinder audioServiceBinder = (ServiceBinder)service;
      audioService = ((AudioService)audioServiceBinder.serviceRef.get());
      if (audioService == null) {
        return;
      }
      audioBound = true;
      updateSeekBar();
      // An equal service list replaces this screen's copy, so indices follow playback. A different
      // list is replaced by this one only when the service is not preparing, playing or paused. An
      // empty or missing service list is always replaced.
      if (playlist != null)
      {
        Playlist serviceList = audioService.getPlaylist();
        if ((serviceList != null) && (serviceList.size() != 0))
        {
          if (playlist.isSamePlaylist(serviceList))
          {
            playlist = serviceList;
          }
          else if ((serviceList.playbackState != AudioService.PlaybackState.Preparing) && 
            (serviceList.playbackState != AudioService.PlaybackState.Playing) && 
            (serviceList.playbackState != AudioService.PlaybackState.Paused))
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        supportInvalidateOptionsMenu();
        if (audioService != null)
        {
          // When the service is paused on the shown track and holds the same item, the blink is
          // stopped, as onPlaybackStateChanged does for Paused.
          boolean currentTrack = (playlist.getCurrentIndex() == trackIndex) && 
            (audioService.getState() == AudioService.PlaybackState.Paused);
          if (currentTrack)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
            {
              AudioItem serviceItem = audioService.getCurrentItem();
              if (currentItem.isSameAs(serviceItem)) {
                stopBlink();
              }
            }
          }
        }
      }
      else
      {
        // With no playlist of its own, the screen adopts the service's list only when the player
        // type is 2 and the list was started from this activity class (exact name, or a name
        // containing its folder). It then shows that list's current track.
        Playlist serviceList = audioService.getPlaylist();
        if ((serviceList != null) && (serviceList.size() > 0))
        {
          int playerType = audioService.playerType;
          if (playerType == 2)
          {
            String className2 = getClass().getName();
            if ((className2.equals(serviceList.activityClassName)) || (className2
              .contains(serviceList.folder)))
            {
              playlist = serviceList;
              loadTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Clears the reference but leaves audioBindRequested set, so onStop still unbinds.
      audioBound = false;
      audioService = null;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder cacheServiceBinder = (ServiceBinder)service;
      audioCacheService = ((AudioCacheService)cacheServiceBinder.serviceRef
        .get());
      cacheBound = true;
      if (audioCacheService != null)
      {
        // audio_cache.dat is selected first and Podcast30466_cache.dat merged into it. The LOADED
        // branch of the cache receiver reacts to either name.
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast30466_cache.dat");
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
          {
            String uri = item.uri;
            updateCacheStatus(uri);
            // When the service is on this track, the live position from updateSeekBar is kept.
            // Otherwise the stored position is shown.
            boolean isCurrentTrack = (audioService != null) && 
              (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
            if (!isCurrentTrack) {
              restoreDownloadProgress(uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // The reference is cleared, so every cache-dependent check falls back to its unbound answer
      // until the next connection.
      cacheBound = false;
      audioCacheService = null;
    }
  };
  // Toggles the current-time text on and off on each tick.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      // Nothing toggles until setCurrentTime has looked up currentTimeText.
      if (currentTimeText != null)
      {
        currentTimeText.setVisibility(statusVisible ? View.VISIBLE : 
          View.INVISIBLE);
        statusVisible = (!statusVisible);
      }
    }
  });

  /**
   * Pauses only when the service is on this track. The cache entry is marked PAUSED before the
   * PAUSE intent is sent, so status lookups return PAUSED even before the service reports its new
   * state.
   */
  private void pausePlayback()
  {
    if ((audioService != null) && (playlist != null))
    {
      boolean isCurrentTrack = ((playlist.isSamePlaylist(audioService.getPlaylist())) && 
        (audioService.trackIndex == trackIndex));
      if (isCurrentTrack)
      {
        if (audioCacheService != null) {
          audioCacheService.setEntryState(getCurrentUri(), CacheItem.CacheState.PAUSED);
        }
        Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE", null, 
          getApplicationContext(), AudioService.class);
        startService(intent);
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. The buttons container gets the matching listener, so
   * tapping it pauses while playing and plays otherwise.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(playing ? pauseClickListener : 
        playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  private void stopBlink()
  {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * Does nothing until currentTimeText has been looked up, which setCurrentTime does. The text is
   * made visible right after the timer starts.
   */
  private void startBlink()
  {
    if ((blinkTimer != null) && (currentTimeText != null)) {
      blinkTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Playing refreshes the bar and shows the cache state or PLAYING. Paused stops the blink,
   * Stopped resets the bar to zero, and Preparing may show buffering. Any other state only updates
   * the buttons.
   */
  private void onPlaybackStateChanged(AudioService.PlaybackState playbackState)
  {
    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
    if (playbackState == AudioService.PlaybackState.Playing)
    {
      updateSeekBar();
      startBlink();
      setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
    }
    else if (playbackState == AudioService.PlaybackState.Paused)
    {
      stopBlink();
      setStatusFromCache(CacheItem.CacheState.PAUSED);
    }
    else if (playbackState == AudioService.PlaybackState.Stopped)
    {
      resetSeekBar();
      startBlink();
      setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
    }
    else if (playbackState == AudioService.PlaybackState.Preparing)
    {
      startBlink();
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(trackIndex);
        if ((item != null) && (item.isDownloadable()) && (
          (audioCacheService == null) || (!audioCacheService.isCached(item.uri)))) {
          setStatusMessage(getString(R.string.buffering));
        }
      }
    }
  }

  /**
   * Leaves the status line untouched while no cache service is bound.
   */
  private void updateCacheStatus(String uri)
  {
    if (audioCacheService != null)
    {
      CacheItem.CacheState status = audioCacheService.getEntryState(uri);
      setStatusFromCache(status);
    }
  }

  /**
   * Handles playback broadcasts. NOW_PLAYING_TEXT_CHANGED is in the filter but matches no handling
   * branch.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED"
        .equals(action))
      {
        String name = intent
          .getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
        int playerType = intent.getIntExtra(
          "com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
        AudioItem item = (AudioItem)intent
          .getParcelableExtra("com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");
        // A state change counts for this screen only for player type 2 with a playlist, when the
        // playlist's current index is the shown track and the broadcast item matches the current
        // item. Any other change shows this episode as idle.
        boolean isPlayerForPlaylist = (playerType == 2) && (playlist != null);
        boolean isCurrentTrack = (isPlayerForPlaylist) && (item != null) && 
          (playlist.getCurrentIndex() == trackIndex) && 
          (item.isSameAs(playlist.getCurrentItem()));
        if (isCurrentTrack)
        {
          // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws for
          // anything else.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(name);
          onPlaybackStateChanged(playbackState);
          playbackState = AudioService.PlaybackState.valueOf(name);
          if (playbackState == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        }
        else
        {
          resetSeekBar();
          updatePlayPauseButtons(false);
          startBlink();
        }
      }
      else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED"
        .equals(action))
      {
        String uri = intent
          .getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
        // Positions apply only to the shown URI and are also saved as that entry's resume value.
        if (isCurrentFile(uri))
        {
          int position = intent.getIntExtra(
            "com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          if (audioCacheService != null) {
            audioCacheService.setEntryInt(uri, position);
          }
        }
      }
      else if (!"com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED"
        .equals(action))
      {
        if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED"
          .equals(action))
        {
          int newIndex = intent.getIntExtra(
            "com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);
          // The screen reloads only when the service moved to a different track of this playlist.
          if ((newIndex != trackIndex) && (isPlaylistActive())) {
            loadTrack(newIndex);
          }
        }
        else if (("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) && 
          (audioService != null))
        {
          setStatusFromCache(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  final class PauseClickListener
    implements ImageButton.OnClickListener
  {
    private PauseClickListener() {}

    @Override
    public final void onClick(View view)
    {
      pausePlayback();
    }
  }

  final class PlayClickListener
    implements ImageButton.OnClickListener
  {
    private PlayClickListener() {}

    @Override
    public final void onClick(View view)
    {
      // Uses the preferred mode, the same as the context Play entry.
      playEpisode(playbackMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each action is matched against the shown URI, and null or empty URIs are rejected. DOWNLOADED
   * is in the filter but has no branch here.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS"
        .equals(action))
      {
        String uri = intent
          .getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
        {
          long progressBytes = intent.getLongExtra(
            "com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra(
            "com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0L);
          // With a known total, the message shows both counts and the bar is updated. With a total
          // of 0, only the byte count is shown and the bar stays as it was.
          if (totalBytes > 0L)
          {
            setStatusMessage(TimeFormatter.formatProgress(context, 
              progressBytes, totalBytes, context
              .getString(R.string.downloading_x_of_y_bytesize)));
            // Both byte counts pass through the same toProgressValue before going into the int-based
            // ProgressBar.
            updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), 
              TimeFormatter.toProgressValue(totalBytes));
          }
          else
          {
            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, 
              context.getString(R.string.downloading_x_bytesize)));
          }
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED"
        .equals(action))
      {
        String uri = intent
          .getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
        {
          setStatusFromCache(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR"
        .equals(action))
      {
        String uri = intent
          .getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
        {
          String message = intent
            .getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
          // A non-empty error text from the downloader is shown through error_message. Otherwise
          // the generic ERROR label is used, and in both cases the bar is hidden.
          if ((message != null) && (message.length() > 0)) {
            setStatusMessage(context.getString(R.string.error_message, new Object[] { message }));
          } else {
            setStatusFromCache(CacheItem.CacheState.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  /**
   * The branches are nested negations. DOWNLOADED lands in the final else and ALREADY_IN_CACHE in
   * the else before it. Both hide the bar, refresh the menu, show DOWNLOADED and record that state
   * with setCacheStateForCurrent.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED"
        .equals(action))
      {
        String filename = intent
          .getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
        // Only the two files selected and merged on connection trigger a menu refresh.
        if ((filename != null) && 
          (((filename.equals("audio_cache.dat")) || (filename
          .equals("Podcast30466_cache.dat"))))) {
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING"
        .equals(action))
      {
        String from = intent
          .getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
        if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUri())))
        {
          updateMenuItems();
        }
      }
      else if (!"com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED"
        .equals(action))
      {
        if (!"com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE"
          .equals(action))
        {
          if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED"
            .equals(action))
          {
            String from = intent
              .getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUri())))
            {
              // Shows the deleted notice, then 4500 ms later replaces it with PLAYING, PAUSED or
              // the entry's cache state and refreshes the menu.
              setStatusMessage(context.getString(R.string.status_deleted));
              if (handler != null) {
                handler.postDelayed(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    if (audioService != null)
                    {
                      if (audioService.isPlaying()) {
                        setStatusFromCache(CacheItem.CacheState.PLAYING);
                      } else if (audioService.isPaused()) {
                        setStatusFromCache(CacheItem.CacheState.PAUSED);
                      } else if (audioCacheService != null) {
                        setStatusFromCache(audioCacheService
                          .getEntryState(getCurrentUri()));
                      }
                    }
                    else if (audioCacheService != null) {
                      setStatusFromCache(audioCacheService
                        .getEntryState(getCurrentUri()));
                    }
                    updateMenuItems();
                  }
                }, 4500L);
              }
              Toast.makeText(Podcast30466_Episode.this, 
                context.getString(R.string.downloaded_file_deleted), 
                1).show();
            }
          }
          else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED"
            .equals(action))
          {
            String from = intent
              .getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUri())))
            {
              setStatusFromCache(CacheItem.CacheState.CANCELLED);
              updateMenuItems();
            }
          }
          else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR"
            .equals(action))
          {
            String from = intent
              .getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUri())))
            {
              String message = intent
                .getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
              // A non-empty error text is shown through error_message. Otherwise the generic ERROR
              // label is used.
              if ((message != null) && (message.length() > 0)) {
                setStatusMessage(context.getString(R.string.error_message, new Object[] { message }));
              } else {
                setStatusFromCache(CacheItem.CacheState.ERROR);
              }
              updateMenuItems();
            }
          }
          else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE"
            .equals(action))
          {
            String uri = intent
              .getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
            if ((uri != null) && (uri.length() > 0) && 
              (uri.equals(getCurrentUri())))
            {
              String statusString = intent
                .getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
              if (statusString != null)
              {
                // The STATUS extra must name a CacheState constant, because Enum.valueOf throws
                // for anything else.
                CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                setStatusFromCache(status);
                updateMenuItems();
              }
            }
          }
        }
        else
        {
          String uri = intent
            .getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
          {
            hideDownloadProgress();
            updateMenuItems();
            // The label is set before setCacheStateForCurrent writes DOWNLOADED to the entry,
            // along with the live position when this track is playing.
            setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
            setCacheStateForCurrent(uri, CacheItem.CacheState.DOWNLOADED);
          }
        }
      }
      else
      {
        String uri = intent
          .getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
        {
          hideDownloadProgress();
          updateMenuItems();
          setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
          setCacheStateForCurrent(uri, CacheItem.CacheState.DOWNLOADED);
        }
      }
    }
  }
}
