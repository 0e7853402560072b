/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services. The audio service plays tracks, and the cache service keeps per-uri download state,
 * saved seek positions and files. onStart binds both services and registers four local broadcast
 * receivers; onStop saves the playlist and cache, cancels the sync task, unbinds the services and
 * unregisters the receivers. The playlist is either built at once from resource arrays or loaded
 * and expanded by the playlist manager service, whose broadcasts replace the playlist field and
 * hand it on to the audio service. User actions are routed by context-menu group ids, permission
 * request codes and dialog ids to play, download, delete, share, set-as-ringtone and track-info
 * code, while a background task reconciles cache entries with storage and playback.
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

public class Podcast30471 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.ToolbarSwatchListener
{
	/**
	 * Reused by setRepeatMode, so a new repeat message replaces the text of the toast already on
	 * screen instead of queueing a second toast.
	 */
	private Toast toast = null;
	private int noIndex = -536870913;
	private int noOffset = -536870913;

	/**
	 * Set true only in onServiceConnected, and cleared on disconnect and in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set whenever bindService is called for the audio service, in onStart or playTrack. It keeps
	 * onStart from binding twice and makes onStop unbind even if the connection has not arrived
	 * yet.
	 */
	private boolean serviceStartRequested = false;
	private AudioService audioService;
	/**
	 * Same guard for the cache service: set before binding in onStart and cleared together with
	 * cacheBound in onStop.
	 */
	private boolean cacheBindRequested;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest cache;

	/**
	 * Gate the ringtone, notification and alarm actions in onContextItemSelected; when false, the
	 * matching context-menu selection does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Decides both whether the context menu gets a share entry and whether selecting it builds a
	 * share intent.
	 */
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareVisible = true;

	/**
	 * Flipped on each blinker run, so currentTimeView alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Read by onCreateItemContextMenu to decide whether download entries are offered for remote
	 * items that are not yet cached.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * Created with the thread that constructs the activity, so runnables posted from lookup
	 * callbacks run there and may touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. Whichever of
	 * refreshList or onServiceConnected sees a bound service first consumes it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Resolved once in onCreate and passed to AppInfo.getAppName for the fallback share text.
	 */
	private int appNameId = -1;
	/**
	 * The sync pass in flight. Every new pass cancels the previous one first, and onStop cancels
	 * and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Code and playlist index of a ringtone request kept across the rationale dialog, the
	 * write-settings screen and the system permission prompt. Code 1 is ringtone, 2 is
	 * notification and 3 is alarm. -1 in both fields means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * Overwritten in every onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Takes the accent color from onToolbarSwatchReady unless that color is -1.
	 */
	private int toolbarColor;

	/**
	 * Last text given to setStatusText. It is saved in onSaveInstanceState and put back in
	 * onCreate, so an error shown in the title survives recreation.
	 */
	private String statusText;
	/**
	 * Looked up lazily by setStatusText. playTrack and onStop clear it, so the next call finds the
	 * view again.
	 */
	private TextView titleView;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent with flags 0. The system reuses an existing
	 * PendingIntent whose intent matches apart from extras and whose request code is equal, so a
	 * distinct requestCode is what keeps this call's track index and title.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY command for AudioService carrying the track index, player type 2, the playlist
	 * id when a playlist is given and the playlist manager's action prefix. It also nests a
	 * PendingIntent for a playlist manager load of the saved json file; each such nested intent
	 * gets a fresh IdGenerator id, so earlier ones are not overwritten.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent intent = new Intent("com.mivorio.dev341420.app415676.audio.action.PLAY", null, context, AudioService.class);
		
		intent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_MANAGER_PREFIX", Podcast30471_PlaylistManager.getActionPrefix());

		// The title extra is added only when it is non-empty, so the service gets no extra rather
		// than a blank title.
		if (title != null && !title.isEmpty())
			intent.putExtra("com.mivorio.dev341420.app415676.extra.TITLE", title);

		Intent loadMusicIntent = Podcast30471_PlaylistManager.createLoadIntent(context, "Podcast30471_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadMusicIntent, 0));

		return intent;
	}

	private String describeItem(AudioItem item)
	{
		// The result is "Title (Album, Artist, Date) uri". Missing parts are left out, along with
		// the parentheses when none exist. For example, title "T", album "A" and a date give "T
		// (A, <date>) <uri>". With no title the text is only the uri. A non-empty string is then
		// wrapped in listening_to; an empty one is returned as it is.
		String description = "";
		if (item != null)
		{
			description = item.title;
			String album;
			String artist;
			String year;

			// The title decides the form. With a title the metadata and uri follow it; without one
			// only the uri is used, even when album or artist are set.
			if (description != null && description.length() > 0)
			{
				album = item.album;
				artist = item.artist;
				year = item.date;
			
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					description += " (";
					if (hasAlbum)
					{
						description += album;
						if (hasArtist)
							description += ", " + artist;
						// The date string is parsed by DateParser and formatted for the device
						// locale as an abbreviated date without a time of day.
						if (hasYear)
							description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);						
					}
					else if (hasArtist)
					{
						description += artist;
						if (hasYear)
							description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);						
					}
					else if (hasYear)
						description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);						
					description += ")";
				}
				if (description.length() > 0)
					description += " ";
				description += item.uri;
			}
			else
			{
				description = "";
				if (item.uri != null && item.uri.length() > 0)
					description = item.uri;
			}
		}
		
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path the service
	 * maps it to exists on disk. An unbound service therefore reads as "file not present".
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Background pass that reconciles each playlist entry's cache record with the files on storage
	 * and with the audio service. It returns true when any entry was changed, so onPostExecute
	 * refreshes the list only then. It reads the activity's playlist directly and the services
	 * held when the task was created, and a cancel ends the loop at the next item.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Both service references are copied when the task is constructed. A later onStop that
		 * nulls the activity's cache field does not change what a running pass uses.
		 */
		private final AudioService audioService = Podcast30471.this.audioService;
		private final AudioCacheService audioCacheService = Podcast30471.this.audioCacheService;

		/**
		 * The same test as the activity's cachedFileExists, but against the cache service captured
		 * by this task.
		 */
		private boolean cachedFileExists(String fileName)
		{
			return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
		}

		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... args)
		{
			// Set whenever any entry's flag or state is written. It becomes the result that
			// onPostExecute uses to decide on a redraw.
			boolean wasDeleted = false;
			if (playlist != null && audioCacheService != null)
			{
				// The checks below require both this and the file itself. While storage is
				// reported unavailable, every downloaded flag is therefore cleared, even for files
				// that are still present.
				boolean keepDownloaded = StorageUtils.isExternalStorageAvailable();
				boolean downloadQueued = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					// Current-item matching applies only when the service holds this same
					// playlist. Otherwise an empty item is used as the comparison target.
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							CacheItem.CacheState state;
							boolean isPlaying = item.isSameAs(currentItem);

							// Example: an entry flagged downloaded whose file has been removed
							// gets its flag cleared. An unflagged entry in state DOWNLOADED gets
							// the flag when its file exists, and falls back to NONE when it does
							// not.
							if (audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									//
									// Clear the flag when the downloaded file can't be found.
									//
									if (!(keepDownloaded && cachedFileExists(uri)))
									{
										audioCacheService.setEntryFlag(uri, false);
										wasDeleted = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepDownloaded && cachedFileExists(uri))
										audioCacheService.setEntryFlag(uri, true);
									else
										audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
									wasDeleted = true;
								}

								state = cacheItem.state;
								// A QUEUED entry is downloaded only when downloads are allowed and
								// the item is remote and not a live stream. Otherwise it stays
								// queued for a later pass.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED)
								{
									//
									// Start downloading the queued item, unless it is a live stream.
									//
									if (item.isRemote() && !item.type.isLiveStream())
										audioCacheService.downloadFile(item.uri, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// PLAYING or STREAMING on an entry that is not the service's
									// current item of this playlist is out of date, so it is set
									// to STOPPED.
									if (!isCurrent || !isPlaying)
									{
										audioCacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
										wasDeleted = true;
									}
								}
							}

							// For the current item the service's live state is written. Playing
							// maps to STREAMING or PLAYING according to isStreaming, and paused
							// maps to PAUSED. Any other service state leaves the entry as it is.
							if (isCurrent && isPlaying)
							{
								if (audioService.isPlaying())
								{
									state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									audioCacheService.setEntryState(uri, state);
									wasDeleted = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setEntryState(uri, CacheItem.CacheState.PAUSED);
									wasDeleted = true;
								}
							}
						}
					}
				}
				else
				{
					//
					// No audio service, so only the download flags and states are checked.
					//
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// A present file needs no change, so the loop moves on without
									// marking the pass as changed.
									if (keepDownloaded && cachedFileExists(uri))
									{
										continue;
									}
									audioCacheService.setEntryFlag(uri, false);
								}
								else
								{
									// Unflagged entries matter here only when their state is
									// DOWNLOADED. Each of them is then either flagged or reset to
									// NONE.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (keepDownloaded && cachedFileExists(uri))
										audioCacheService.setEntryFlag(uri, true);
									else
										audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
								}
								wasDeleted = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cacheService = audioCacheService;
			}

			return wasDeleted;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean updateDisplay)
		{
			// The list is redrawn only when the pass was not cancelled, changed at least one entry
			// and the view still exists.
			if (!isCancelled() && updateDisplay && recyclerView != null)
			{
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stores the request first, so any later step can resume it. If write permission is already
	 * granted, the ringtone is set at once and the pending pair is reset. Otherwise a rationale
	 * dialog or the system prompt is shown, and onPermissionConfirm or onRequestPermissionsResult
	 * carries on with the same code.
	 */
	private void checkStoragePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingItemId = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, onPermissionConfirm, onPermissionCancel);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			// These codes equal the context-menu groups Menu.FIRST, Menu.FIRST + 1 and Menu.FIRST
			// + 2, which are 1, 2 and 3, so group 2 ends up as TYPE_NOTIFICATION.
			switch (pendingRequestCode)
			{
				case 1:
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Handles broadcasts from the audio service, registered in onStart: it redraws rows on state
	 * changes, moves the seek bar and time label on position changes, and puts error text into the
	 * title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			//
			// Ignore broadcasts not from current playlist.
			//
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev341420.app415676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 0);
				// A state change can alter the play indicator of any row, so the whole list is
				// redrawn rather than a single item.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same position value drives both the seek bar progress and the
					// elapsed-time label formatted by TimeFormatter.
					int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app415676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
				}
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev341420.app415676.broadcast.ERROR".equals(action))
			{
				// Going through setStatusText also stores the message in statusText, so it is
				// saved with the instance state.
				String errMsg = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
				if (errMsg != null)
				{
					setStatusText(errMsg);
				}
			}
		}
	}

	/**
	 * Applies the mode to the bound service and to the in-memory playlist, then saves its enum
	 * name under REPEAT_MODE in the preferences file that getStoredRepeatMode reads. A non-empty
	 * msg is shown through the shared toast; the options-menu items pass null and show nothing,
	 * while the repeat indicator passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences _prefs = getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity", MODE_PRIVATE);
		if (_prefs != null)
		{
			SharedPreferences.Editor _editor = _prefs.edit();
			if (_editor != null)
			{
				_editor.putString("REPEAT_MODE", mode.name());
				// commit writes before returning, so the next getStoredRepeatMode call sees the
				// new name.
				_editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			if (msg != null && msg.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Reads back the enum name saved by setRepeatMode. A stored "ALL_TRACKS" returns ALL_TRACKS,
	 * while a missing key or a name with no matching constant, such as "X", falls back to OFF.
	 */
	private Playlist.RepeatMode getStoredRepeatMode()
	{
		String name = getSharedPreferences("com.mivorio.dev341420.app415676.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
		if (name != null)
		{
			try
			{
				return Playlist.RepeatMode.valueOf(name);
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Handles cache service broadcasts. Status changes redraw the list, deleting a uri that is in
	 * this playlist shows a toast, a load of either cache file restarts the sync pass, and errors
	 * that carry text are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED".equals(action))
			{
				// indexOfUri returns -1 for a uri outside this playlist, and deletions of such
				// files are not announced.
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					boolean current = false;
					if (playlist != null)
					{
						if (playlist.indexOfUri(fromUri) != -1)
						{
							current = true;
						}
					}

					if (current)
					{
						Toast.makeText(Podcast30471.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.FILENAME");
				if (filename != null)
				{
					// Only the two cache files that cacheConnection and onStart select start a new
					// pass. The old task is cancelled first, so its loop stops at its next item
					// instead of running alongside the new one.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast30471_cache.dat"))
					{
						if (cacheTask != null)
							cacheTask.cancel(true);
						cacheTask = new CacheSyncTask();
						if (cacheTask != null)
							cacheTask.execute();
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
				String errMsg = intent.getStringExtra("com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE");
				if (errMsg != null && errMsg.length() > 0)
				{
					Toast.makeText(Podcast30471.this, errMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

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
	 * Hands the new playlist to the audio service, keeping the service's current track and state
	 * when it is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service holds the same playlist as the new one but not a match for the
				// activity's current one, the service's current index is carried into the new
				// list. A different playlist returns early and leaves the service untouched.
				if (!audioServicePlaylist.matches(playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int svcTrackIndex = audioServicePlaylist.getCurrentIndex();
					// The service index is kept only if it is valid in the new list and still
					// points at the item being played. Otherwise the item is looked up by
					// identity, then by uri. Example: if expansion adds one episode at the top,
					// old index 3 now holds another item, and the playing episode is found at 4.
					if (svcTrackIndex == -1 || !newPlaylist.isValidIndex(svcTrackIndex) || !AudioItem.areSame(newPlaylist.getItem(svcTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							svcTrackIndex = newPlaylist.indexOf(current);
							if (svcTrackIndex == -1)
								svcTrackIndex = newPlaylist.indexOfUri(current.uri);
						}
						else
						{
							svcTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(svcTrackIndex))
						newPlaylist.setCurrentIndex(svcTrackIndex);
				}

				// The service's playback state is copied onto the new list whenever the service
				// has a playlist, so rows and the context menu show the real play state.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached when the service had no playlist or the early return was not taken; the new
			// list becomes the service's list with player type 2.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Reacts to playlist manager broadcasts. LOADED and EXPANDED both install the manager's
	 * current playlist with the stored repeat mode and the shuffle order, sync it into the
	 * service, redraw and refresh the menu; only LOADED also saves it. NOT_LOADED asks for an
	 * expansion, and EXPANDED or an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it asks whether the service
				// was idle or on the old version of this playlist. If so, the new object is put
				// into the service even when syncServicePlaylist returned early.
				boolean swapPlaylists = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();

				Playlist newPlaylist = Podcast30471_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if (swapPlaylists)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding the playlist from the resource arrays
				// through the manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean swapPlaylists = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();

				Playlist newPlaylist = Podcast30471_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (swapPlaylists)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING changes
					// the screen, ending the spinner that expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * showConfirmDialog attaches this listener to both buttons of the rationale dialog. Only the
	 * positive button goes on to the system request with the stored code; any other button drops
	 * the pending request.
	 */
	DialogInterface.OnClickListener onPermissionConfirm = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					ActivityCompat.requestPermissions(Podcast30471.this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							pendingRequestCode);
					break;

				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
			}
		}
	};
	
	/**
	 * Back or an outside touch drops the pending request just as the negative button does.
	 */
	DialogInterface.OnCancelListener onPermissionCancel = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	};

	/**
	 * The one click listener serves both OK and Cancel, so it must tell them apart by the which
	 * argument. Dismissing without a button reaches onCancel instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, onYes)
			.setNegativeButton(android.R.string.cancel, onYes)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * Maps the three RingtoneManager types to display names for the failure toasts in
	 * setAsRingtone. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				
		}
	}

	/**
	 * On connect, the activity and service settle on one playlist object. A service with an empty
	 * or missing list receives the activity's list, while a service already holding the same
	 * playlist gives its own object to the activity and the adapter, so both read one current
	 * index and state. A new sync pass then starts and any pending auto-play runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be the app's ServiceBinder; its serviceRef supplies the service
			// instance.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			if (playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayFromCache(true);
				}
				else if (playlist.isSamePlaylist(svcPlaylist))
				{
					playlist = svcPlaylist;
					audioService.playerType = 2;
					audioService.setPlayFromCache(true);

					// The adapter is switched to the service's object as well, or rows would keep
					// drawing from the replaced playlist.
					PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(svcPlaylist);
				}

				if (cacheTask != null)
					cacheTask.cancel(true);
				cacheTask = new CacheSyncTask();
				if (cacheTask != null)
					cacheTask.execute();

				// An explicit track from the launch intent wins over the plain auto-start of track
				// 0. Both requests are cleared, so they run once. As in refreshList, a track starts
				// only if the service is stopped, or paused on a different playlist.
				boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (startPlayback)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					if (startPlayback)
						playTrack(0);
					autoStartPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes here; the service field is cleared in onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect it selects audio_cache.dat, merges the podcast's own cache file into it, gives
	 * the service to the adapter and restarts the sync pass. onStart repeats the select-and-merge
	 * when the service is already bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast30471_cache.dat");

			// Play-from-cache is turned on only while the audio service is playing this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setPlayFromCache(true);
			}

			PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(audioCacheService);
			
			if (cacheTask != null)
				cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			if (cacheTask != null)
				cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// The adapter loses its cache on disconnect, so rows stop reading entries from a
			// service that is gone.
			cacheBound = false;
			cache = null;

			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheRequest) null);
		}
	};

	/**
	 * Stores the text for instance-state saving and shows it in track_title. The view is looked up
	 * only after the cached reference has been cleared.
	 */
	private void setStatusText(String value)
	{
		statusText = value;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(value);
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen. The
	 * screen's result returns to onActivityResult with code 50, which resumes at
	 * checkStoragePermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingItemId = index;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, onTurnOnDialog, onTurnOffDialog);
	}
	
	/**
	 * Settings.System.canWrite exists only from API 23, and older versions are treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * The positive button opens this app's write-settings page, addressed by a package uri;
	 * request code 50 ties the result to onActivityResult. Any other button drops the pending
	 * request.
	 */
	DialogInterface.OnClickListener onTurnOnDialog = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev341420.app415676"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
			}
		}
	};

	DialogInterface.OnCancelListener onTurnOffDialog = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	};

	/**
	 * Makes index the playlist's current item. If the adapter has an item there and the service is
	 * bound, it hands the playlist to the service and sends a PLAY start command with that index.
	 * A saved position of 0 or more for the item's uri is added as SEEK_TO, so a stored 0 after a
	 * rewind restarts the track and a negative value adds no seek.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem item = null;
		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(index);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayFromCache(true);

				Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioServiceIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", index);
				if (audioCacheService != null)
				{
					int seekPos = audioCacheService.getEntryInt(item.uri);
					if (seekPos >= 0)
						audioServiceIntent.putExtra("com.mivorio.dev341420.app415676.extra.SEEK_TO", seekPos);
				}
				startService(audioServiceIntent);
				
				// Cleared so the next status text finds the title view afresh.
				titleView = null;
				
				// If the connection is not up yet, the same intent is also used to bind, and the
				// request flag makes onStop unbind it.
				if (!serviceBound)
				{
					serviceStartRequested = true;
					bindService(audioServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only mounts and every other state count as unavailable.
	 */
	private static boolean isStorageMounted()
	{
		boolean mediaMounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			mediaMounted = true;
		}
		return mediaMounted;
	}

	/**
	 * A phone is assumed when no telephony manager is returned; only PHONE_TYPE_NONE means there
	 * is none.
	 */
	private boolean hasPhone()
	{
		boolean hasPhone = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			hasPhone = manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
		}
		return hasPhone;
	}

	/**
	 * Checks, in order, for mounted storage, a playlist, a valid index with an item, a
	 * non-live-stream item and, for TYPE_RINGTONE only, a phone. The first check that fails shows
	 * its own toast. When every check passes, SetRingtoneService starts with the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				boolean validIndex;
				AudioItem item;

				validIndex = playlist.isValidIndex(index);
				item = validIndex ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent setRingtoneIntent = new Intent(Podcast30471.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
						else
						{
							Toast.makeText(Podcast30471.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Podcast30471.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Podcast30471.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Podcast30471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Podcast30471.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist is first stored as the playlist
	 * manager's current playlist, and the intent is handed to AdManager in a launcher rather than
	 * started here. CLEAR_TOP removes activities above an episode screen already in the task.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index >= 0)
		{
			Intent intent = new Intent(this, Podcast30471_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);

			Podcast30471_PlaylistManager.setCurrentPlaylist(playlist);

			ActivityLauncher launcher = new ActivityLauncher(this, intent);
			AdManager.launch(this, launcher);
		}
	}

	/**
	 * Builds the menu for one row. Every entry uses the row index as its item id and an action
	 * code as its group id, which onContextItemSelected switches on. Remote, non-asset items that
	 * are not cached get entries chosen by cache state; local or cached items get entries chosen
	 * by the playlist's playback state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				boolean canControl;
				if (item != null && item.isRemote() && !item.isAsset() && !audioCacheService.isCached(item.uri))
				{
					if (Podcast30471.showDownloadOptions)
					{
						CacheItem.CacheState state = audioCacheService.getEntryState(item.uri);
						// Download entries are hidden while the entry is queued, downloading,
						// downloaded or playing. A STREAMING entry gets plain download but not
						// download-and-play.
						boolean showDownload = state != CacheItem.CacheState.QUEUED &&
										state != CacheItem.CacheState.DOWNLOADING &&
										state != CacheItem.CacheState.DOWNLOADED &&
										state != CacheItem.CacheState.PLAYING;
						if (showDownload)
						{
							if (!(audioCacheService.getEntryState(item.uri) == CacheItem.CacheState.STREAMING))
								menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
							menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService.getEntryState(item.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState state = audioCacheService.getEntryState(item.uri);
					// Streaming is offered unless the entry is already streaming, downloading,
					// downloaded or playing.
					if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
					{
						menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// Pause, stop and rewind of the live position apply only to the row the
					// service is playing in this playlist. Other rows can only rewind a saved
					// position above zero.
					canControl = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (canControl && audioService.isPlaying())
						menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
					if (canControl && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getEntryInt(item.uri) > 0)
					{
						menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					canControl = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					// This branch reads the playbackState stored on the playlist, which
					// syncServicePlaylist copies from the service, instead of asking the service.
					AudioService.PlaybackState playbackSnapshot = playlist.playbackState;

					// Play is offered unless this row is the one playing right now.
					if (!canControl || playbackSnapshot != AudioService.PlaybackState.Playing)
						menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);

					if (canControl)
					{
						if (playbackSnapshot == AudioService.PlaybackState.Playing || playbackSnapshot == AudioService.PlaybackState.Preparing)
							menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
						if (playbackSnapshot != AudioService.PlaybackState.Stopped)
							menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					else
					{
						if (audioCacheService.getEntryInt(item.uri) > 0)
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					if (item != null && audioCacheService.isCached(item.uri))
						menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}

			if (shareEnabled)
			{
				// Menu.FIRST + 3 is the same group the share case in onContextItemSelected
				// handles.
				menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index, and -1 means no index, so the call goes to the
		// superclass. The group id chooses the action, matching the ids added in
		// onCreateItemContextMenu.
		int index = item.getItemId();
		if (index != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Group 6 stores the item and shows progress dialog 3; onPrepareDialog for id 3
				// then starts the lookup for trackInfoItem.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							trackInfoItem = item2;
							showDialog(3);
						}
					}
				}
				break;

				// Each ringtone type first needs write-settings access, then storage permission.
				// The group value 1, 2 or 3 doubles as the request code that every later stage
				// uses to resume.
				case Menu.FIRST:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							checkStoragePermission(Menu.FIRST, index);
						else
							requestWriteSettingsPermission(Menu.FIRST, index);
					}
					break;

				case Menu.FIRST + 1:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							checkStoragePermission(Menu.FIRST + 1, index);
						else
							requestWriteSettingsPermission(Menu.FIRST + 1, index);
					}
					break;

				case Menu.FIRST + 2:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							checkStoragePermission(Menu.FIRST + 2, index);
						else
							requestWriteSettingsPermission(Menu.FIRST + 2, index);
					}
					break;

				case Menu.FIRST + 3:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						AudioItem item2 = null;
						if (playlist != null)
						{
							item2 = playlist.getItem(index);
							if (item2 != null)
							{
								// describeItem returns an empty string for an item with no title
								// and no uri; the app name then stands in.
								String description = describeItem(item2);
								if (description.length() == 0)
								{
									description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}
				}
				break;

				case 11:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
						{
							// A fresh request code makes createPlayPendingIntent return a new
							// PendingIntent carrying this track's index, not one from an earlier
							// download with the same intent.
							int requestCode = IdGenerator.next();
							PendingIntent playPendingIntent = Podcast30471.createPlayPendingIntent(this, playlist, index, item2.title, requestCode);
							if (playPendingIntent != null)
							{
								// With the cache service bound, the download starts directly.
								// Otherwise the same request is sent as a DOWNLOAD intent that
								// starts the service. Groups 12 and 19 follow the same split.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(item2.uri, false, true, playPendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item2.uri);
									intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(Podcast30471.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}									
				}
				break;

				case 12:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(item2.uri, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev341420.app415676.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}									
				}
				break;

				case 14:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 19:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item2.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev341420.app415676.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}									
				}
				break;

				case 13:
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null)
							{
								audioCacheService.cancelDownload(item2.uri);
							}
						}
					}
				}
				break;

				// On the playing row the service seeks to 0 and the saved position is reset. On
				// any other row only the saved position is reset, so the next playTrack sends
				// SEEK_TO 0.
				case 18:
				{
					boolean doNotify = false;
					if (audioService != null && playlist != null)
					{
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlaying)
						{
							audioService.playerType = 2;
							audioService.setPlayFromCache(true);
							
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setEntryInt(playlist.getUri(index), 0);
							}
							doNotify = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setEntryInt(playlist.getUri(index), 0);
							doNotify = true;
						}
						if (doNotify)
						{
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Stop, like pause below, acts only when the row is the service's current track of
				// this playlist. Otherwise the selection is consumed with no effect.
				case 17:
				{
					boolean playing = false;
					if (audioService != null && playlist != null)
					{
						playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing)
						{
							playing = playlist.isCurrentIndex(index);
							if (playing)
							{
								audioService.playerType = 2;
								audioService.setPlayFromCache(true);
								Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(audioServiceIntent);
							}
						}
					}
				}
                break;

				case 16:
				{
					boolean playing = false;
					if (audioService != null && playlist != null)
					{
						playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing)
						{
							playing = playlist.isCurrentIndex(index);
							if (playing)
							{
								audioService.playerType = 2;
								audioService.setPlayFromCache(true);
								Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(audioServiceIntent);
							}
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		// Each handled group returns true, even when its guards skipped the action.
		return true;
	}				

	/**
	 * Each run flips the label's visibility and then the flag, so repeated runs make the elapsed
	 * time blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private TextView currentTimeView;

	private SeekBar seekBar;

	/**
	 * Copies the service position into the seek bar and time label, showing 0:00 when the position
	 * is -1. It reposts itself every 1000 ms while the service is playing and stops by not
	 * reposting once playback ends or the service or seek bar is null.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				int seekPosition;
				if (audioService != null)
				{
					if (seekBar != null)
					{
						seekPosition = audioService.getCurrentPosition();
						if (seekPosition != -1)
						{
							seekBar.setProgress(seekPosition);
							if (currentTimeView == null)
							{
								currentTimeView = (TextView)findViewById(R.id.time_current);
							}
							if (currentTimeView != null)
							{
								currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
							}
						}
						else
						{
							seekBar.setProgress(seekPosition);
							if (currentTimeView == null)
							{
								currentTimeView = (TextView)findViewById(R.id.time_current);
							}
							if (currentTimeView != null)
							{
								currentTimeView.setText("0:00");
							}
						}
						
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	/**
	 * Before the options menu exists there is no item to expand. refreshSpinning records the
	 * request, and onCreateOptionsMenu starts the spinner once refreshMenuItem is found.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * The flag is cleared in both branches, so a later menu creation will not restart a stopped
	 * spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * Creates the adapter on the first call and afterwards gives the existing one the new playlist
	 * and cache. It then scrolls to the saved row and, when the service is bound, runs a pending
	 * auto-play once, clearing both requests.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed as the adapter's listener for clicks, context menus and ad
			// loads. The cache service may still be null here; cacheConnection supplies it later.
			recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30471));
		}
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

		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
					if (startPlayback)
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;

					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
					if (startPlayback)
					{
						playTrack(0);
					}
				
					autoStartPending = false;
				}
			}
		}
	}

	/**
	 * Yields SEQUENTIAL, which onCreate, expandPlaylist and the playlist receiver apply as the
	 * shuffle order.
	 */
	private Playlist.ShuffleMode getPlayOrder()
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
	 * Scrolls to the row stored by saveScrollState in this activity's private preferences, or to
	 * row 0 when nothing is stored.
	 */
	private void restoreScrollPosition()
	{
		int listIndex = 0;

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
	 * saved as 0. It also stores the playlist's playback state name and current index. It is
	 * called from onPause and before a refresh.
	 */
	private void saveScrollState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onCreate for a fresh start that was not opened from a notification. The first bound
	 * refreshList or service connection plays track 0 if the service is idle, then clears it.
	 */
	private boolean autoStartPending;

	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	/**
	 * True for expandable playlists. It keeps the refresh item in the options menu and is saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resources. It
	 * controls reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * State of track-info dialog 2: its text sections and scroll offset. All of it is saved in
	 * onSaveInstanceState, so the dialog can be filled again after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The lookup in progress and the item it is for. While an item is set, onSaveInstanceState
	 * stores it and onCreate treats track info as pending.
	 */
	TrackInfoLoader trackInfoTask;
	AudioItem trackInfoItem;
	View trackInfoView;
	volatile String lastBadHtml;

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private Playlist playlist;
	
	/**
	 * Screen rotation read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * True when the bound service holds the same playlist as judged by isSamePlaylist, not by
	 * object identity. Receivers and transport buttons use it to choose between a service command
	 * and a local move.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Writes the keys that onCreate reads back. The scroll offset is read from the live dialog
	 * view only while track info is showing; otherwise TrackInfoScrollY is absent and onCreate's
	 * default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (trackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View layout = trackInfoView.findViewById(R.id.scrollview);
				if (layout != null)
				{
					trackInfoScrollY = layout.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * When an expandable playlist comes back into view, EXPANDED status triggers a new expansion,
	 * while SAVED status reloads only when the saved file is older than one day: 24 * 3600 * 1000
	 * = 86,400,000 ms.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Podcast30471_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(24 * 3600 * 1000);
			}
		}
	}

	/**
	 * Sends the playlist manager a LOAD of the saved json file with a maximum age in milliseconds.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.action.LOAD", null, this, Podcast30471_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30471_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Sets up the list, restores saved state, decides on start-up playback and then either builds
	 * the playlist from resources or asks the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30471_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		boolean trackInfoPending = false;
		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = (String) savedState.getString("TrackInfoTitle");
			trackInfoAlbum = (String) savedState.getString("TrackInfoAlbum");
			trackInfoArtist = (String) savedState.getString("TrackInfoArtist");
			trackInfoYear = (String) savedState.getString("TrackInfoYear");
			trackInfoShoutcast = (String) savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = (String) savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		//
		// Track to play at start.
		//
		Intent intent = getIntent();
		boolean mightBeFromNotification = false;
		if (intent != null)
		{
			// Auto-play applies only on a fresh start. On recreation savedState is non-null and
			// both requests stay off, so a rotation does not restart playback. A launch from a
			// notification also skips the auto-start of track 0.
			autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			mightBeFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = savedState == null && !mightBeFromNotification;

		// While the manager is already loading, no new request is made. The spinner starts only if
		// it is expanding, and the result broadcast installs the playlist.
		boolean isLoading = Podcast30471_PlaylistManager.isLoading(this);
		if (!isLoading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30471_track_types, R.array.Podcast30471_track_files);
			if (playlistExpandable)
			{
				//
				// Reload in case playlist changed.
				//
				needRefreshAction = true;
				// Track info that is showing or pending passes a maximum age of 0 instead of one
				// day.
				long maxAgeMillis = showingTrackInfo || trackInfoPending ? 0 : 24 * 3600 * 1000;
				loadPlaylistIfStale(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with manual loading and repeat off, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key =  "Podcast30471/podcast_playlist_16";
				expander = expander.fromResources(this, R.array.Podcast30471_track_files, R.array.Podcast30471_track_titles, R.array.Podcast30471_track_descriptions, R.array.Podcast30471_track_types);

				expander.loadMode = Playlist.LoadMode.MANUAL;
				expander.shuffleMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30471_Episode";
				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30471_track_types, R.array.Podcast30471_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast30471_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * The playlist is made the manager's current playlist before SAVE is sent, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.action.SAVE", null, this, Podcast30471_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30471_playlist.json");
		Podcast30471_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Makes a playlist built from an expander, with only its key and modes set, the manager's
	 * current one. It then sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING.
	 * The spinner runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		intent = new Intent("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast30471_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key =  "Podcast30471/podcast_playlist_16";
		expander.loadMode = Playlist.LoadMode.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailClassName = "com.mivorio.dev341420.app415676.Podcast30471_Episode";
		Podcast30471_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30471_track_files);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30471_track_titles);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30471_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30471_track_types);
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Podcast30471_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Scroll row and playback state are saved each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollState();
		
		retainingInstance = false;
	}

	/**
	 * Binds the audio service and both starts and binds the cache service, each guarded by its
	 * flags so a repeated onStart does not bind twice. It then registers the four receivers on the
	 * local broadcast manager. A receiver is created only while its field is null, and onStop
	 * nulls every receiver field, which keeps registration and unregistration paired.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent audioServiceIntent = new Intent("com.mivorio.dev341420.app415676.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);

			bindService(audioServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent audioCacheServiceIntent2 = new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(audioCacheServiceIntent2);
			// BIND_IMPORTANT marks the cache service as important to this client.
			bindService(audioCacheServiceIntent2, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// Already bound from before, so the cache files are selected and merged again to pick
			// up changes made while stopped.
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast30471_cache.dat");
			}
		}
		
		if (audioCacheReceiver == null)
		{
			IntentFilter playlistFilter = null;

			playlistFilter = new IntentFilter("com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, playlistFilter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter playlistFilter = null;

			playlistFilter = new IntentFilter("com.mivorio.dev341420.app415676.broadcast.STATE_CHANGED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.broadcast.POSITION_CHANGED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.broadcast.TRACK_CHANGED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, playlistFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter playlistFilter = null;

			playlistFilter = new IntentFilter("com.mivorio.dev341420.app415676.SetRingtoneService.RINGTONE_SET");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.SetRingtoneService.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, playlistFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = null;

			playlistFilter = new IntentFilter("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev341420.app415676.Podcast30471.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the sync pass, then
	 * unbinds the audio service. The cache is detached from the adapter and requestSave is called
	 * while the cache field still holds the service; the field is cleared only afterwards. Finally
	 * the receivers are unregistered and the cached views are dropped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Podcast30471_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceStartRequested also covers a bind whose connection never arrived, so that binding
		// is still released.
		if (serviceBound || serviceStartRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCache((CacheRequest)null);
		}

		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Pins share to the toolbar with its icon or removes it. Refresh is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem target = menu.findItem(R.id.share);
			if (target != null)
			{
				target.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (target != null)
				{
					target.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					target.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * go-to-current-track is visible only while the service plays this playlist and the playlist
	 * has a current index. supportInvalidateOptionsMenu after a connection or load re-runs this
	 * check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null)
		{
			boolean isPlayingThisPlaylist = false;
			if (playlist != null && audioService != null)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (playing && currentTrack != -1)
					isPlayingThisPlaylist = true;
			}
			gotoItem.setVisible(isPlayingThisPlaylist);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases either build an intent, started at the end, or act themselves and set done. Anything
	 * left unhandled goes to the superclass, including the shuffle items and repeat items chosen
	 * with no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean done = false;

		Intent intent = null;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (playing && currentTrack != -1)
					{
						intent = new Intent(this, Podcast30471_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast30471_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if (intent == null)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					done = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				done = true;
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			// The share text prefers the service's now-playing text plus the current item's uri.
			// Now-playing text equal to the no_track string is left out. Without a prepared
			// service it describes the playlist's current item, and the last fallback is
			// "listening to" with the app name.
			case R.id.share:
			{
				String description = "";
				AudioItem item2 = null;
				if (audioService != null && audioService.isPrepared())
				{
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, text);

					item2 = audioService.getCurrentItem();
					if (item2 != null)
					{
						if (description.length() > 0)
							description += " ";
						description += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeItem(playlist.getCurrentItem());
				}
				
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				done = true;
			}
			break;

			// The scroll row is saved first, so refreshList can return to it when the expanded
			// playlist arrives.
			case R.id.refresh:
			{
				saveScrollState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				
				done = true;
			}
			break;
			
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				break;
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
			}
			break;
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
			}
			break;
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
			}
			break;
		}

		if (intent != null)
		{
			startActivity(intent);
			done = true;
		}

		if (!done)
			return super.onOptionsItemSelected(item);

		return done;
	}

	/**
	 * Code 50 is the write-settings screen. If access is now granted, a still-pending ringtone
	 * request moves on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
					checkStoragePermission(pendingRequestCode, pendingItemId);
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * -1 is treated as no accent color, and the previous toolbarColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor, int statusBarColor)
	{
		if (accentColor != -1)
			toolbarColor = accentColor;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return Podcast30471.this.getString(R.string.Podcast30471_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Cancels any track-info lookup still running and drops the service reference before the
	 * superclass tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Play sends PLAY for the playlist's current index, or 0 with no playlist. Pause and stop
	 * build an intent that is sent at the end. Prev and next go to the service when it plays this
	 * playlist, and otherwise only move the local current index and redraw.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent audioServiceIntent = null;

			switch (v.getId())
			{
				case R.id.indicator_shuffle:
				{
					if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						getString(R.string.audio_shuffle_is_on);
					}
					else
					{
						getString(R.string.audio_shuffle_is_off);
					}
				}
				break;

				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// starting from the stored mode and toasting the new one.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getStoredRepeatMode();
					switch (mode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
							
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
							
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
				}
				break;

				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.mivorio.dev341420.app415676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.mivorio.dev341420.app415676.extra.PLAYER_TYPE", 2);
						
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

				case R.id.pause:
				{
					if (audioService != null)
					{
						audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
				}
				break;

				case R.id.stop:
				{
					if (audioService != null)
					{
						audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
				}
				break;

				case R.id.prev:
				{
					boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
					if (isPlayingThisPlaylist)
					{
						audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

				case R.id.next:
				{
					boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
					if (isPlayingThisPlaylist)
					{
						audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			if (audioServiceIntent != null)
			{
				startService(audioServiceIntent);
			}
		}
	}

	/**
	 * Codes 1 to 3 set the matching ringtone type when the first result is granted; an empty
	 * result array, as from an interrupted request, counts as denied. Every code, granted or not,
	 * clears the pending pair afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode) 
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * For dialog 2 each section is filled from the trackInfo fields, and its heading, line and
	 * text are hidden when the value is null or empty. For dialog 3 the lookup for trackInfoItem
	 * is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			default:
				break;

			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleView.setText(trackInfoTitle);
						else
							titleView.setText(getString(R.string.track_has_no_title));
					}
					
					View artistHdr = trackInfoView.findViewById(R.id.artist_heading);
					View artistHdrLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHdr != null)
							artistHdr.setVisibility(View.VISIBLE);
						if (artistHdrLine != null)
							artistHdrLine.setVisibility(View.VISIBLE);
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHdr != null)
							artistHdr.setVisibility(View.GONE);
						if (artistHdrLine != null)
							artistHdrLine.setVisibility(View.GONE);
						if (artistView != null)
							artistView.setVisibility(View.GONE);
					}

					View albumHdr = trackInfoView.findViewById(R.id.album_heading);
					View albumHdrLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHdr != null)
							albumHdr.setVisibility(View.VISIBLE);
						if (albumHdrLine != null)
							albumHdrLine.setVisibility(View.VISIBLE);
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHdr != null)
							albumHdr.setVisibility(View.GONE);
						if (albumHdrLine != null)
							albumHdrLine.setVisibility(View.GONE);
						if (albumView != null)
							albumView.setVisibility(View.GONE);
					}

					View yearHdr = trackInfoView.findViewById(R.id.year_heading);
					View yearHdrLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHdr != null)
							yearHdr.setVisibility(View.VISIBLE);
						if (yearHdrLine != null)
							yearHdrLine.setVisibility(View.VISIBLE);
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHdr != null)
							yearHdr.setVisibility(View.GONE);
						if (yearHdrLine != null)
							yearHdrLine.setVisibility(View.GONE);
						if (yearView != null)
							yearView.setVisibility(View.GONE);
					}

					View shoutcastHdr = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHdrLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHdr != null)
							shoutcastHdr.setVisibility(View.VISIBLE);
						if (shoutcastHdrLine != null)
							shoutcastHdrLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHdr != null)
							shoutcastHdr.setVisibility(View.GONE);
						if (shoutcastHdrLine != null)
							shoutcastHdrLine.setVisibility(View.GONE);
						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
					}

					View descriptionHdr = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHdrLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHdr != null)
							descriptionHdr.setVisibility(View.VISIBLE);
						if (descriptionHdrLine != null)
							descriptionHdrLine.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout, once the scroll
								// view knows the height of its content.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHdr != null)
							descriptionHdr.setVisibility(View.GONE);
						if (descriptionHdrLine != null)
							descriptionHdrLine.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;

			case 3:
			{
				AudioItem item = trackInfoItem;
				if (item != null)
				{
					// A live stream is looked up with Downloader only when its uri differs from
					// lastBadHtml. An equal uri shows the info dialog at once with an empty
					// result.
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							trackInfoItem = item;
							Downloader.DownloadListener2 trackInfoHandler = new Podcast30471DownloadListener(this, item);
							Downloader task = new Downloader(trackInfoHandler);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, TrackResult.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						TrackResultHandler trackInfoHandler = new TrackResultHandler(item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(new Podcast30471TrackInfoListener(this, item));
							trackInfoTask = task;
							try
							{
								String path = item.uri;
								// Asset paths are relative to the playlist folder, or to the
								// folder of the default playlist key when there is no playlist.
								// Folder "f" and uri "a.mp3" open "f/a.mp3"; an empty folder
								// leaves the uri as it is.
								String folder = playlist != null ? playlist.folder : Playlist.folderOf("Podcast30471/podcast_playlist_16");
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;

								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the lookup is abandoned and a
								// Podcast30471ShowInfoTask is posted instead.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Podcast30471ShowInfoTask(this, item));
								}
							}
						}
						else
						{
							StreamTrackInfoTask task = new StreamTrackInfoTask(trackInfoHandler);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed on a later pass of
					// the message loop rather than during preparation.
					if (handler != null)
					{
						handler.post(new Runnable()
					             {
					            	 @Override
					            	 public void run()
					            	 {
											removeDialog(3);
					            	 }
					             });
					}
				}
			}
			break;
		}
	}

	/**
	 * Dialog 2 inflates audio_track_info and keeps its root in trackInfoView for onPrepareDialog;
	 * its OK button and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
	 * dialog whose cancel stops the lookup and removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			default:
				dialog = super.onCreateDialog(id);
				break;

			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog  = new 
					AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								showingTrackInfo = false;
							}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;

			case 3:
				ProgressDialog progressDialog = null;
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
		}
		return dialog;
	}

	/**
	 * Clears the lookup at once, so onSaveInstanceState no longer stores a pending item. It then
	 * posts work that closes progress dialog 3, builds the title and stream metadata from the
	 * result (or only the item title for a null or empty result) and shows dialog 2. Title "T"
	 * with song "S" gives T, two line breaks, then S.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					if (result != null && result != TrackResult.empty())
					{	
						String crlf = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						String text = "";
						// Any nonzero status reads as online; each line ends with the system line
						// separator except the final bitrate line.
						text += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
						text += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf;
						text += getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf;
						text += getString(R.string.metadata_max_listeners, result.maxListeners) + crlf;
						text += getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = text;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track-info lookup: no task runs for it and no item waits for it.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Dialog 2 opens at the top of its text.
	 */
	void prepareTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Dialog 2 is built again with the new fields when it is next shown.
	 */
	void updateTrackInfoViews()
	{
		removeDialog(2);
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; null is never new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Listener given to StreamTrackInfoTask. A result goes to showTrackInfo, and an error becomes
	 * dialog 2 with the error text in the stream metadata section.
	 */
	private class TrackResultHandler implements TrackInfoLoader.Listener
	{
		private AudioItem item;
		
		public TrackResultHandler(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void onResult(TrackResult result)
		{
			showTrackInfo(item, result);
		}

		public void onError(final String error)
		{
			// The lookup is cleared before posting, as in showTrackInfo, so saved state no longer
			// holds a pending item.
			trackInfoTask = null;
			trackInfoItem = null;
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						trackInfoTitle = item.title;
						trackInfoShoutcast = error;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}

		public void onStart()
		{
		}

		public void onFinish()
		{
		}
	}
}
