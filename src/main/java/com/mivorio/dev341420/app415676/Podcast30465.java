/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, ringtone requests
 * and episode info for it through bound services and local broadcasts. onCreate builds the
 * playlist from resource arrays or asks Podcast30465_PlaylistManager to load or expand it, and the
 * manager's broadcasts then replace the playlist field. onStart binds AudioService and
 * AudioCacheService and registers four receivers; onStop saves, cancels the state task, unbinds
 * and unregisters, so the two must stay paired. TrackStateTask reconciles cache entries with files
 * on disk and with playback state off the main thread, then redraws the list.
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
import android.os.Parcelable;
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
 * The activity is its own click, item-click and context-menu listener; refreshList passes this
 * three times to PlaylistAdapter2, so row taps come back through onItemClick and
 * onCreateItemContextMenu.
 */
public class Podcast30465 extends MivorioActivity 
	implements 
		View.OnClickListener, 
		PlaylistAdapter2.ItemClickListener,
		PlaylistAdapter2.ContextMenuListener
{
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();
	
	/**
	 * Static switch read by onCreateItemContextMenu; while true, the download and
	 * download-and-play entries may be offered for uncached downloadable items.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Obtained in onCreate and used for every register and unregister call, so the receivers below
	 * see only broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is null while unregistered; onStart registers only when the field is
	 * null and onStop unregisters and nulls it, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
	 * unbinds it can still hold the last service instance.
	 */
	private AudioService audioService;
	/**
	 * serviceStarting stops onStart from binding again while a bind is pending; onStop unbinds and
	 * resets both flags whether the bind has connected or is still pending.
	 */
	private boolean serviceConnected = false;
	private boolean serviceStarting = false;
	
	/**
	 * Set in cacheConnection.onServiceConnected and set back to null in onStop after the cache
	 * state is handed to requestSave.
	 */
	private AudioCacheService cacheService;
	/**
	 * cacheBinding stops a second start and bind while one is pending; onStop unbinds and resets
	 * both flags whether the bind has connected or is still pending.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;
	
	/**
	 * May be null until the playlist is built in onCreate or delivered by a manager broadcast;
	 * onServiceConnected can replace it with the service's own instance when both describe the
	 * same playlist.
	 */
	private Playlist playlist;

	/**
	 * Refreshed from preferences in onStart; the intents built in this class pass player type 2
	 * directly.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created once and reused by setRepeatMode, so quick repeated mode changes replace the text of
	 * one toast instead of queueing new ones.
	 */
	private Toast toast = null;
	
	private int noStateValue = ~(1 << 29);
	private int noPositionValue = ~(1 << 29); 
	
	/**
	 * True only on a fresh launch that did not come from a notification; onServiceConnected or
	 * refreshList resets it after the first play attempt so playback is not started twice.
	 */
	private boolean startFromFirst;
	/**
	 * Decides whether the playlist comes from Podcast30465_PlaylistManager (true) or is built
	 * synchronously from resources (false); it is kept across rotation through the instance state.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set back to null when refresh is
	 * not offered.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner should show but the menu item did not exist yet;
	 * onCreateOptionsMenu applies it once the menu is built.
	 */
	private boolean refreshSpinning;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable and saved across rotation.
	 */
	private boolean refreshAvailable;
	
	/**
	 * With these three false, context items in groups 1, 2 and 3 are ignored by
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the share context entry and its handler; shareVisible decides whether the
	 * toolbar share item is kept.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Toggled by the blink runnable each time it runs, so the time view alternates between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Last status message shown in the title view, written to the instance state so it is shown
	 * again after recreation.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it from loader
	 * callbacks run on the main thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Rotation of the default display captured in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	
	/**
	 * -1 until onCreate fetches the id of the app name, which the share actions use as fallback
	 * text.
	 */
	int appNameId = -1;
	private int toolbarColor;
	
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra on a fresh start; -1 means
	 * none, and it is reset to -1 once a play attempt has been made.
	 */
	private int autoPlayTrack = -1;
	
	private static Playlist.RepeatMode RepeatMode_OFF() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * These helpers return fixed values, so every branch that consults them always takes the same
	 * path and calls whose result is dropped have no effect.
	 */
	private static boolean isServiceLoggingEnabled() {
		return false;
	}
	
	private static boolean isNowPlayingTextEnabled() {
		return false;
	}
	
	private static boolean isCachingEnabled() {
		return true;
	}
	
	private static boolean isPlaylistLoggingEnabled() {
		return false;
	}
	
	/**
	 * Wraps the play intent for AudioService. With flags 0 an existing PendingIntent with the same
	 * request code and equal intent is returned unchanged, because extras are not compared, so
	 * callers pass a fresh IdGenerator code to keep each track's intent distinct.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, final String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
	}
	
	/**
	 * Builds the PLAY request with the track index, player type 2, the playlist id when there is a
	 * playlist, the manager's action prefix and a non-empty title, so the service can start this
	 * track without this activity.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, final String title) {
		Intent playIntent = 
				new Intent(
						"com.mivorio.dev341420.app415676.audio.action.PLAY", 
						null,  
						context, 
						AudioService.class
				);
		playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
		
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
		}
		
		playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", Podcast30465_PlaylistManager.getActionPrefix());
		
		if (title != null && ! title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);
		}
		
		// A second PendingIntent, under its own fresh request code, lets the service ask the
		// manager to load Podcast30465_playlist.json when it needs the playlist again.
		Intent playlistLoadIntent = Podcast30465_PlaylistManager.createLoadIntent(context, "Podcast30465_playlist.json");
		playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), playlistLoadIntent, 0));
		
		return playIntent;
	}
	
	/**
	 * Runs on a background thread and returns whether any cache entry changed; onPostExecute then
	 * redraws the list. A new task is started, after cancelling the previous one, whenever a cache
	 * file loads or either service connects, and onStop cancels it.
	 */
	final class TrackStateTask extends AsyncTask<Void, Void, Boolean> {
		// Updates the cached track states without changing the playlist
		@Override
		protected Boolean doInBackground(Void... p1) {
			boolean changed = false;
			// The fields are copied into locals once, so the loop keeps working with the same
			// playlist and services even if the main thread replaces the fields meanwhile.
			Playlist playlist = Podcast30465.this.playlist;
			AudioCacheService cacheService = Podcast30465.this.cacheService;
			AudioService audioService = Podcast30465.this.audioService;
			if (playlist != null && cacheService != null) {
				// When external storage is unavailable verifyFiles is false, every existence check
				// below yields false, and each entry marked downloaded loses its flag; for example
				// downloaded=true with storage missing leads to setEntryFlag(uri, false) and
				// changed=true.
				boolean verifyFiles = StorageUtils.isExternalStorageAvailable();
				boolean backgroundDownloads = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					// nowPlaying is the service's current item only when the service holds this
					// playlist; otherwise it is AudioItem.empty(), which the isSameAs test below
					// compares against.
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem nowPlaying = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && ! isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean playingTrack = item.isSameAs(nowPlaying);
							if (cacheService.hasEntry(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// An entry flagged downloaded keeps its flag only while its file
								// is still on disk.
								if (cacheItem.downloaded) {
									boolean exists = verifyFiles && cachedFileExists(cacheService, uri);
									if (! exists) {
										cacheService.setEntryFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = verifyFiles && cachedFileExists(cacheService, uri);
									
									if (exists) {
										cacheService.setEntryFlag(uri, true);
									}
									else {
										cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading here only when background
								// downloads are allowed and the item is a downloadable file rather
								// than a live stream.
								if (backgroundDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.type.isLiveStream()) {
										cacheService.downloadFile(item.uri, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (! playingThis || ! playingTrack) {
										cacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The service's current track gets its state from the service itself:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// service leaves the entry untouched.
							if (playingThis && playingTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setEntryState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										cacheService.setEntryState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setEntryState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file checks run, so no playback state
					// is written.
					int count = playlist.size();
					for (int i = 0; i < count && ! isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (cacheService.hasEntry(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = verifyFiles && cachedFileExists(cacheService, uri);
									if (! exists) {
										cacheService.setEntryFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = verifyFiles && cachedFileExists(cacheService, uri);

									if (exists) {
										cacheService.setEntryFlag(uri, true);
									}
									else {
										cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
			}
			
			return changed;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Boolean changed) {
			// The adapter is redrawn only when the task finished uncancelled and reported a
			// change, which keeps idle runs from rebinding every row.
			if (! isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}
	
	/**
	 * Reacts to AudioService broadcasts, but only while the service holds this activity's
	 * playlist; broadcasts about any other playlist are dropped at the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			
			if (! isPlayingThisPlaylist()) return;
			
			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
				// recyclerView is set in onCreate, before onStart registers this receiver, so it
				// is non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing, which puts the seek
					// bar and time text back at the start.
					int position = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					// The time view is looked up on first use and cached, so later position
					// updates skip findViewById.
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
				else {
					isServiceLoggingEnabled();
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action)) {
				// The error text goes through setStatusText, which also keeps it in statusText so
				// it survives recreation.
				String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Reacts to AudioCacheService broadcasts whichever playlist is playing; every branch returns
	 * after handling, so at most one branch runs for each broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			isCachingEnabled();
			final String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
				return;
			}
			
			// A deletion is reported only when the deleted file belongs to a track in this
			// playlist; indexOfUri gives -1 for others.
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					if (playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast30465.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				// Only the two cache files this activity selects and merges in cacheConnection and
				// onStart trigger a new state pass; other file names are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30465_cache.dat")) ) {
					// A task still running is cancelled before loadTask is replaced, so onStop
					// cancels the only one left.
					if (loadTask != null) loadTask.cancel(true);
					loadTask = new TrackStateTask();
					if (loadTask != null) {
						loadTask.execute(new Void[0]);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return;
			}
			
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			}
			
			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast30465.this, message, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}
	
	/**
	 * Applies playlists produced by Podcast30465_PlaylistManager. LOADED and EXPANDED take the
	 * same path, except that LOADED also saves the playlist and EXPANDED also hides the refresh
	 * spinner; NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one; for example a service holding no playlist gives true and
				// receives the new playlist below.
				final boolean needRestoreAudioServiceState = 
						audioService != null 
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Each delivered playlist is reset to repeat OFF and to the mode from
				// getShuffleMode, whatever modes it carried before.
				final Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist playlist = Podcast30465_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast30465.this.playlist = playlist;
					Podcast30465.this.playlist.repeatMode = repeatMode;
					Podcast30465.this.playlist.shuffleMode = shuffleMode;
					// Syncing first lets the new playlist take the service's current index before
					// refreshList redraws it and possibly starts autoplay.
					syncPlaylistToService(Podcast30465.this.playlist);
					refreshList();
					// Only the LOADED path saves here; expandPlaylist already asks the manager to
					// save after expanding.
					savePlaylist();
	
					if (needRestoreAudioServiceState) {
						audioService.setPlaylist(Podcast30465.this.playlist);
						audioService.playerType = 2;
					}
					isPlaylistLoggingEnabled();
					isServiceLoggingEnabled();
					isCachingEnabled();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean needRestoreAudioServiceState = 
						audioService != null 
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist playlist = Podcast30465_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast30465.this.playlist = playlist;
					Podcast30465.this.playlist.repeatMode = repeatMode;
					Podcast30465.this.playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(Podcast30465.this.playlist);
					refreshList();

					if (needRestoreAudioServiceState) {
						audioService.setPlaylist(Podcast30465.this.playlist);
						audioService.playerType = 2;
					}
					isCachingEnabled();
					supportInvalidateOptionsMenu();
				}
				// Runs even when no playlist was delivered, so the spinner does not keep spinning
				// after a failed expand.
				hideRefreshButton();
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that matches no
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only ERROR_EXPANDING has an effect here: it collapses the refresh spinner
					// that expandPlaylist showed.
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Binding callbacks for AudioService; on connect they reconcile the service's playlist with
	 * this one, restart the state task and run any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance; the null check below skips
			// the setup when that reference gives null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// serviceStarting is not reset here; it stays true until onStop, which unbinds when
			// either flag is set.
			serviceConnected = true;
			isServiceLoggingEnabled();
			if (playlist != null && audioService != null) {
				Playlist playing = audioService.getPlaylist();
				// An idle service with no tracks receives this playlist. When it already holds the
				// same playlist, its instance is adopted so the list shows its current index and
				// state. A service holding a different playlist is left alone.
				if (playing == null || playing.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayFromCache(isCachingEnabled());
				}
				else if (playlist.isSamePlaylist(playing)) {
					playlist = playing;
					audioService.playerType = 2;
					audioService.setPlayFromCache(isCachingEnabled());
					isCachingEnabled();
					PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playing);
					}
				}
				isCachingEnabled();
				if (loadTask != null) loadTask.cancel(true);
				loadTask = new TrackStateTask();
				if (loadTask != null) {
					loadTask.execute(new Void[0]);
				}
				// A track index from the launch intent takes precedence over startFromFirst. Both
				// are consumed here, so a reconnect does not start playback again. As in
				// refreshList, playback starts only when the service is stopped, or is paused on a
				// different playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startFromFirst = false;
				}
				else if (startFromFirst) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					startFromFirst = false;
				}
			}
			
			// Update the actions we display
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the connected flag is cleared; audioService and serviceStarting keep their
			// values, so onStart does not bind a second time while the binding is still in place.
			serviceConnected = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The shared cache file is selected before this screen's own file is merged into it;
			// their LOADED broadcasts start another state pass in AudioCacheServiceReceiver.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast30465_cache.dat");
			isCachingEnabled();
			// Cached playback is switched on only when the service is playing this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlayFromCache(true);
			}
			// The adapter may not exist yet when the playlist is still loading; refreshList then
			// hands cacheService to the new adapter.
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			if (loadTask != null) loadTask.cancel(true);
			loadTask = new TrackStateTask();
			if (loadTask != null) {
				loadTask.execute(new Void[0]);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// On disconnect the adapter loses its cache source so rows stop asking for cache
			// states, while cacheService itself is kept until onStop.
			cacheBound = false;
			selectedItem = null;
			isCachingEnabled();
			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheRequest)null);
			}
		}
	};
	
	private CacheRequest selectedItem;
	/**
	 * Track whose info is loading behind progress dialog 3; it is saved as a Parcelable so that
	 * after recreation onCreate restores it and loads the playlist without delay.
	 */
	AudioItem pendingItem;
	/**
	 * At most one state task is kept; each starter cancels the old task before replacing it.
	 */
	private TrackStateTask loadTask;
	/**
	 * Carries a ringtone request (codes 1 to 3) and its track index across permission dialogs and
	 * the system settings screen; -1 in both means nothing is pending, and every outcome resets
	 * them.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Copies the service position into the seek bar and time text, then posts itself again after
	 * 1000 ms while the service is playing; a position of -1 sets progress -1 and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					}
					else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					isServiceLoggingEnabled();
				}
			}
		}
	};
	
	/**
	 * Each run flips the time view between visible and invisible using blinkVisible.
	 */
	private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Returns listening_to filled with "Title (Artist, Album, Date) URL", leaving out empty parts.
	 * For example, title "Intro", artist "Ann", album "Live" and no date give "Intro (Ann, Live)
	 * <url>". Without a title the message is just the URL. When the URL is empty too, the result
	 * is empty, so the callers fall back to the app name.
	 */
	private String buildTrackDescription(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;

				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				if (showArtist || showAlbum || showYear) {
					title += " (";

					if (showArtist) {
						title += artist;
						if (showAlbum) {
							title += ", ";
							title += album;
						}
						if (showYear) {
							title += ", ";
							// The stored date string is parsed and formatted with FORMAT_SHOW_DATE
							// and FORMAT_ABBREV_ALL, so its shape follows the device locale.
							title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (showAlbum) {
						title += album;
						if (showYear) {
							title += ", ";
							title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (showYear) {
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					title += ")";
				}
				
				if (title.length() > 0) {
					title += " ";
				}
				
				String uri = item.uri;
				String description = uri;
				message = title + description;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}
		
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
		
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state name and current index, in the activity's private preferences; commit writes
	 * synchronously, and onPause and the refresh action call it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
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
	 * Called at the end of every refreshList, so each reload scrolls the list back to the row
	 * saved by savePlaybackState.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * From API 23 changing system settings needs the special write-settings access, checked with
	 * Settings.System.canWrite; older versions grant it at install time.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else return true;
	}
	
	/**
	 * Stores the pending request before asking, because the system settings screen opened on OK
	 * reports back only through onActivityResult with request code 50, which then retries the
	 * ringtone request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Second gate after the write-settings check: the storage permission. The request code 1, 2 or
	 * 3 doubles as the permission request code so onRequestPermissionsResult can map the answer
	 * back to a ringtone type.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Check for Rationale Option
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The click handler reads pendingRequestCode at click time rather
								// than the method argument; both hold the same value unless
								// another request changed it meanwhile.
								ActivityCompat.requestPermissions(
									Podcast30465.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									pendingRequestCode
								);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
				return;
			}
			ActivityCompat.requestPermissions(
				this, 
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
				requestCode
			);
			return;
		}

		// Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code sets nothing
		// and only clears the pending request.
		int type;
		switch (requestCode) {
		case 1:
			type = RingtoneManager.TYPE_RINGTONE;
			setAsRingtone(itemIndex, type);
			break;
		case 2:
			type = RingtoneManager.TYPE_NOTIFICATION;
			setAsRingtone(itemIndex, type);
			break;
		case 3:
			type = RingtoneManager.TYPE_ALARM;
			setAsRingtone(itemIndex, type);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * One click listener serves both buttons and tells them apart by which, so BUTTON_NEGATIVE
	 * falls into the callers' default branch; back or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * The permission answer is read from the first result only; an empty result array, as when the
	 * request is interrupted, counts as denied. The pending request is cleared in every case,
	 * unknown codes included.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, 
		String permissions[], 
		int[] grantResults) 
	{
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is not consulted; canWrite is checked again, and a
		// granted access resumes the stored request, which then goes through the storage check.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Handles the transport and mode buttons. Play hands this playlist to the service before
	 * sending PLAY, so it also takes over a service that was playing another playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = 
							new Intent(
									audioService.getPlayAction(), 
									null,  
									this, 
									audioService.getClass()
							);
					// Without a playlist the request plays index 0.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = 
							new Intent(
									audioService.getPauseAction(), 
									null,  
									this, 
									audioService.getClass()
							);
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = 
							new Intent(
									audioService.getStopAction(), 
									null,  
									this, 
									audioService.getClass()
							);
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the local selection and redraw the list.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = 
							new Intent(
									audioService.getPreviousAction(), 
									null,  
									this, 
									audioService.getClass()
							);
					startService(prevIntent);
				}
				else {
					// Change selection to previous item
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = 
							new Intent(
									audioService.getNextAction(), 
									null,  
									this, 
									audioService.getClass()
							);
					startService(nextIntent);
				}
				else {
					// Change selection to next item
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the first tap sets
				// ONE_TRACK; taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
				// toast.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode_OFF();
				switch (repeatMode) {
					case OFF: {
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					}
					break;
					case ONE_TRACK: {
						String message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					}
					break;
					case ALL_TRACKS: {
						String message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
					}
					break;
					default:
					break;
				}
			}
		}
	}
	
	/**
	 * True only when the service is bound, a playlist exists and the service holds that same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * True for a non-null value that differs from lastBadHtml; onPrepareDialog uses it with a live
	 * stream's URL to decide whether to start the download task or show the info directly.
	 */
	private boolean isNewHtml(String html) {
		return html != null && ! html.equals(lastBadHtml);
	}
	
	/**
	 * Resolves the cache entry to its file path and checks the disk; a null cache, null path or
	 * empty path yields false without touching the file system.
	 */
	private boolean cachedFileExists(AudioCacheService cache, String path) {
		return cache != null && path != null && path.length() > 0 && new File(cache.getFilePath(path)).exists();
	}
	
	/**
	 * Remembers the text for the instance state, then writes it to the title view, looking the
	 * view up again whenever playTrack or onStop has cleared the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores the saved dialog and menu state first, then reads the launch intent, and only
		// then decides how the playlist is obtained.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30465_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name has not been fetched yet.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Becomes true when the info dialog was showing or an info load was pending; loadPlaylist
		// then asks for a maximum age of 0 instead of DateUtils.DAY_IN_MILLIS.
		boolean loadWithoutDelay = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			loadWithoutDelay |= showingTrackInfo;
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			Parcelable parcelable = savedInstanceState.getParcelable("GettingTrackInfo");
			if (parcelable != null) {
				pendingItem = (AudioItem)parcelable;
				loadWithoutDelay = true;
			}
			
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean playlistId = false;
		if (intent != null) {
			// Read only on a fresh creation; after recreation it stays -1, so a rotation does not
			// start the launch track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1; 
			playlistId = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Play the first track when starting fresh and not from a notification
		startFromFirst = savedInstanceState == null && playlistId == false;
		
		// When the manager is already loading or expanding, no second request is sent; its
		// broadcast delivers the playlist later, and a running expand shows the refresh spinner.
		if (! Podcast30465_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30465_track_types, R.array.Podcast30465_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				loadPlaylist(showingTrackInfo || loadWithoutDelay ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// A playlist that is not expandable is built at once from the four resource
				// arrays, so the list can show without waiting for the manager; autoplay waits for
				// onServiceConnected when the service is not bound yet.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Podcast30465/podcast_playlist_18";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, 
						R.array.Podcast30465_track_files, 
						R.array.Podcast30465_track_titles, 
						R.array.Podcast30465_track_descriptions, 
						R.array.Podcast30465_track_types);
				loaded.loadMode = Playlist.LoadMode.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.detailClassName = "com.mivorio.dev341420.app415676.Podcast30465_Episode";
				playlist = loaded.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30465_track_types, R.array.Podcast30465_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Podcast30465_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
	}

	/**
	 * The adapter is created once with this activity as its three listeners; later calls hand it
	 * the current playlist and, when bound, the cache service, so a null cacheService keeps the
	 * cache the adapter already has.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter2(
							this, 
							this, 
							this, 
							playlist, 
							cacheService, 
							R.layout.podcast_list_row_podcast30465
						)
				);
			}
			else {
				PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCache(cacheService);
					}
				}
			}
			restoreScrollPosition();
			// This autoplay runs only when the service is already connected; otherwise
			// onServiceConnected does the same check later, and whichever runs first resets both
			// markers.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
					if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startFromFirst = false;
				}
				else if (startFromFirst) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
					if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
						playTrack(0);
					}
					startFromFirst = false;
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative index means no valid row and is ignored. The playlist is published through
		// the manager so the detail screen opens on the same list, and FLAG_ACTIVITY_CLEAR_TOP
		// reuses a detail screen already on the stack.
		if (index < 0) return;
		
		Intent intent = new Intent(this, Podcast30465_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast30465_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.launch(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
		if (playlist != null && playlist.isValidIndex(playlistIndex)) {
			AudioItem audioItem = playlist.getItem(playlistIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				boolean isPlayingThis = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingItem = isPlayingThis && playlist.isCurrentIndex(playlistIndex);

				// First branch: downloadable, non-asset items that are not cached yet; everything
				// else, cached files, assets and non-downloadable items, takes the play branch
				// below.
				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.isAsset() && ! cacheService.isCached(audioItem.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState downloadStatus;
						// Download is hidden while the entry is QUEUED, DOWNLOADING, DOWNLOADED or
						// PLAYING; download-and-play is also hidden while STREAMING, so a
						// streaming item offers plain download only.
						boolean download = cacheService != null
								&& (downloadStatus = cacheService.getEntryState(audioItem.uri)) != CacheItem.CacheState.QUEUED
								&& downloadStatus != CacheItem.CacheState.DOWNLOADING
								&& downloadStatus != CacheItem.CacheState.DOWNLOADED
								&& downloadStatus != CacheItem.CacheState.PLAYING;
						if (download) {
							if (cacheService.getEntryState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11,
										playlistIndex,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12,
									playlistIndex,
									0,
									R.string.audio_context_menu_download);
						}
					}
					boolean cancelDownload = cacheService != null && cacheService.getEntryState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
					if (cancelDownload) {
						menu.add(13,
								playlistIndex,
								0,
								R.string.audio_context_menu_cancel_download);
					}
					
					CacheItem.CacheState streamStatus;
					// Streaming is offered unless the entry is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = cacheService != null
							&& (streamStatus = cacheService.getEntryState(audioItem.uri)) != CacheItem.CacheState.STREAMING
							&& streamStatus != CacheItem.CacheState.DOWNLOADING
							&& streamStatus != CacheItem.CacheState.DOWNLOADED
							&& streamStatus != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14,
								playlistIndex,
								0,
								R.string.audio_context_menu_stream
							);
					}
					if (isPlayingItem && audioService.isPlaying()) {
						menu.add(16,
								playlistIndex,
								0,
								R.string.audio_context_menu_pause);
					}
					if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17,
								playlistIndex,
								0,
								R.string.audio_context_menu_stop);
						if (audioService != null) {
							if (audioService.getCurrentPosition() > 0) {
								menu.add(18,
										playlistIndex,
										0,
										R.string.audio_context_menu_rewind);
							}
						}
					}
					else if (cacheService.getEntryInt(audioItem.uri) > 0) {
						menu.add(18,
								playlistIndex,
								0,
								R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean playItem = isPlayingThis && playlist.isCurrentIndex(playlistIndex);

					// This branch uses the playlist's playbackState, copied from the service in
					// syncPlaylistToService, rather than asking the service directly.
					AudioService.PlaybackState state = playlist.playbackState;
					if (! playItem || state != AudioService.PlaybackState.Playing) {
						menu.add(15,
								playlistIndex,
								0,
								R.string.audio_context_menu_play);
					}
					if (playItem) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing
							) 
						{
							menu.add(16,
									playlistIndex,
									0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17,
									playlistIndex,
									0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null) {
							if (audioService.getCurrentPosition() > 0) {
								menu.add(18,
										playlistIndex,
										0,
										R.string.audio_context_menu_rewind);
							}
						}
					}
					else if (cacheService.getEntryInt(audioItem.uri) > 0) {
						menu.add(18,
								playlistIndex,
								0,
								R.string.audio_context_menu_rewind);
					}
					
					if (audioItem != null && cacheService.isCached(audioItem.uri)) {
						menu.add(19,
								playlistIndex,
								0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is appended for every valid row while shareEnabled is set, whatever the cache
			// state.
			if (shareEnabled) {
				menu.add(4, 
						playlistIndex,
						0, 
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index, so -1 skips the dispatch; each handled group
		// returns true even when its inner checks do nothing.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this track's play PendingIntent distinct from
						// those of other tracks.
						int requestCode = IdGenerator.next();
						PendingIntent pendingIntent = createPlayPendingIntent(
								this, playlist, index, audioItem.title, requestCode);
						if (pendingIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// the service is started with a DOWNLOAD intent carrying the same URI,
							// autoplay flag and play PendingIntent.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent =
										new Intent(
												"com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class
										);
								cacheIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false);
						} else {
							Intent cacheIntent =
									new Intent(
											"com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
							cacheIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the service's current track of this
			// playlist, so a menu opened earlier cannot pause a different track.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingItem = playingThis && playlist.isCurrentIndex(index);
					if (playingItem) {
						audioService.playerType = 2;
						audioService.setPlayFromCache(true);
						Intent pauseIntent =
								new Intent(
										audioService.getPauseAction(),
										null,
										this,
										audioService.getClass()
								);
						startService(pauseIntent);
					}
				}
			}
			break;
			case 17: {
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingItem = playingThis && playlist.isCurrentIndex(index);
					if (playingItem) {
						audioService.playerType = 2;
						audioService.setPlayFromCache(true);
						Intent stopIntent =
								new Intent(
										audioService.getStopAction(),
										null,
										this,
										audioService.getClass()
								);
						startService(stopIntent);
					}
				}
			}
			break;
			case 18: {
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingItem = playingThis && playlist.isCurrentIndex(index);
					boolean rewound = false;
					// Rewinding the playing item seeks to 0 and clears the saved position; any
					// other item only has its saved position cleared, and the list redraws only
					// when something changed.
					if (playingItem) {
						audioService.playerType = 2;
						audioService.setPlayFromCache(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setEntryInt(playlist.getUri(index), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setEntryInt(playlist.getUri(index), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent =
									new Intent(
											"com.mivorio.dev341420.app415676.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
							cacheIntent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = buildTrackDescription(audioItem);
							// An empty description falls back to the listening_to text built with
							// the app name.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 1:
				// Each ringtone type is allowed only when its flag is set; write-settings access
				// is checked first, then setRingtoneWithPermission checks storage.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Dialog 3 is the progress dialog; onPrepareDialog starts loading info for
						// pendingItem when it is shown.
						pendingItem = audioItem;
						showDialog(3);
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

	/**
	 * mode starts as SEQUENTIAL, so the null branch is skipped and the method returns SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Hands the playlist to the service. When the service holds a playlist that does not match
	 * this one and is not the same playlist, nothing is changed; for the same playlist the current
	 * index is carried over and the service's state is copied before the hand-over.
	 */
	private void syncPlaylistToService(final Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (! currentPlaylist.matches((Object) this.playlist)) {
					if (! currentPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service playlist's current index is trusted only if it points, in the new
					// playlist, at the item the service is actually playing. Otherwise the item is
					// searched for in the new playlist, first as an item and then by URL.
					int index = currentPlaylist.getCurrentIndex();
					// For example, the service index 3 while an episode was added at the top: item
					// 3 of the new list differs, indexOf finds the playing item at 4 and the index
					// becomes 4; when neither the item nor its URL is found, the index stays
					// unchanged.
					if (index == -1 || ! playlist.isValidIndex(index) || ! AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Sets the current index, then reads the item through the adapter; with no adapter or no item
	 * nothing is started. The service receives this playlist before the PLAY request so the index
	 * refers to it.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		
		AudioItem item = null;
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(itemIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayFromCache(true);
				Intent playIntent = 
						new Intent(
								audioService.getPlayAction(), 
								null,  
								this, 
								audioService.getClass()
						);
				playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", itemIndex);
				// Check if we should seek to a saved position
				if (cacheService != null) {
					int seekPosition = cacheService.getEntryInt(item.uri);
					// Only non-negative saved positions are sent as SEEK_TO; a fresh rewind stores
					// 0 and so starts at the beginning.
					if (seekPosition >= 0) {
						playIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPosition); 
					}
				}
				startService(playIntent);

				// Cleared so the next setStatusText looks the title view up again.
				titleView = null;
				
				// When the service is not connected yet, the same intent is used to bind, and
				// serviceStarting marks the bind as pending for onStart and onStop.
				if (! serviceConnected) {
					serviceStarting = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks run in order and each failure shows a toast and stops: storage mounted, playlist
	 * present, valid index, not a live stream, and a cellular radio for the ringtone type; then
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemIndex, int type) {
		boolean externalStorageExists = isExternalStorageMounted();
		if (! externalStorageExists) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		else if (playlist == null) {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
			).show();
			return;
		}

		boolean exists = playlist.isValidIndex(itemIndex);
		AudioItem item = exists ? playlist.getItem(itemIndex) : null;
		if (item == null) {
			Toast.makeText(
					this, 
					R.string.error_could_not_get_selected_item, 
					Toast.LENGTH_LONG
			).show();
			return;
		}
	
		if (item.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		
		// hasCellularRadio returns true when no TelephonyManager is available, so ringtones are
		// then allowed.
		boolean hasCellular = hasCellularRadio();
		if (! hasCellular && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG
			).show();
			return;
		}

		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra(
				"com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", 
				item
		);
		final String audioFolder = playlist.folder;
		setRingtoneIntent.putExtra(
				"com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER",
				audioFolder
		);
		setRingtoneIntent.putExtra(
				"com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", 
				type
		);
		startService(setRingtoneIntent);
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30465_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/////////////////// Activity Life Cycle Functions ////////////////////////

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * For an expandable playlist the saved manager status decides the action: EXPANDED expands
	 * again and SAVED reloads with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			
			final PlaylistStatus state = Podcast30465_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here are the ones onCreate reads back; the dialog's scroll offset is
		// taken from the live view only while the info dialog is showing.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause means the scroll row is stored even when the activity is later
		// killed without onStop.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The audio service is only bound here, not started; it is created by BIND_AUTO_CREATE and
		// can stop again when the last binding goes away.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (! serviceConnected && ! serviceStarting) {
			serviceStarting = true;
			Intent playIntent = 
					new Intent(
							"com.mivorio.dev341420.app415676.audio.action.START", 
							null,  
							this, 
							AudioService.class
					);
			playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound. When it is already bound, the cache
		// files are selected and merged again.
		if (! cacheBound && ! cacheBinding) {
			cacheBinding = true;
			Intent playIntent = 
					new Intent(
							"com.mivorio.dev341420.app415676.AudioCache.action.START", 
							null, 
							getApplicationContext(),
							AudioCacheService.class
					);
			startService(playIntent);
			bindService(
					playIntent, 
					cacheConnection, 
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
			);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast30465_cache.dat");
		}
		
		// Receivers are registered on each start because onStop unregisters them; their broadcasts
		// therefore reach the activity only between onStart and onStop.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is neither saving nor
		// expanding, so a running expand is not overwritten.
		if (playlistExpandable && !Podcast30465_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Unbinding covers both a connected and a still pending bind, as the flags' comments
		// require.
		if (serviceConnected || serviceStarting) {
			unbindService(serviceConnection);
			serviceConnected = false;
			serviceStarting = false;
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheRequest)null);
		}

		// requestSave runs before cacheService is set to null, so it receives the bound instance,
		// or null when the service never connected.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// View references are dropped so the next start looks them up again; the refresh spinner
		// is collapsed, and refreshSpinning becomes false.
		titleView = null;
		seekBar = null;
		hideRefreshButton();
	}
	
	@Override
	public void onDestroy() {
		// The info loader is cancelled and its item dropped; onSaveInstanceState has already
		// stored pendingItem by then when the activity is being recreated.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/////////////////// End Life Cycle Functions ////////////////////////
    
    private void loadPlaylist(long maxAge) {
    	// Asks the manager to load Podcast30465_playlist.json with the given maximum age; the
    	// result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    	Intent intent =
        		new Intent(
        				"com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.action.LOAD",
        				null,
        				this,
        				Podcast30465_PlaylistManager.class
        		);
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30465_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
		Intent playlistIntent =
        		new Intent(
        				"com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.action.SAVE",
        				null,
        				this,
        				Podcast30465_PlaylistManager.class
				);
		// The playlist is not part of the intent; it is set as the manager's current playlist
		// before the SAVE request starts.
		playlistIntent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30465_playlist.json");
		Podcast30465_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
    }
    
    /**
     * With the menu built, the refresh action view expands at once; otherwise refreshSpinning
     * records the request and onCreateOptionsMenu applies it, for example when expandPlaylist runs
     * from onCreate before any menu exists.
     */
    private void showRefreshButton() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		refreshSpinning = refreshItem == null;
    }

    private void hideRefreshButton() {
    	if (refreshItem != null) {
	    	MenuItemCompat.collapseActionView(refreshItem);
    	}
		refreshSpinning = false;
    }

    private void expandPlaylist() {
		// The manager receives only resource ids and file names; the expander here sets key, load
		// mode, modes and detail class and is published as the current playlist before the EXPAND
		// request starts. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later hides the spinner.
		Intent intent = 
        		new Intent(
        				"com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.action.EXPAND",
        				null,
        				getApplicationContext(),
        				Podcast30465_PlaylistManager.class
				);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Podcast30465/podcast_playlist_18";
		expander.loadMode = Playlist.LoadMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30465_Episode";
		Playlist playlist = expander.build();
		Podcast30465_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(
                    "com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast30465_track_files);
		intent.putExtra(
                    "com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast30465_track_titles);
		intent.putExtra(
                    "com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast30465_track_descriptions);
		intent.putExtra(
                    "com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast30465_track_types);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30465_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		showRefreshButton();
    }

    private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; otherwise any phone type other than
		// PHONE_TYPE_NONE does.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
    	// Only the fully mounted state counts; a read-only mount does not.
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    ///////////////// Dialog Functions //////////////////////
    
    volatile String lastBadHtml;
	/**
	 * Current info loader; it is replaced in onPrepareDialog, cancelled when the progress dialog
	 * is cancelled or in onDestroy, and set to null by showTrackInfo.
	 */
	TrackInfoLoader infoTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View infoView;
    
    /**
     * Text shown in the info dialog; showTrackInfo fills these fields and the instance state
     * carries them across rotation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Vertical scroll of the description saved on rotation and restored by a post after the dialog
     * lays out; showTrackInfo resets it to 0.
     */
    int infoScrollY;
    
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and onCreate
     * uses it to load the playlist without delay.
     */
    boolean showingTrackInfo;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
    	
    	// Managed dialogs: id 2 is the track info dialog, id 3 the indeterminate progress dialog
    	// shown while info loads.
    	switch (id) {
    	case 2: {
    		infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		AlertDialog.Builder builder = 
    				new AlertDialog.Builder(this)
    						.setTitle(R.string.track_info_dialog_title)
    						.setView(infoView)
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
    						});
    		dialog = builder.create();
    	}
    	break;
    	case 3: {
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		dialog = progressDialog;
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
	    	// Cancelling the progress dialog stops the loader and removes the dialog so the next
	    	// showDialog(3) builds a fresh one; with no loader set, the cancel does nothing more.
	    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    		@Override
	    		public void onCancel(DialogInterface dialog) {
	    			if (infoTask != null) {
	    				infoTask.cancel(true);
	    				infoTask = null;
	    				pendingItem = null;
	    				removeDialog(3);
	    			}
	    		}
	    	});
    	}
    	break;
    	default: {
    		dialog = super.onCreateDialog(id);
    	}
    	}
    	
    	return dialog; 
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	
    	switch (id) {
    	case 2 : {
    		// Every section, artist, album, year, shoutcast and description, shows its heading,
    		// divider and text only when its text is non-empty, and is GONE otherwise; the title
    		// falls back to track_has_no_title.
    		if (showingTrackInfo && infoView != null) {
				TextView textView;
				View headerView;
				View lineView;
    			
    			textView = (TextView)infoView.findViewById(R.id.title_text);
    			if (textView != null) {
    				textView.setText(
    						infoTitle != null && infoTitle.length() > 0 ? 
    								infoTitle 
    								: getString(R.string.track_has_no_title));
    			}
    			
    			headerView = infoView.findViewById(R.id.artist_heading);
				lineView = infoView.findViewById(R.id.artist_line);
    			textView = (TextView)infoView.findViewById(R.id.artist_text);
    			if (infoArtist != null && infoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
    				if (textView != null) {
	    				textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
    				}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

    			headerView = infoView.findViewById(R.id.album_heading);
				lineView = infoView.findViewById(R.id.album_line);
    			textView = (TextView)infoView.findViewById(R.id.album_text);
    			if (infoAlbum != null && infoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
	    				textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

    			headerView = infoView.findViewById(R.id.year_heading);
				lineView = infoView.findViewById(R.id.year_line);
    			textView = (TextView)infoView.findViewById(R.id.year_text);
    			if (infoYear != null && infoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
	    				textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

    			headerView = infoView.findViewById(R.id.shoutcast_heading);
				lineView = infoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
    			if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
	    				textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

    			headerView = infoView.findViewById(R.id.description_heading);
				lineView = infoView.findViewById(R.id.description_line);
    			textView = (TextView)infoView.findViewById(R.id.description_text);
    			if (infoDescription != null && infoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
	    				textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
    					final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
	    					// The scroll is posted so it runs after the dialog has measured its
	    					// content; scrolling earlier would be clamped to an empty view.
	    					scrollView.post(
	    							new Runnable() {
	    								@Override
	    								public void run() {
	    									scrollView.scrollTo(0, infoScrollY);
	    								}
	    							}
	    					);
	    				}
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
    		}
    	}
    	break;
    	case 3: {
    		// Chooses a loader by item type: a live stream uses Downloader unless isNewHtml is
    		// false, an asset reads its file descriptor with AssetInfoTask, and any other item
    		// uses StreamTrackInfoTask; each is stored in infoTask so cancel can stop it.
    		if (pendingItem != null) {
    			final AudioItem item = pendingItem;
	    		if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						final TrackInfoLoader.Listener resultListener = new Podcast30465DownloadListener(this, item);
						Downloader streamTask = new Downloader(resultListener);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						handler.post(new Podcast30465ShowInfoTask(this, item));
					}
				} else {
					pendingItem = item;
					final TrackInfoLoader.Listener resultListener =
							new TrackInfoLoader.Listener() {
								@Override
								public void onResult(TrackResult result) {
									showTrackInfo(item, result);
								}
							};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(new Podcast30465TrackInfoListener(this, item));
						infoTask = assetTask;
						try {
							String uri = item.uri;
							// Assets live under the playlist folder, or the folder derived from
							// the playlist key when there is no playlist; for example folder "a"
							// and uri "b.mp3" open "a/b.mp3", while an empty folder leaves the uri
							// as is.
							final String audioFolder = playlist != null ? playlist.folder : Playlist.folderOf("Podcast30465/podcast_playlist_18");
							if (audioFolder != null && !"".equals(audioFolder)) {
								uri = audioFolder + "/" + uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							handler.post(new Podcast30465ShowInfoTask(this, item));
						}
					} else {
						StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(resultListener);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
    		}
    		else if (handler != null) {
	    		// Without a pending item there is nothing to load, so the dialog is removed on the
	    		// next handler turn rather than while it is being prepared.
	    		handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
	    		});
    		}
    	}
    	break;
    	default : {
    	}
    	break;
    	}
	}

	/**
	 * May be called from a loader callback, so only the loader fields are cleared directly and all
	 * dialog work is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String shoutcastInfo;

					removeDialog(3);
					if (result == null || result == TrackResult.empty()) {
						infoTitle = item.title;
						shoutcastInfo = "";
					} else {
						// For example title "Ep 1" and song title "Live set" give "Ep 1", two line
						// separators, then "Live set"; an empty song title keeps just the item
						// title.
						final String nl = System.getProperty("line.separator");
						final String title = result.getSongTitle();
						infoTitle =
								title.length() > 0 ?
										item.title + nl + nl + title
										: item.title;
						// A non-zero status counts as online; the listener counts and bitrate are
						// joined below it, one per line.
						boolean available = result.status != 0;
						String status = getString(available ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						shoutcastInfo = status + nl
								+ currentListeners + nl
								+ peakListeners + nl
								+ maxListeners + nl
								+ bitrate;
					}

					infoShoutcast = shoutcastInfo;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;

					// Dialog 2 is shown only after all fields are set, because onPrepareDialog
					// reads them when it fills the view.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner into the same container as onCreate once the delayed ad load fires.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon, or removed entirely when
		// shareVisible is false.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refresh is offered; a spin requested before the menu
		// existed is applied here.
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshButton();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		// Go to current track is visible only when the service holds this playlist and it has a
		// current index; the invalidate calls after connecting and after loading rerun this check.
		item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean sameArtist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				visible = sameArtist && trackIndex != -1;
			}
			item.setVisible(visible);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When a case sets an intent it is started and counts as handled; cases that leave both
		// unset fall through to the base class.
		boolean handled = false;
		Intent intent = null;
		
		switch(item.getItemId()) {
		case R.id.goto_current_track : {
			if (playlist != null && audioService != null) {
				boolean sameArtist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (sameArtist && trackIndex != -1) {
					intent = 
							new Intent(
									this, 
									Podcast30465_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast30465_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}
			// With no current track to open, a toast explains and the item counts as handled.
			if (intent == null) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
		}
		break;
		case R.id.preferences : {
			intent = new Intent(this, PodcastPreferences.class);
		}
		break;
		case R.id.refresh: {
			// The scroll row is saved before expanding, so the reloaded list returns to it through
			// refreshList.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.stop : {
			if (audioService != null) {
				Intent stopIntent = 
						new Intent(
								audioService.getStopAction(), 
								null,  
								this, 
								audioService.getClass()
						);
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Menu mode changes pass a null message, so no toast is shown.
				String message = null;
				setRepeatMode(repeatMode, message);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				String message = null;
				setRepeatMode(repeatMode, message);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				String message = null;
				setRepeatMode(repeatMode, message);
				handled = true;
			}
			break;
		}
		case R.id.share: {
			// While the service is active the message uses its now-playing text, unless that text
			// is the no_track string, plus the current item's URL, for example
			// listening_to("Show") + " " + url; otherwise the playlist's current item is
			// described, and the app name is the last fallback.
			String message = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildTrackDescription(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		default:
			break;
		}
		
		if (intent != null) {
			startActivity(intent);
			handled = true;
		}
		else if (! handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
	 * preferences file named here, and shows the message only when it is non-empty.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private static String getEventName() {
		// Returns "podcast_event", the lower-cased type name followed by "_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(final int titleTextColor, final int bodyTextColor) {
		// A title colour of -1 is ignored and keeps the previous toolbar colour.
		if (titleTextColor != -1) {
			this.toolbarColor = titleTextColor;
		}
	}
}
