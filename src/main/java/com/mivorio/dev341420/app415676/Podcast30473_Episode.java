/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, rewind, share or delete it. The activity binds to an audio player service and an audio
 * cache service, and mirrors their state in the play/pause buttons, seek bar, status line and both
 * menus. Every path that shows a track (onCreate, onStart, onNewIntent, the menus and service
 * broadcasts) goes through bindEpisode, which records trackIndex and fills the views. Three local
 * broadcast receivers are registered in onStart and removed in onStop; they push playback,
 * download-progress and cache-state changes into the views, but only when the broadcast names the
 * URI of the shown track. The cache service also keeps one integer per URI, used as the saved
 * playback position: it is written on play, seek, rewind and position updates, and read back to
 * place the seek bar.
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

import java.util.Date;

public class Podcast30473_Episode extends MivorioActivity {

    /**
     * One helper is shared by every instance of this activity, and here it is used only to decide
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Gates the download entries in both menus. Nothing in this class reassigns it, so those
	 * entries depend only on the cache state of the shown track.
	 */
	private static boolean cacheEnabled = true;

	@Override
	protected String getActivityTypeForAnalytics()
	{
	    return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
	    return getString(R.string.Podcast30473_activity_title);
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
	
	/**
	 * Created in onCreate, bound in onStart or in startAudioIntent, and unbound in onStop whenever
	 * a bind was requested or has completed.
	 */
	private ServiceConnection audioConnection; 
	private ServiceConnection cacheConnection;
	
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * audioBound turns true only after the binder yields a live service. audioBindRequested is set
	 * before bindService is called, so onStart and startAudioIntent do not bind a second time
	 * while the first bind is pending.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;

	/**
	 * Set to true in onServiceConnected even when the binder's service reference is empty, so a
	 * reconnect in onStart is skipped only while cacheService is also null.
	 */
	private boolean cacheConnected;
	private boolean cacheBindRequested;

	private AudioService audioService;
	private AudioCacheService cacheService;
	
	/**
	 * Starts as null and is filled in onStart, onNewIntent or the audio connection. When the
	 * service already holds an equal playlist, this field is switched to the service's own
	 * instance so that current index and playback state are shared.
	 */
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate looks up this activity's index; it is then used to fetch the app
	 * name in bindEpisode.
	 */
	int activityId = -1;
	/**
	 * -1 means no episode is shown. Only bindEpisode sets it, and only for an index that has an
	 * item. It is saved under "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;

	private boolean showShare = true;

	/**
	 * Preferred way to play a remote track that is not cached. onStart replaces the default with
	 * the user's preference; the play button and the context Play entry use it, while the context
	 * Stream entry forces STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * These view references are found lazily by the helpers that use them, so each helper checks
	 * for null before and after the lookup.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	/**
	 * Tint for the controls and header text. applyToolbarColor overwrites it with either a palette
	 * colour or one derived from the theme.
	 */
	private int toolbarColor = 0xDFFFFFFF;

    private int swatchColor;

    /**
     * Captured in onCreateOptionsMenu. They stay null until the options menu has been built, which
     * is why every updater checks them for null first.
     */
    private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Created while the activity is being constructed, so delayed runnables posted to it run on
	 * that thread; it is used for the timed status restore after a delete.
	 */
	private final Handler handler = new Handler();

	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	
	/**
	 * Finds the seek bar on first use and caches it. onStop clears the cached reference, and
	 * updateSeekBar always looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Prefers the cache entry's own state over the playback default unless that state is NONE. For
	 * example, a DOWNLOADED entry keeps showing DOWNLOADED while it plays, whereas an uncached one
	 * shows the given default; with no cache service the default is always used.
	 */
	private CacheItem.CacheState resolveCacheState(String currentUri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState cacheState;
		if (cacheService != null) {
			cacheState = cacheService.getEntryState(currentUri);
		} else {
			cacheState = CacheItem.CacheState.NONE;
		}
		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		}
		return defaultState;
	}

	/**
	 * Attached to the play button, and also to the controls container whenever the track is shown
	 * as not playing.
	 */
	final class PlayClickListener implements View.OnClickListener {
	    @Override
	    public void onClick(View v) {
	    	startPlayback(playMode);
    	    getActivityTitleForAnalytics();
	    }
	}
	
	/**
	 * Attached to the pause button, and to the controls container while this track is playing (see
	 * updatePlayPauseButtons).
	 */
	final class PauseClickListener implements View.OnClickListener {
	    @Override
	    public void onClick(View v) {
	    	pausePlayback();
	    }
	}

	/**
	 * A value of -1 means no palette colour is known. The colour is then derived from the
	 * foreground of the theme's toolbar background, and if the theme has no such attribute the
	 * previous toolbarColor is kept. The resulting colour then tints the play and pause icons and
	 * all five text views.
	 */
	private void applyToolbarColor(int palatteColor) {
		if (palatteColor == -1) {
			int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				palatteColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, toolbar_theme));
				toolbarColor = palatteColor;
			}
		} else {
			toolbarColor = palatteColor;
		}

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }
        final TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarColor);
        }
        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarColor);
        }
        final TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarColor);
        }
        final TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
    }
	
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
	}
	
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the control and header backgrounds as they are. The body text colour
     * is still passed on, and if it is -1 as well, applyToolbarColor falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
            final LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// On connect, this reconciles the activity's playlist with the one the service holds, then
		// refreshes the seek bar and menu.
		audioConnection = new ServiceConnection() {
		    @Override
		    public void onServiceConnected(ComponentName name, IBinder binder) {
		    	// The binder only carries a reference to the service. If that reference is empty,
		    	// the method returns early and audioBound stays false.
		    	ServiceBinder b = (ServiceBinder)binder;
		        audioService = (AudioService)b.serviceRef.get();
		        if (audioService == null) {
		        	return;
		        }
		        audioBound = true;
		        // Runs before the playlists are reconciled, so it shows the service's position
		        // only if the playlists already match; otherwise it falls back to the cached
		        // position.
		        updateSeekBar();
		        // Is this the same playlist?
		        if (playlist != null) {
		        	Playlist audioServicePlaylist = audioService.getPlaylist();
		        	// An idle service with no tracks simply takes this playlist, with player type
		        	// 2.
		        	if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
		        		audioService.setPlaylist(playlist);
		        		audioService.playerType = 2;
		        	} else {
		        		// For an equal playlist, the service's instance is adopted so its current
		        		// index and playback state are the ones the UI reads.
		        		if (playlist.isSamePlaylist(audioServicePlaylist)) {
		        			playlist = audioServicePlaylist;
		        		} else {
		        			// A different playlist replaces the service's own only when the
		        			// service is not preparing, playing or paused, so that audio from
		        			// elsewhere is not cut off.
		        			if (audioServicePlaylist.playbackState != PlaybackState.Preparing
		        					&& audioServicePlaylist.playbackState != PlaybackState.Playing
		        					&& audioServicePlaylist.playbackState != PlaybackState.Paused) {
		        				audioService.setPlaylist(playlist);
				        		audioService.playerType = 2;
		        			}
		        		}
		        	}
		        	// Rebuilds the options menu so that Go To Track reflects the reconciled
		        	// playlist.
		        	supportInvalidateOptionsMenu();
		        	// The track might be paused in the background
	        		if (audioService != null && playlist.getCurrentIndex() == trackIndex
	        				&& audioService.getState() == PlaybackState.Paused) {
	        			AudioItem resumeItem = playlist.getCurrentItem();
	        			if (resumeItem != null && resumeItem.isSameAs(audioService.getCurrentItem())) {
	        				stopBlinking();
	        			}
	        		}
		        } else {
		        	// No current playlist, but is the audio service playing a
		        	// playlist using this episode?
		        	Playlist audioServicePlaylist = audioService.getPlaylist();
		        	// When this activity has no playlist yet, it adopts the service's playlist if
		        	// it has type 2 and either names this activity class or has a folder contained
		        	// in this class name. It then shows that playlist's current track.
		        	if (audioServicePlaylist != null
		        			&& audioServicePlaylist.size() > 0
		        			&& audioService.playerType == 2) {
		        		String className = getClass().getName();
		        		if (className.equals(audioServicePlaylist.activityClassName)
		        				|| className.contains(audioServicePlaylist.folder)) {
		        			// That's us!
		        			playlist = audioServicePlaylist;
				            bindEpisode(playlist.getCurrentIndex());
		        		}
		        	}
		        }
		    }

		    @Override
		    public void onServiceDisconnected(ComponentName className) {
		        // Clearing audioService makes every helper treat playback as inactive until the
		        // next bind.
		        audioBound = false;
		        audioService = null;
		    }
		};

		cacheConnection = new ServiceConnection() {
		    @Override
		    public void onServiceConnected(ComponentName className, IBinder binder) {
		    	// The same two cache files are selected and merged here and in onStart on
		    	// reconnect, and they are the only file names the LOADED broadcast reacts to.
		    	ServiceBinder b = (ServiceBinder)binder;
		        cacheService = (AudioCacheService)b.serviceRef.get();
		        cacheConnected = true;
		        if (cacheService != null) {
		        	cacheService.selectFile("audio_cache.dat");
		        	cacheService.loadAndMerge("Podcast30473_cache.dat");
		        	if (playlist != null) {
		        		// The saved cache position is shown unless the audio service is already on
		        		// this track in this playlist. In that case the live position from the
		        		// service is kept instead.
		        		AudioItem item = playlist.getItem(trackIndex);
				        if (item != null) {
				        	refreshStatus(item.uri);
				        	boolean restoreProgress = true;
				        	if (audioService != null) {
				        		if (playlist.isSamePlaylist(audioService.getPlaylist())
				        				&& audioService.trackIndex == trackIndex) {
				        			restoreProgress = false;
				        		}
				        	}
				        	if (restoreProgress) {
				        	     restoreCachedProgress(item.uri);
				        	}
				        }
		        	    // Download, Cancel and Delete can only be decided once the cache service
		        	    // is known, so they are refreshed here.
		        	    updateMenuItems();								
		        	}
		        }
		    }

		    @Override
		    public void onServiceDisconnected(ComponentName className) {
		    	cacheConnected = false;
		        cacheService = null;
		    }
		};
		
        setToolbarTitle(R.string.Podcast30473_activity_title);

        // The controls layout is inflated into the stub. An inflated id of -1 lets the inflated
        // root keep its own id. The local controlsView here is not the field; the field is looked
        // up by its own id below.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
	        controlsStub.setLayoutResource(R.layout.episode_controls);
	        controlsStub.setInflatedId(-1);
	        View controlsView = controlsStub.inflate();
	        if (controlsView == null) {
	        	controlsStub.setVisibility(View.GONE);
	        }
        }
        // The buttons exist only after inflation. Each one is registered for the context menu, so
        // a long press opens the episode actions.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
    	if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
    	}
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
    	if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
    	}
    	if (controlsView == null) {
    		controlsView = findViewById(R.id.buttons);
    	}
    	if (controlsView != null) {
			registerForContextMenu(controlsView);
    	}
    	if (activityId == -1) {
    		activityId = AppInfo.getActivityIndex(this, "com.mivorio.dev341420.app415676.Podcast30473");
    	}
		// Restores the shown index. bindEpisode is not needed here because onStart rebinds
		// whenever trackIndex is not -1.
		if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
            	bindEpisode(trackIndex);
            }
		}
    	// Only an unset index leads to reading TRACK_INDEX from the launching intent and taking
    	// the manager's current playlist.
    	if (playlist != null && trackIndex == -1) {
			Intent startIntent = getIntent();
			if (startIntent != null) {
				int playTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30473_PlaylistManager.getCurrentPlaylist();
				bindEpisode(playTrackIndex);
			}
		}
    	
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    	
		// Makes the volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Uses the theme-derived colours until onToolbarSwatchReady supplies palette colours.
		applyToolbarColor(-1);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids 11 to 19 are the entries that onCreateContextMenu adds. Each case returns true even
	 * when its guard stops it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent contextIntent;
		switch (item.getItemId()) {
		case 11:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
        				// Each download-and-play request gets a fresh id and a pending intent for
        				// this track, which is handed to the cache service so it can start
        				// playback once the download finishes.
        				int cacheId = IdGenerator.next();
						PendingIntent pi = Podcast30473.buildServicePendingIntent(
								this, playlist, trackIndex, audioItem.title, cacheId);
						// With the cache service bound, it is called directly. Otherwise a
						// DOWNLOAD action intent carrying the URI, autoplay flag and pending
						// intent starts the service instead.
						if (cacheService != null) {
							cacheService.startDownload(getCurrentUri(), false, true, pi);
						} else {
		        	        contextIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
		        	                getApplicationContext(), AudioCacheService.class);
		        	        contextIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
		        	        contextIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
		        	        contextIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", pi);
		        	        startService(contextIntent);
						}
	            		getActivityTitleForAnalytics();
					}
				}
			}
			return true;
		// Download only. This follows the same bound-or-intent path as above, but with autoplay
		// off and no pending intent.
		case 12: 
			{
		        if (cacheService != null) {
		        	cacheService.downloadFile(getCurrentUri(), false);
				} else {
        	        contextIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
        	                getApplicationContext(), AudioCacheService.class);
        	        contextIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
        	        contextIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
        	        startService(contextIntent);
				}
			}
			return true;
		// Cancel has no intent fallback, so it does nothing while the cache service is unbound.
		case 13:
			{
		        if (cacheService != null) {
		        	cacheService.cancelDownload(getCurrentUri());
				}
			}
			return true;
		// Stream always uses STREAM, whatever play mode the user prefers.
		case 14: 
			{
				startPlayback(PlayerType.STREAM);
	            getActivityTitleForAnalytics();
			}
			return true;
		case 15: 
			{
				startPlayback(playMode);
	            getActivityTitleForAnalytics();
			}
			return true;
		// Pause acts only when the service is on this track in this playlist.
		case 16:
			{
		        if (isPlayingThisTrack()) {
		        	pausePlayback();
				}
			}
			return true;
		// Stop needs only the playlist to match, so it stops playback even when the service is on
		// another track of this playlist.
		case 17: 
			{
				if (isPlaylistActive()) {
			        contextIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null,
			                getApplicationContext(), AudioService.class);
			        startService(contextIntent);
				}
			}
			return true;
		// Rewind seeks the service to 0 and zeroes the saved position of the playlist's current
		// item, which can differ from the shown track. The seek bar is reset only if the shown
		// track is the one playing.
		case 18: 
			{
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setEntryInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");	
					}
				}
			}
			return true;
		// Delete uses the bound service when there is one, and otherwise starts it with a DELETE
		// action intent for the shown URI.
		case 19:
			{
		        if (cacheService != null) {
		        	cacheService.deleteCachedFile(getCurrentUri());
				} else {
        	        contextIntent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null,
        	                getApplicationContext(), AudioCacheService.class);
        	        contextIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
        	        startService(contextIntent);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * The menu is reused across builds, so an id is added only when it is not already present.
	 * This keeps each entry from appearing twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int menuTitle) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, menuTitle);
		}
	}
	
	/**
	 * Builds the long-press menu. When the cache service or playlist is missing, the menu has only
	 * its title.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo); 
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem thisItem = playlist.getItem(trackIndex);
			// In this branch there is nothing to download, because the item is missing, is not
			// remote, or is already cached.
			if (thisItem == null || !thisItem.isRemote() || cacheService.isCached(getCurrentUri())) {
				// Nothing to download for this track
				if (audioService == null) {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// Play and Pause are exclusive. Play is offered unless this track is playing
					// right now; Stop is offered when this track is playing or paused.
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			} else {
				// In the downloadable branch, Download and Download-and-Play appear only when
				// canDownload allows it, and Cancel appears only while the entry is queued or
				// downloading.
				if (cacheEnabled) {
					if (canDownload(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Stream is hidden while the entry is streaming, downloading, downloaded, playing
				// or paused, and offered in every other cache state.
				CacheItem.CacheState cacheState = cacheService.getEntryState(getCurrentUri());
				if (cacheState != CacheItem.CacheState.STREAMING
						&& cacheState != CacheItem.CacheState.DOWNLOADING
						&& cacheState != CacheItem.CacheState.DOWNLOADED
						&& cacheState != CacheItem.CacheState.PLAYING
						&& cacheState != CacheItem.CacheState.PAUSED) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Reads the cached seek bar field directly, so Rewind is added only when the bar has
			// been found and is past zero.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			// Delete depends only on whether the file is cached. The first branch can add it for a
			// cached track, and so can the second.
			if (cacheService.isCached(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
	    return true;
	}
	
	/**
	 * Keeps references to the four items that are toggled later by onPrepareOptionsMenu and
	 * updateMenuItems.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (showShare) {
			MenuItem item2 = menu.findItem(R.id.share);
			if (item2 != null) {
				item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item2 != null) {
					item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item2.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}	

	/**
	 * Stores the new intent so later getIntent calls see it, and takes the manager's current
	 * playlist when there is one. The view is rebound only if TRACK_INDEX was supplied.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			int playTrackIndex;
			setIntent(intent);
			Playlist currentPlaylist = Podcast30473_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			playTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (playTrackIndex != -1) {
				bindEpisode(playTrackIndex);
			}
		}
	}

	/**
	 * Preferences and Share break out of the switch and share the startActivity call at the end.
	 * Every other case returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.preferences:
        	{
        		intent = new Intent(Podcast30473_Episode.this, PodcastPreferences.class);
        	}
			break;
        case R.id.share:
        	{
        		// Builds "title (artist, album, date) uri" and leaves out whichever parts are
        		// empty. For example, artist A, album B and a parseable date give "T (A, B,
        		// <date>) u", while a date alone gives "T (<date>) u". If the date cannot be
        		// parsed it is dropped, so A with a bad date gives "T (A) u".
        		String message = "";
            	String appTitle = getTitle().toString();
            	if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(trackIndex);
        			if (audioItem != null) {
        				message = audioItem.title;
        				String s1 = audioItem.artist;
        				String s2 = audioItem.album;
                		String s3 = audioItem.date;
        				boolean hasS1 = (s1 != null && s1.length() > 0);
        				boolean hasS2 = (s2 != null && s2.length() > 0);
        				boolean hasS3 = (s3 != null && s3.length() > 0);
                		if (hasS1 || hasS2 || hasS3) {
                			message += " (";
                			if (hasS1) {
                				message += s1;
                				if (hasS2) {
                					message += ", " + s2;
                				}
                				if (hasS3) {
                					Date date = DateParser.parse(s3);
                					if (date != null) {
                						message += ", " + DateUtils.formatDateTime(this,
                								date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                						// Clearing s3 marks the date as already added, so the
                						// generic date step after the inner branches skips it.
                						s3 = null;
                					}
                				}
                			} else {
                				if (hasS2) {
                					message += s2;
                					if (hasS3) {
                    					Date date = DateParser.parse(s3);
                    					if (date != null) {
                    						message += ", " + DateUtils.formatDateTime(this,
                    								date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    						s3 = null;
                    					}                						
                					}
                				}
                			}
                			// Reached with s3 still set only when neither artist nor album exists,
                			// or when the earlier parse failed; that is why no comma is added
                			// here.
                			if (hasS3 && s3 != null) {
            					Date date = DateParser.parse(s3);
            					if (date != null) {
            						message += DateUtils.formatDateTime(this, date.getTime(),
            								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            					}
                			}
                			message += ")";
                		}
                		message += " " + audioItem.uri;
        			}
        			appTitle = message;
            	}
                // Without a playlist, the activity title is shared instead of episode details.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appTitle));
        	}
			break;
        case R.id.download:
            {
        		if (cacheService != null) {
        			cacheService.downloadFile(getCurrentUri(), false);
        		} else {
        	        intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null,
        	                getApplicationContext(), AudioCacheService.class);
        	        intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
        	        intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
        	        startService(intent);
        		}
            }
            return true;
        case R.id.cancel_download:
            {
		        if (cacheService != null) {
		        	cacheService.cancelDownload(getCurrentUri());
				}
            }
            return true;
        // Jumps to the playlist's current track when there is one. Otherwise it shows a toast
        // saying either that no track is current or that there is no playlist.
        case R.id.goto_current_track:
        	{
        		int toast = -1;
        		if (playlist != null) {
        			int li = playlist.getCurrentIndex();
        			if (li != -1) {
        				bindEpisode(li);
        				return true;
        			} else {
        				toast = R.string.no_current_track;
        			}
        		} else {
        			toast = R.string.error_no_playlist;
        		}
        		Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                return true;
        	}
        case R.id.delete:
            {
		        if (cacheService != null) {
		        	cacheService.deleteCachedFile(getCurrentUri());
				} else {
        	        intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null,
        	                getApplicationContext(), AudioCacheService.class);
        	        intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", getCurrentUri());
        	        startService(intent);
				}
            }
            return true;
        // Has the same rule as the context Stop entry: the service must hold this playlist.
        case R.id.stop: 
        	{
        		if (isPlaylistActive()) {
	        		Intent stopIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.STOP", null,
			                getApplicationContext(), AudioService.class);
	        		startService(stopIntent);
        		}
        	}
            return true;
        // Matches the context Rewind entry, including zeroing the position of the playlist's
        // current item.
        case R.id.rewind:
            {
            	if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setEntryInt(currentItem.uri, 0);
						}
					}				
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");							
						}
					}
            	}
            }
            return true;
        default:
        	return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
				int li = playlist.getCurrentIndex();
				// Go To Track shows when the service holds this playlist, that playlist has a
				// current index, and the index differs from the shown track.
				gotoTrackItem.setVisible(active && li != -1 && li != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (cacheEnabled && cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem thisItem = playlist.getItem(trackIndex);
			// A track is cachable when it exists, is remote and is not yet cached; Download and
			// Cancel both depend on this.
			boolean isCachable = (thisItem != null
				&& thisItem.isRemote()
				&& !cacheService.isCached(currentUri));
			if (downloadItem != null) {
				downloadItem.setVisible(isCachable && canDownload(currentUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isCachable && isQueuedOrDownloading(currentUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
			}
		} else {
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back. A value of -1 is saved as well, meaning
        // no track was shown.
        outState.putInt("Track", trackIndex);
	}

	/**
	 * Display details for the specified track number.
	 * 
	 * @param selectedTrack
	 *            The index of the track to show (first track is zero).
	 */
	private void bindEpisode(int selectedTrack) {
		// An index with no item changes nothing, not even trackIndex, so callers can pass -1 or an
		// out-of-range index safely.
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(selectedTrack);
			if (audioItem != null) {
				trackIndex = selectedTrack;
				String title = audioItem.title;
				String description = audioItem.description;
				String pubDate = "";
				// A parseable date is shown as a relative span at minute resolution, such as "3
				// days ago". An unparseable date is shown raw, and an empty one hides the date
				// row.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date parsedDate = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (parsedDate != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(
								parsedDate.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						pubDate = audioItem.date;
					}
				}

				// Show title
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				// Show track position
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown as a 1-based position: index 0 of a 12-item playlist gives 1 and 12 as
					// the format arguments.
					String trackPosition = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					if (trackText != null) {
						trackText.setText(trackPosition);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				// Show date
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(pubDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}

				// Show description
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A missing description is replaced by a placeholder string, while an empty
					// one is shown as it is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionText.setText(description);
				}

				final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView releaseText = (TextView)findViewById(R.id.artist_text);
				// The heading, rule and text of the artist row are shown together, or hidden
				// together when the artist is empty.
				if (audioItem.artist != null && audioItem.artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (releaseText != null)
					{
						releaseText.setText(audioItem.artist);
						releaseText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (releaseText != null)
					{
						releaseText.setVisibility(View.GONE);
					}
				}
				
				// The status line follows the cache entry. The download bar stays visible only
				// while this URI is downloading.
				refreshStatus(audioItem.uri);
				if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// The item's duration is scaled by 1000 for the seek bar, so a duration of 90
				// gives a maximum of 90000. When the duration is 0 or less, the previous maximum
				// and total time stay.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// The cached position is applied after the new max. updateFromService then
				// overrides it with live service values when the service is playing.
				restoreCachedProgress(audioItem.uri);
				// The menu items and play state are refreshed last, because they depend on the
				// trackIndex set above.
				updateGotoTrackItem();
				updateMenuItems();
				updateFromService();
                
			    getActivityTitleForAnalytics();
			    new StringBuilder("Podcast (").append(AppInfo.getAppName(this, activityId)).append(")");
			}
		}
	}

	/**
	 * Returns an empty string when nothing is shown. Every broadcast handler first requires a
	 * non-empty URI, so an empty current URI never matches.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}
	
	/**
	 * True only for a non-empty URI equal to the shown track's URI, which filters position
	 * broadcasts to this episode.
	 */
	private boolean isNowPlaying(String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	/**
	 * False without a cache service. Otherwise it is true for every state except queued,
	 * downloading, downloaded and playing, so a streaming or paused entry can still be downloaded.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = cacheService.getEntryState(uri);
		return (cacheState != CacheItem.CacheState.QUEUED
				&& cacheState != CacheItem.CacheState.DOWNLOADING
				&& cacheState != CacheItem.CacheState.DOWNLOADED
				&& (cacheState != CacheItem.CacheState.PLAYING)
				);
	}

	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		return (cacheService.getEntryState(uri) == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = cacheService.getEntryState(uri);
		return (cacheState == CacheItem.CacheState.QUEUED
				|| cacheState == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Checks only that the service is on the shown index of an equal playlist. It does not check
	 * whether the service is actually playing.
	 */
	private boolean isPlayingThisTrack() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex);
	}

	/**
	 * A looser check than isPlayingThisTrack: the service only has to hold an equal playlist,
	 * whatever its track.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Compares the playlist's own current index with the shown index. No service is consulted.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	private CacheItem.CacheState getCacheState(String uri) {
		if (cacheService != null) {
			return cacheService.getEntryState(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Does nothing unless trackIndex is valid in the playlist. When the service is bound it is
	 * first given this playlist, player type 2 and keep-alive.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Make sure we're set up correctly
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.enableKeepAlive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				// Assets and expandable types are played at once. A PLAY intent carries the track
				// index, player type 2 and the seek bar position, and that position is also saved
				// to the cache first.
				if (audioItem.isAsset() || audioItem.type.isExpandable()) {
					// Play the file
					Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setEntryInt(audioItem.uri, seekTo);
					}
					setStatusState(CacheItem.CacheState.PLAYING);
					startAudioIntent(serviceIntent);
				} else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
					// Remote file: play from the cache, stream or download it
					if (cacheService != null) {
						// For a cached file, the status reads STREAMING only if the service is
						// already streaming this same URI, and PLAYING otherwise.
						if (cacheService.isCached(audioItem.uri)) {
							// Play the file
							Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
							cacheService.setEntryInt(audioItem.uri, seekTo);
							setStatusState(audioService != null && isNowPlaying(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()
									? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAudioIntent(serviceIntent);
						} else if (playerType == PlayerType.STREAM) {
							// Stream the file
							Intent serviceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekTo);
							cacheService.setEntryInt(audioItem.uri, seekTo);
							setStatusState(audioService != null && isNowPlaying(audioService.getCurrentItem().uri)
									&& audioService.isLocal()
									? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							startAudioIntent(serviceIntent);
						} else if (canDownload(audioItem.uri)) {
							// Download the file and then play it
							String uri = audioItem.uri;
							if (uri != null && uri.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									cacheService.setEntryInt(audioItem.uri, getSeekPosition());
									if (!cacheService.downloadFile(uri, true)) {
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Acts only for this track in this playlist. The cache entry is marked PAUSED before the PAUSE
	 * action is sent to the service.
	 */
	private void pausePlayback() {
	    if (audioService != null && playlist != null
	            && (playlist.isSamePlaylist(audioService.getPlaylist())
	            && audioService.trackIndex == trackIndex)) {
	    	String trackUri = getCurrentUri();
	    	if (cacheService != null) {
			    cacheService.setEntryState(trackUri, CacheItem.CacheState.PAUSED);
	        }
	        Intent pauseIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.PAUSE", null,
	                getApplicationContext(), AudioService.class);
	        startService(pauseIntent); 
	    }
	}

	/**
	 * The service is always started with the intent. If it is not bound yet, it is also bound with
	 * the same intent; if it is bound, the seek bar is refreshed at once.
	 */
	private void startAudioIntent(Intent intent) {
	    startService(intent);
		if (!audioBound) {
			// Bind to the service
			audioBindRequested = true;
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	    else {
	    	updateSeekBar();
	    }
	}
	
	/**
	 * Returns the seek bar's progress as the start position, or 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}
	
	private void setStatusMessage(final String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line. Every other state shows its label.
	 */
	private void setStatusState(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (cacheState == CacheItem.CacheState.STOPPED
					|| cacheState == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Update the status text from the cache state.
	 * @param uri
	 */
	private void refreshStatus(String uri) {
		if (cacheService == null) {
			return;
		}
		CacheItem.CacheState cacheState = cacheService.getEntryState(uri);
		setStatusState(cacheState);
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Display the cached position for this track
	 * 
	 * @param uri
	 */
	private void restoreCachedProgress(String uri) {
		if (cacheService == null) {
			return;
		}
		int cachedPosition = cacheService.getEntryInt(uri);
		if (cachedPosition > 0) {
			if (getSeekBar() != null) {
				seekBar.setProgress(cachedPosition);
				setCurrentTime(TimeFormatter.formatTime(cachedPosition));
			}
		} else if (getSeekBar() != null) {
			seekBar.setProgress(0);
			setCurrentTime("0:00");
		}
	}

	/**
	 * Show the Go To Track menu item if playback is active for this
	 * playlist, a track is shown, and it isn't the current track.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean visible = (audioService != null && trackIndex != -1
					&& isPlaylistActive() && !isCurrentTrack());
			if (wasVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Show or hide menu items based on context.
	 */
	private void updateMenuItems() {
		boolean rebuild = false;
		if (cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem thisItem = playlist.getItem(trackIndex);
			boolean isCachable = (thisItem != null
				&& thisItem.isRemote()
				&& !cacheService.isCached(currentUri));
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = isCachable && canDownload(currentUri);
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					rebuild = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = isCachable && isDownloading(currentUri);
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					rebuild = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = cacheService.isCached(getCurrentUri());
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					rebuild = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				rebuild = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				rebuild = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				rebuild = true;
			}
		}
		if (rebuild) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Reacts to cache broadcasts. Except for LOADED, each branch first requires a non-empty URI
	 * equal to the shown track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the two cache files that this screen selects and merges cause a menu refresh.
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				if (cacheFilename != null) {
					if (cacheFilename.equals("audio_cache.dat")
							|| cacheFilename.equals("Podcast30473_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						if (fromUri != null
								&& cacheService != null
								&& playlist != null) {
							// The service's current position is saved with the DOWNLOADED state so
							// playback can resume from the cached file at the same point. -1 means
							// the service is not playing this track.
							int lastCachedPosition = -1;
							if (isPlayingThisTrack()) {
								lastCachedPosition = audioService.getCurrentPosition();
							}
							if (lastCachedPosition != -1) {
								cacheService.setEntryIntState(fromUri, lastCachedPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								cacheService.setEntryState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {
				        setStatusMessage(context.getString(R.string.status_deleted));
				        if (handler != null) {
				        	handler.postDelayed(new Runnable() {
				        			@Override
				        			public void run() {
					        	    if (audioService != null) {
					        	    	if (audioService.isPlaying()) {
						        	    	setStatusState(CacheItem.CacheState.PLAYING);
					        	    	} else if (audioService.isPaused()) {
						        	    	setStatusState(CacheItem.CacheState.PAUSED);
					        	    	} else {
											if (cacheService != null) {
												setStatusState(cacheService.getEntryState(getCurrentUri()));
											}
					        	    	}
					        	    } else {
										if (cacheService != null) {
											setStatusState(cacheService.getEntryState(getCurrentUri()));
										}
					        	    }
					                updateMenuItems();
				        			}
				        		}, 4500);
				        }
				        Toast.makeText(Podcast30473_Episode.this,
				                context.getString(R.string.downloaded_file_deleted),
				                Toast.LENGTH_LONG)
				                .show();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message,
									errorMessage));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				if (file != null && file.length() > 0) {
					String currentUri = getCurrentUri();
					if (file.equals(currentUri)) {
						String status = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATUS");
						if (status != null) {
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
							setStatusState(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to downloader broadcasts for the shown URI: progress, cancel and error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app415676.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows "x of y" and the bar is scaled
						// through toProgressValue; the bar hides once progress reaches the total.
						// With an unknown total, only the byte count is shown.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context,
									progressBytes, totalBytes,	context.getString(
											R.string.downloading_x_of_y_bytesize)));
							int progressValue = TimeFormatter.toProgressValue(progressBytes);
							int totalValue = TimeFormatter.toProgressValue(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalValue);
								downloadProgress.setProgress(progressValue);
								downloadProgress.setVisibility(progressValue < totalValue
										? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri)) {
						String errorMessage = intent
								.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts: state, position, track and error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
				AudioItem nowPlaying = intent.getParcelableExtra("com.mivorio.dev341420.app415676.extra.CURRENT_ITEM");
				// The UI is updated only for player type 2, and only when the playlist's current
				// index is the shown track and the broadcast item is that same item. Anything else
				// resets the controls to not playing.
				if (playerType == 2
						&& playlist != null && nowPlaying != null
						&& playlist.getCurrentIndex() == trackIndex
						&& nowPlaying.isSameAs(playlist.getCurrentItem())) {
					// Update UI
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
                        startBlinking();
						// The state mapping matches updateFromService. Playing refreshes the seek
						// bar and shows steady time, Paused starts the blink timer, Stopped resets
						// the bar, and Preparing shows buffering for remote files that are not
						// cached.
						setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
                        stopBlinking();
						setStatusState(CacheItem.CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
                        startBlinking();
						setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null
									&& audioItem.isRemote()
									&& (cacheService == null
									|| !cacheService.isCached(audioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(state)
							== AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Make sure UI shows that we aren't playing this track
					resetSeekBar();
					updatePlayPauseButtons(false);
                    startBlinking();
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILE");
				// Position updates move the seek bar and also save the position to the cache, so
				// that reopening the episode resumes there.
				if (isNowPlaying(uri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setEntryInt(uri, seekPosition);
					}
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", -1);
				// Rebinding happens only for a different index while the service holds this
				// playlist. bindEpisode ignores an index with no item, including -1 from a missing
				// extra.
				if (track != trackIndex && isPlaylistActive()) {
					bindEpisode(track);
				}
			} else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Pulls the same state the STATE_CHANGED broadcast pushes, so a freshly bound track shows the
	 * right controls without waiting for a broadcast.
	 */
	private void updateFromService() {
		if (audioService != null) {
			// Another track is active, so the controls show that this one is not playing.
			if (!isPlayingThisTrack()) {
				updatePlayPauseButtons(false);
				startBlinking();
				return;
			}
			// Set play/pause button state
			updatePlayPauseButtons(audioService.isPlaying());
			
			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (playbackState == PlaybackState.Paused) {
				stopBlinking();
				setStatusState(CacheItem.CacheState.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if (playbackState == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()) {
						if (cacheService == null
								|| !cacheService.isCached(audioItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. The whole controls container acts as a toggle,
	 * calling pause while playing and play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView.setOnClickListener((playing ? pauseListener : playListener));
		}
		if (playButton != null) {
			playButton.setVisibility((playing ? View.GONE : View.VISIBLE));
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((playing ? View.VISIBLE : View.GONE));
		}
	}
	
	/**
	 * Stops the blink timer and shows the current time.
	 */
	private void startBlinking() {
		// This only takes effect once the time view has been found by setCurrentTime; before that
		// the timer keeps running.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blink timer on the current time.
	 */
	private void stopBlinking() {
		// Called for the Paused state, so a paused track's time flashes.
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Toggles the current time text so that it blinks.
	 */
	private boolean blinkOn;
	/**
	 * Each tick shows or hides the time text and flips blinkOn. It uses INVISIBLE rather than
	 * GONE, so the layout does not shift.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Clears the seek bar and the current time.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}
	
	/**
	 * Sync the seek bar with the audio service and update its position
	 * regularly while playing.
	 */
	private void updateSeekBar() {

    	// Always looks the seek bar up again, replacing any cached reference.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);

    	if (seekBar != null) {
      		if (audioService != null) {
      			boolean isLoaded = audioService != null;
      			boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      			boolean isCorrectTrack = audioService.trackIndex == trackIndex;
      			boolean isCorrectPlaylist = isLoaded && isPlaylist && isCorrectTrack;
				// Live values are used only when the service is prepared and on this track of this
				// playlist: its duration sets the maximum and its position sets the progress.
				// While playing, progressUpdater is posted after one second.
				if (audioService.isPrepared() && isCorrectPlaylist) {
					// Set seek bar max
	      			seekBar.setMax(audioService.getDuration());
					// Set current position
					int currentPosition = audioService.getCurrentPosition();
					String timeText = "0:00";

					// Update progress
					if (currentPosition > 0) {
		    			seekBar.setProgress(currentPosition);
		    			timeText = TimeFormatter.formatTime(currentPosition);
					} else {
		    			seekBar.setProgress(0);
					}
					setCurrentTime(timeText);

					// Set total time
					int duration = audioService.getDuration();
					setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

					// Schedule update
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Set cached position
					
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
					}
					if (cacheService != null && audioItem != null) {
		    			int cachedPosition = cacheService.getEntryInt(audioItem.uri);
		    			String timeText = "0:00";
		    			if (cachedPosition > 0) {
			    			seekBar.setProgress(cachedPosition);
			    			timeText = TimeFormatter.formatTime(cachedPosition);
		    			} else {
		        			seekBar.setProgress(0);		    				
		    			}
		    			setCurrentTime(timeText);
		        	} else {
		    			seekBar.setProgress(0);		    				
		        	}
				}

				// Installed only while the service is bound. A user drag seeks the service only
				// when it is on this track, but it always updates the time text and saves the
				// position under the shown URI.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
				      			boolean isLoaded = audioService != null;
				      			boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				      			boolean isCorrectTrack = audioService.trackIndex == trackIndex;
				      			boolean isCorrectPlaylist = isLoaded && isPlaylist && isCorrectTrack;
								if (isCorrectPlaylist) {
									audioService.seekTo(progress);
								}
				    			setCurrentTime(TimeFormatter.formatTime(progress));
				    			if (cacheService != null) {
				    				cacheService.setEntryInt(getCurrentUri(), progress);
				    			}
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

		        });
				
				// Playing counts only when the service plays this exact track of this playlist.
				updatePlayPauseButtons(audioService.isPlaying()
		        	  && isCorrectPlaylist);
      		}
    	}
	}
	
	// Refreshes the seek bar once a second while this track is playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every second only while the service is playing. A paused service
			// gets one last update and the loop ends.
			if (seekBar != null) {
				if (audioService != null
						&& (audioService.isPlaying()
								|| audioService.isPaused())) {
		      			boolean isLoaded = audioService != null;
		      			boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		      			boolean isCorrectTrack = audioService.trackIndex == trackIndex;
		      			boolean isCorrectPlaylist = isLoaded && isPlaylist && isCorrectTrack;
					if (isCorrectPlaylist) {
						int currentPosition = audioService.getCurrentPosition();
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatTime(currentPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}					
				}
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();

		// Get the playlist
		if (playlist == null) {
			playlist = Podcast30473_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A saved or earlier index takes precedence over TRACK_INDEX from the launching
			// intent.
			int startTrack = trackIndex != -1 ? trackIndex : -1;
			if (startTrack != -1) {
				bindEpisode(startTrack);
			} else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					startTrack = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (startTrack != -1) {
						bindEpisode(startTrack);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound here, not started; it is started later by
		// startAudioIntent when playback begins.
		if (!audioBound && !audioBindRequested) {

			// Bind to the service.
			audioBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

		}

		// The cache service is both started and bound, with its priority tied to this activity. If
		// it is already connected, its two files are selected and merged again instead.
		if (!cacheConnected && !cacheBindRequested) {

			// Bind to the service.
			cacheBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);

		} else if (cacheConnected && cacheService != null) {
        	cacheService.selectFile("audio_cache.dat");
        	cacheService.loadAndMerge("Podcast30473_cache.dat");
        }

		// Each receiver is created and registered once per start. onStop unregisters it and sets
		// it back to null, so the next start registers it again.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}	

	@Override
	public void onStop() {
		super.onStop();

		// The save is requested before unbinding, while cacheService can still be passed on.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinds whenever a bind was requested, even if it never completed, and clears both flags
		// so onStart binds again.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheConnected || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These view references are cleared so the lazy lookups find them again after the next
		// start.
		statusText = null;
		seekBar = null;
	}

}
