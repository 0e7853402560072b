/*
 * Tracks, for the currently selected audio cache file, which remote audio URIs have local copies
 * and what state each one is in. It starts FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater through intents, and it learns their results through local broadcasts caught
 * by four inner receivers. Those receivers update the AudioCacheMap held in `cache` and
 * rebroadcast the outcome to the rest of the app. A static filename-to-map registry keeps maps
 * reachable while they are loaded, saved or merged. The timestamps `lastChangeTime` and
 * `lastSaveTime` decide whether a save is needed. `activeCount`, together with `pendingDownloads`,
 * keeps the service in the foreground while downloads are running.
 */
package com.mivorio.dev341420.app415676;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// The purpose of this class is to keep track of which files may be cached, if they're there,
// whether they're playable, etc.
public class AudioCacheService extends Service implements CacheRequest {
	/**
	 * Actions accepted by onStartCommand. START and SET_ITEM lead to no work there; the other
	 * actions trigger a save, a load, a download or a delete.
	 */
	private static final String ACTION_SAVE_CACHE = "com.mivorio.dev341420.app415676.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.mivorio.dev341420.app415676.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.mivorio.dev341420.app415676.AudioCache.action.SET_ITEM";
	private static final String ACTION_START = "com.mivorio.dev341420.app415676.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev341420.app415676.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.mivorio.dev341420.app415676.AudioCache.action.DELETE";

	/**
	 * Actions this service broadcasts through LocalBroadcastManager. STATUS_CHANGE is private, and
	 * the others are public so that app components can register for them.
	 */
	private static final String ACTION_STATUS_CHANGE = "com.mivorio.dev341420.app415676.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_SAVED = "com.mivorio.dev341420.app415676.AudioCache.broadcast.SAVED";
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOADING = "com.mivorio.dev341420.app415676.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_CANCELLED = "com.mivorio.dev341420.app415676.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_LOADED = "com.mivorio.dev341420.app415676.AudioCache.broadcast.LOADED";
	public static final String ACTION_DELETED = "com.mivorio.dev341420.app415676.AudioCache.broadcast.DELETED";
	public static final String ACTION_ERROR = "com.mivorio.dev341420.app415676.AudioCache.broadcast.ERROR";
	public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev341420.app415676.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Broadcasts from FileDownloader that FileDownloaderReceiver listens for. DOWNLOADER_CANCEL is
	 * the reverse direction: it is an action sent to FileDownloader by cancelDownload.
	 */
	private static final String DOWNLOADER_DOWNLOADED = "com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_DOWNLOADING = "com.mivorio.dev341420.app415676.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_PROGRESS = "com.mivorio.dev341420.app415676.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_CANCELLED = "com.mivorio.dev341420.app415676.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_ERROR = "com.mivorio.dev341420.app415676.FileDownloader.broadcast.ERROR";
	private static final String DOWNLOADER_CANCEL = "com.mivorio.dev341420.app415676.FileDownloader.action.CANCEL";

	/**
	 * Results from AudioCacheSaver. AudioCacheSaverReceiver acts on them only when the filename
	 * matches `savingFile`.
	 */
	private static final String SAVER_SAVED = "com.mivorio.dev341420.app415676.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_CANCELLED = "com.mivorio.dev341420.app415676.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_ERROR = "com.mivorio.dev341420.app415676.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Results from AudioCacheLoader. Plain loads and merge loads both report through these, and
	 * the merge kind is told apart by EXTRA_MERGE_AND_DELETE.
	 */
	private static final String LOADER_LOADED = "com.mivorio.dev341420.app415676.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_FILE_NOT_FOUND = "com.mivorio.dev341420.app415676.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_CANCELLED = "com.mivorio.dev341420.app415676.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_ERROR = "com.mivorio.dev341420.app415676.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Results from AudioCacheUpdater, plus the SET_DOWNLOADED action that requestSetDownloaded
	 * sends to it.
	 */
	private static final String UPDATER_SAVED = "com.mivorio.dev341420.app415676.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_CANCELLED = "com.mivorio.dev341420.app415676.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_ERROR = "com.mivorio.dev341420.app415676.AudioCacheUpdater.broadcast.ERROR";
	private static final String UPDATER_SET_DOWNLOADED = "com.mivorio.dev341420.app415676.AudioCacheUpdater.action.SET_DOWNLOADED";

	/**
	 * Extra keys are shared in both directions. For example, EXTRA_FROM_URI and EXTRA_TO_PATH go
	 * into the download intent and are read back from the downloader's broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app415676.extra.FILENAME";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev341420.app415676.extra.ONLY_IF_CHANGED";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev341420.app415676.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev341420.app415676.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev341420.app415676.extra.ACCEPT_HEADER";
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app415676.extra.STATUS";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev341420.app415676.extra.MERGE_AND_DELETE";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev341420.app415676.extra.ERROR_MESSAGE";
	private static final String EXTRA_FILE = "com.mivorio.dev341420.app415676.extra.FILE";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev341420.app415676.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev341420.app415676.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev341420.app415676.extra.OVERWRITE";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev341420.app415676.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev341420.app415676.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev341420.app415676.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev341420.app415676.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev341420.app415676.extra.TOTAL_BYTES";
	private static final String EXTRA_KEY = "com.mivorio.dev341420.app415676.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev341420.app415676.extra.PATH";

	/**
	 * Prefix for the per-file boolean keys in the "AudioCacheService" preferences. For example,
	 * "a.cache" is stored under "notfound_a.cache".
	 */
	private static final String KEY_FILE_NOT_FOUND = "notfound_";

	/**
	 * Optional extra observer. When non-null, it is called after each status broadcast.
	 */
	private CacheStatusListener listener;
	/**
	 * Installed on whichever map is current. Stamping `lastChangeTime` before anything else is
	 * what makes hasPendingChanges true, so every state change marks the map as needing a save.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(uri, status);
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * Assigned in onCreate. Every broadcast helper uses it, so none of them can run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	// <editor-fold defaultstate="collapsed" desc="Service Lifecycle Methods">
	/*==============================
	 * Service Lifecycle Methods
	 *==============================*/

	@Override
	public IBinder onBind(Intent arg0) {
		// A new binder wrapping this instance is returned for each bind, so bound clients call the
		// public methods of this service directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Both managers must be ready before the channel is created and before any receiver is
		// registered below.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Register the notification channels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android O and later, a notification posted on CHANNEL needs this channel to
			// exist. The channel is low importance, hidden on the lock screen, and has no badge,
			// lights or vibration.
			NotificationChannel ch = new NotificationChannel(CHANNEL,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			ch.setShowBadge(false);
			ch.enableLights(false);
			ch.enableVibration(false);
			notificationManager.createNotificationChannel(ch);
		}

		// Make sure we have a cache to work with
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
		}
		// The map from the field initializer is built without a status listener, so the listener
		// is attached here. Without it, state changes would neither broadcast nor mark the map as
		// changed.
		cache.statusListener = statusListener;

		// Each receiver is registered only if its field is null. onDestroy unregisters the
		// receivers and nulls the fields, so the next onCreate registers them again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
			filter.addAction(DOWNLOADER_DOWNLOADING);
			filter.addAction(DOWNLOADER_PROGRESS);
			filter.addAction(DOWNLOADER_CANCELLED);
			filter.addAction(DOWNLOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(SAVER_SAVED);
			filter.addAction(SAVER_CANCELLED);
			filter.addAction(SAVER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// `savingFile` and `loadingFile` start as null and are reset to "" when their
				// receiver is registered. The in-flight checks compare filenames against them with
				// equals.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(LOADER_LOADED);
			filter.addAction(LOADER_FILE_NOT_FOUND);
			filter.addAction(LOADER_CANCELLED);
			filter.addAction(LOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(UPDATER_SAVED);
			filter.addAction(UPDATER_CANCELLED);
			filter.addAction(UPDATER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. Only one branch runs per start, and the return value is the
		// same for every action.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			//nothing we need to do
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing filename falls back to the current file. If both are empty,
			// startSave drops the request at its own empty check.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// requestSave sends ONLY_IF_CHANGED=true, so a request from outside saves only when a
			// change is newer than the last completed save.
			if (!onlyIfChanged || hasPendingChanges()) {
				saveFile(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// startLoad ignores an empty name, and it also ignores a name that is already being
			// loaded.
			startLoad(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// nothing we need to do
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The autoplay PendingIntent may be absent. startDownload forwards it only when it is
			// non-null.
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(uri);
		}
		// With START_NOT_STICKY, the system does not recreate this service on its own after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no late helper broadcast reaches this dying
		// instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This save starts after `savingFile` was cleared, so an earlier in-flight save of the
		// same file does not block it. startSave also registers the map statically, which keeps it
		// reachable by filename after `cache` is nulled below.
		saveIfChanged();
		if (cache != null) {
			// The listeners are detached because the map can outlive this service in the static
			// registry, and callbacks into a destroyed service must stop.
			cache.statusListener = null;
			cache.evictionListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Static Cache Management Methods">
	/*=============================================
	 * Static Cache Management Methods
	 *==============================================*/

	static int getDefaultCacheSize() {
		// Capacity handed to each new AudioCacheMap that this service creates.
		return 1024;
	}

	/**
	 * Maintains the static filename-to-map registry that outlives service instances. A null map
	 * removes the entry, and an empty or null filename is ignored. The ConcurrentHashMap is
	 * created on first use.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (AudioCacheService.caches == null) {
			AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (AudioCacheService.caches != null) {
			if (cache != null) {
				AudioCacheService.caches.put(filename, cache);
			} else {
				AudioCacheService.caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, when no registry exists yet, or when no map is registered
	 * under that name.
	 */
	public static AudioCacheMap findCache(String filename) {
		if (filename == null || filename.length() <= 0) return null;
		if (AudioCacheService.caches != null) {
			return AudioCacheService.caches.get(filename);
		}
		return null;
	}

	/**
	 * With a live instance, the check runs in place. Otherwise an ACTION_SAVE_CACHE start with no
	 * filename reaches onStartCommand, which uses `currentFile`. In a freshly created instance
	 * both timestamps are 0 and `currentFile` is "", so nothing gets saved there.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(),
					AudioCacheService.class);
			saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true); // only save if the cache has changed
			context.startService(saveIntent);
		}
	}

	/**
	 * Persists the marker asynchronously with apply() in the service's private preferences. Null
	 * or empty names are skipped.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", 0);
		if (sp == null) return;
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null) return;
		editor.putBoolean(KEY_FILE_NOT_FOUND + filename, true);
		editor.apply();
	}

	/**
	 * Returns false for an empty name, and also for a file that was never marked.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return false;
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", 0);
		if (sp == null) return false;
		return sp.getBoolean(KEY_FILE_NOT_FOUND + filename, false);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Listeners">
	/*================
	 * Listeners
	 *================*/

	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		// Called by the map when an evicted entry's local file was deleted. A success becomes
		// ACTION_DELETED, and a failure becomes an ERROR broadcast carrying the URI and a message
		// that includes the path.
		@Override
		public void onFileDeleted(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in declaration order, so `evictionListener`, declared above, is
	 * already set when this map is built. onCreate replaces this map only if it is null or the
	 * EMPTY sentinel.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

	/**
	 * Reports that the local copy at `to` for source `from` is gone.
	 */
	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error with an empty EXTRA_FILE and no message. It is used when the failing file is
	 * not reported.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * An error that carries both the affected URI or file and a readable message.
	 */
	final void broadcastErrorFor(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * An error that carries only a message. Downloader failures use this variant, with no
	 * EXTRA_FILE.
	 */
	private void broadcastErrorFor(String message) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports a cancelled load or save of the named cache file.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles the three save outcomes. Each one is ignored unless it matches `savingFile`. After
	 * reporting, it clears `savingFile` so the same file can be saved again, then starts the load
	 * queued in `pendingFile`, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SAVER_SAVED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFile)) return;
				// The start time is recorded, not the finish time. If a save starts at 1000, a
				// change happens at 1500 and the save completes at 2000, then `lastSaveTime`
				// becomes 1000, which is less than 1500, so that change still counts as pending.
				lastSaveTime = saveStartTime;
				broadcastSaved(filename);
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					startLoad(pendingFile);
					pendingFile = "";
				}
				return;
			}
			if (SAVER_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFile)) return;
				broadcastCancelled(filename);
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					startLoad(pendingFile);
					pendingFile = "";
				}
				return;
			}
			if (SAVER_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFile)) return;
				broadcastError();
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					startLoad(pendingFile);
					pendingFile = "";
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A LOADED result may be either a merge load started by loadAndMerge or a plain load
			// started by startLoad.
			if (LOADER_LOADED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() <= 0) return;
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					// This returns true only if the loaded file's map was registered. Only then is
					// the change stamped and LOADED broadcast.
					boolean updated = mergeAndDelete(filename);
					if (updated) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					return;
				}
				// A plain load is applied only if it is still the current file; a result for a
				// file that is no longer selected is dropped, and loadingFile is cleared for it.
				if (!filename.equals(currentFile)) {
					if (filename.equals(loadingFile)) {
						loadingFile = "";
					}
					return;
				}
				// The plain load of the selected file is finished, and it becomes the current map
				// before `loadingFile` is cleared.
				onCurrentLoaded(filename);
				loadingFile = "";
				return;
			}
			if (LOADER_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Cancellation is reported only for the file whose load is in flight.
				if (filename == null || !filename.equals(loadingFile)) return;
				broadcastCancelled(filename);
				loadingFile = "";
				return;
			}
			if (LOADER_FILE_NOT_FOUND.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					// Remember that this file is gone so it isn't merged again.
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename == null || !filename.equals(loadingFile)) return;
				broadcastError();
				loadingFile = "";
				return;
			}
			if (LOADER_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Merge-load errors are dropped silently. Because the file is not marked not-found
				// here, a later loadAndMerge will try it again.
				if (mergeAndDelete) return;
				if (filename == null || !filename.equals(loadingFile)) return;
				broadcastError();
				loadingFile = "";
			}
		}
	}

	/*******************************************************************************************************************
	 * Keep an eye on the FileDownloader broadcasts and update the cache map accordingly.
	 *******************************************************************************************************************/
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// `audiofile` is the cache file that was current when the download started.
			// startDownload and cancelDownload put `currentFile` into this extra. Comparing it now
			// tells whether the download belongs to the map in memory.
			String audiofile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrent = audiofile != null ? audiofile.equals(currentFile) : false;

			if (DOWNLOADER_DOWNLOADING.equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from == null || from.length() <= 0) return;
				// Events are processed only for the current file's downloads or for URIs already
				// in the current map. Other events are dropped without a state change.
				if (!isCurrent && !cache.contains(from)) return;
				String to = intent.getStringExtra(EXTRA_TO_PATH);

				cache.setState(from, CacheItem.CacheState.DOWNLOADING);
				// The download is marked pending here too, so that its later DOWNLOADED, CANCELLED
				// or ERROR event releases the foreground hold.
				addPending(from);

				broadcastDownloading(from, to);
			}
			if (DOWNLOADER_DOWNLOADED.equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from == null || from.length() <= 0) return;
				// The in-memory map is updated only when the URI belongs to it. The record for a
				// different cache file is updated below.
				if (isCurrent || cache.contains(from)) {
					handleDownloaded(intent, isCurrent, from);
				}

				// Downloads for another cache file are recorded in that file.
				if (!isCurrent) {
					String to = intent.getStringExtra(EXTRA_TO_PATH);
					// For a different cache file, AudioCacheUpdater writes the result into that
					// file. Its SAVED, CANCELLED or ERROR reply is handled by
					// AudioCacheUpdaterReceiver.
					requestSetDownloaded(audiofile, from, to, intent);
				}
				return;
			}
			if (DOWNLOADER_PROGRESS.equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from == null || from.length() <= 0 || (!isCurrent && !cache.contains(from))) return;
				long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
				long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
				String path = intent.getStringExtra(EXTRA_TO_PATH);
				// The notification text is the last path segment. For example, "/data/x/song.mp3"
				// becomes "song.mp3". A backslash separator is tried only when there is no '/',
				// and a null path shows an empty text.
				String filename = "";
				if (path != null) {
					filename = path;
					int idx = filename.lastIndexOf('/');
					if (idx < 0) {
						idx = filename.lastIndexOf('\\');
					}
					if (idx >= 0) {
						filename = filename.substring(idx + 1);
					}
				}
				// Both byte counts are cast to int for the progress bar. A missing extra defaults
				// to 0, and a total of 0 makes the bar empty.
				Notification notification = getNotificationBuilder().setContentText(filename).setProgress(
						(int) total, (int) progress, false).build();
				// This uses the same id as startForeground, so it updates the foreground
				// notification in place instead of adding a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}
			if (DOWNLOADER_CANCELLED.equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from == null || from.length() <= 0 || (!isCurrent && !cache.contains(from))) return;

				cache.setState(from, CacheItem.CacheState.CANCELLED);

				// The foreground count is released only when the download is current or still
				// pending. finishPending also removes it from the pending set.
				if (isCurrent || isPending(from)) {
					finishPending(from);
				}

				return;
			}
			if (DOWNLOADER_ERROR.equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from == null || from.length() <= 0 || (!isCurrent && !cache.contains(from))) return;

				cache.setState(from, CacheItem.CacheState.ERROR);

				String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (error != null && error.length() > 0) {
					// The downloader's own message is forwarded when there is one. Otherwise the
					// generic error is sent.
					broadcastErrorFor(error);
				} else {
					broadcastError();
				}

				if (isCurrent || isPending(from)) {
					finishPending(from);
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that were recorded into a cache file other
	 * than the current one. Each result must carry a non-empty EXTRA_KEY, which is the source URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UPDATER_SAVED.equals(action)) {
				String from = intent.getStringExtra(EXTRA_KEY);
				if (from == null || from.length() <= 0) return;
				String to = intent.getStringExtra(EXTRA_PATH);

				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				// The autoplay PendingIntent fires before the bookkeeping. A CanceledException
				// only means that its target is gone, so it is ignored.
				if (autoplay) {
					PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// no one's listening anymore
						}
					}
				}
				handleUpdaterSaved(from, to);
				return;
			}
			if (UPDATER_CANCELLED.equals(action)) {
				String from = intent.getStringExtra(EXTRA_KEY);
				if (from == null || from.length() <= 0) return;

				handleUpdaterCancelled(from);
				return;
			}
			if (UPDATER_ERROR.equals(action)) {
				String from = intent.getStringExtra(EXTRA_KEY);
				if (from == null || from.length() <= 0) return;

				handleUpdaterError(from);
			}
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Methods related to file handling">
	/*==========================================
	 * Methods related to file handling
	 *==========================================*/

	private String currentFile = "";
	/**
	 * Names of the cache files whose load or save is in flight. An empty value means none. These
	 * names stop duplicate starts and filter stale results.
	 */
	private String loadingFile, savingFile;
	/**
	 * Name of a cache file waiting to be loaded. Each saver result starts its load and then clears
	 * it.
	 */
	private String pendingFile = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/*******************************************************************************************************************
	 * Start loading the specified audio cache file.
	 *******************************************************************************************************************/
	final void startLoad(String filename) {
		// Starts AudioCacheLoader for `filename`, unless that file is already loading. The result
		// arrives at AudioCacheLoaderReceiver without the merge flag.
		if (filename == null || filename.length() <= 0) return;
		if (filename.equals(loadingFile)) return;
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// `loadingFile` is set before the loader starts, so that the receiver accepts the result
		// for this file.
		loadingFile = filename;
		startService(loadIntent);
		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	/*******************************************************************************************************************
	 * Save the given cache map to the named audio cache file.
	 *******************************************************************************************************************/
	private void startSave(String filename, AudioCacheMap cache) {
		// Starts AudioCacheSaver for `filename`. At most one save per filename can be in flight,
		// which `savingFile` enforces.
		if (filename == null || filename.length() <= 0) return;
		if (cache == null) return;
		if (filename.equals(savingFile)) return;
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the filename before the saver starts, so the map being saved
		// stays reachable by that name even if `cache` moves on.
		AudioCacheService.registerCache(filename, cache);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		savingFile = filename;
		saveStartTime = System.currentTimeMillis();
		// On Android O and later, this calls startForegroundService, which requires the started
		// service to call startForeground shortly after starting.
		ContextCompat.startForegroundService(this, saveIntent);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Methods related to AudioCache data">
	/*=============================================
	 * Methods related to AudioCache data and
	 * metadata maintenance
	 *============================================*/

	static private Map<String, AudioCacheMap> caches;

	/**
	 * Tells listeners that no download was needed because the local file at `path` already exists.
	 */
	private void broadcastAlreadyCached(String from, String path) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * If no map is registered for `filename`, a fresh empty map is created, registered and made
	 * current, and a disk load is started. If a map is registered, it takes over the listeners and
	 * becomes current; when `merge` is set, the previous current map is first merged into it.
	 * `currentFile` is updated in both cases.
	 */
	private void setCurrent(String filename, boolean merge) {
		AudioCacheMap map = findCache(filename);
		if (map == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
			cache.statusListener = statusListener;
			AudioCacheService.registerCache(filename, cache);
			startLoad(filename);
		} else {
			map.evictionListener = evictionListener;
			map.statusListener = statusListener;
			if (merge && cache != null && map != cache) {
				map.merge(cache);
			}
			cache = map;
		}
		currentFile = filename;
	}

	/**
	 * If the file is already current, nothing happens. If a different file is current, that file
	 * is saved first and then `file` is made current without merging. If no file is current yet,
	 * the in-memory map is merged into `file`'s map.
	 */
	public final void selectFile(String file) {
		if (file.length() <= 0) return;
		if (cache != null) {
			if (file.equals(currentFile)) return;
			if (currentFile != null && currentFile.length() > 0) {
				flushCurrent();
			} else {
				setCurrent(file, true);
				return;
			}
		}
		setCurrent(file, false);
	}

	public final void loadAndMerge(String file) {
		if (file.length() <= 0) return;
		// The not-found marker is set after a successful merge or after a failed lookup, so each
		// file is merged away at most once.
		if (isMarkedNotFound(this, file)) return; // we already tried once
		if (file.equals(currentFile)) return;
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra(EXTRA_FILENAME, file);
		// The merge flag tells AudioCacheLoaderReceiver to call mergeAndDelete instead of
		// switching files. `loadingFile` is not touched, so a plain load can run at the same time.
		loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(loadIntent);
	}

	private boolean hasPendingChanges() {
		// Both values are System.currentTimeMillis stamps. Because a save records its start time,
		// a change made during that save stays pending.
		return lastChangeTime > lastSaveTime;
	}

	private void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	// * return the state of a cache entry
	@Override
	public final CacheItem.CacheState getEntryState(String uri) {
		if (cache != null) {
			return cache.getState(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	// * update the state of an item in the cache
	public final void setEntryState(String uri, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setState(uri, status);
		}
	}

	// * return the cache item for an entry
	public final CacheItem getCacheItem(String uri) {
		// Without a map, this returns CacheItem.empty() rather than null.
		if (cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	// * return true if there's a cache entry, regardless of status; false otherwise
	public final boolean hasEntry(String uri) {
		if (cache != null) {
			return cache.contains(uri);
		}
		return false;
	}

	public final boolean isCached(String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}

	// * return the path of the local copy of an item in the cache or blank
	public final String getFilePath(String from) {
		if (cache != null) {
			return cache.getPath(from);
		}
		return "";
	}

	/**
	 * Both this and getCacheDirectory return "" when there is no map.
	 */
	public final String getEntryTag(String uri) {
		if (cache != null) {
			return cache.getTag(uri);
		}
		return "";
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Methods related to file downloads">
	/*===============================================
	 * Methods related to file downloads
	 *===============================================*/

	private int activeCount;
	/**
	 * Source URIs whose download started here, or that were seen downloading for the current file,
	 * and have not finished yet. The set is created on first add and set back to null when it
	 * empties, so a null set means nothing is pending.
	 */
	private Set<String> pendingDownloads;

	@Override
	public final int getEntryInt(String uri) {
		// Returns -1 as the "no value" answer when there is no map.
		if (cache != null) {
			return cache.getInt(uri);
		}
		return -1;
	}

	public final void setEntryInt(String uri, int value) {
		if (cache != null) {
			cache.setInt(uri, value);
		}
	}

	public final void setEntryIntState(String uri, int value, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setIntAndState(uri, value, status);
		}
	}

	public final void setEntryFlag(String uri, boolean value) {
		if (cache != null) {
			cache.setCached(uri, value);
		}
	}

	private void flushCurrent() {
		// The outgoing map is registered under its filename before saving, so that setCurrent,
		// which replaces `cache` right after, does not leave the map being saved unreachable.
		AudioCacheService.registerCache(currentFile, cache);
		saveFile(currentFile);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Methods related to Cached Items">
	/*========================================
	 * Methods related to Cached Items
	 *========================================*/

	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A download without overwrite and without an autoplay intent.
	 */
	public final boolean downloadFile(String from, boolean autoplay) {
		return startDownload(from, false, autoplay, null);
	}

	public final boolean startDownload(String from, boolean overwrite, boolean autoplay,
								 PendingIntent autoplayIntent) {
		// A URI that is already pending returns true before showForeground, so `activeCount`
		// counts each download only once.
		if (isPending(from)) return true;
		// Show the download notification and keep the service in the foreground.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// From here on, each return either calls releaseForeground or leaves the URI pending. In
		// the pending case, its DOWNLOADED, CANCELLED or ERROR event releases the hold later.
		showForeground(notification);
		if (cache == null || from == null || from.length() <= 0) {
			releaseForeground();
			return false;
		}
		// Is this in the cache already?
		if (!overwrite && cache.isCached(from)) {
			// A map entry marked cached counts only if its file is still on disk. If the file is
			// missing, the code falls through and downloads it again.
			String path = cache.getPath(from);
			File file = new File(path);
			if (file.exists()) {
				cache.setState(from, CacheItem.CacheState.READY);
				broadcastAlreadyCached(from, path);
				releaseForeground();
				return true;
			}
		}
		// Storage ready to accept new file data?
		if (StorageUtils.isExternalStorageAvailable()) {
			// Pending before it shows as QUEUED: a screen's background pass that starts QUEUED
			// items again then finds it in flight, and starts no second download.
			addPending(from);
			// The URI is marked pending before it shows as QUEUED, so that a background pass
			// restarting QUEUED items finds it already in flight and starts no second download.
			cache.setState(from, CacheItem.CacheState.QUEUED);
			// Gotta get the cache directory ready
			File dir = new File(cache.getDirectory());
			// Creates the cache directory, including any missing parents.
			dir.mkdirs();

			String extension = cache.getExtension(from);
			// Add the item to the map.
			cache.addEntry(from, extension);
			// Kick off the downloader
			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra(EXTRA_FROM_URI, from);
			// The target path is read after addEntry, so that it uses the entry's extension.
			downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(from));
			downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
			// Records the cache file that the download belongs to. FileDownloaderReceiver compares
			// it with `currentFile` to decide where the result goes.
			downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
			downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			if (autoplayIntent != null) {
				downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}
			downloadIntent.putExtra(EXTRA_OVERWRITE, false);
			// The downloader is given text/html as an unacceptable MIME type.
			ArrayList<String> badTypes = new ArrayList<String>();
			badTypes.add("text/html");
			downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badTypes);
			startService(downloadIntent);
			return true;
		}
		releaseForeground();
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries get a cancel request. The outcome comes back as a
	 * DOWNLOADER_CANCELLED broadcast.
	 */
	public final void cancelDownload(String from) {
		if (cache == null || from == null || from.length() <= 0) return;
		CacheItem.CacheState status = cache.getState(from);
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			Intent cancelIntent = new Intent(DOWNLOADER_CANCEL, null,
					getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra(EXTRA_FROM_URI, from);
			cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
			startService(cancelIntent);
		}
	}

	/**
	 * Returns false when there is no map, no URI, no external storage, or no cached copy. Returns
	 * true when the path is empty, without changing anything. If the file is already gone, the
	 * entry is reset at once to not cached and READY. Otherwise the file is deleted in the
	 * background and the callback updates the map.
	 */
	public final boolean deleteCachedFile(final String from) {
		if (cache == null || from == null || from.length() <= 0) return false;
		if (!StorageUtils.isExternalStorageAvailable() || !cache.isCached(from)) return false;
		final String path = cache.getPath(from);
		if (path == null || path.length() <= 0) return true;
		File file = new File(path);
		if (!file.exists()) {
			cache.setCached(from, false);
			cache.setState(from, CacheItem.CacheState.READY);
			return true;
		}
		// Delete the file in the background and update the map once it's gone.
		FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
			@Override
			public void onDeleted(boolean success) {
				if (success) {
					// The callback can run after onDestroy has set `cache` to null, so the map is
					// checked again here.
					if (cache != null) {
						cache.setCached(from, false);
						cache.setState(from, CacheItem.CacheState.READY);
					}
					broadcastDeleted(from, path);
				} else {
					broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path));
				}
			}
		};
		FileDeleteTask task = new FileDeleteTask(callback);
		task.execute(new String[]{path});
		return true;
	}

	final boolean isPending(String from) {
		// Safe to call with a null URI or when nothing is pending.
		return pendingDownloads != null && from != null && pendingDownloads.contains(from);
	}

	private void addPending(String from) {
		if (pendingDownloads == null) {
			// The set is created lazily because removePending sets it back to null when it becomes
			// empty.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(from);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Internal helpers">
	/*===============================================
	 * Internal helpers
	 *===============================================*/

	private void handleDownloaded(Intent intent, boolean isCurrent, String from) {
		// Marks the URI as cached and DOWNLOADED in the current map, fires autoplay if requested,
		// and then settles the pending and foreground bookkeeping.
		String to = intent.getStringExtra(EXTRA_TO_PATH);
		// Mark the entry as cached
		cache.setCached(from, true);
		cache.setState(from, CacheItem.CacheState.DOWNLOADED);
		boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		if (autoplay) {
			PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			if (pendingIntent != null) {
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// no one's listening anymore
				}
			}
		}
		// This is computed before removePending, because that call erases the membership the check
		// needs.
		boolean release = isCurrent || isPending(from);
		removePending(from);
		broadcastDownloaded(from, to);
		if (release) {
			releaseForeground();
		}
	}

	/**
	 * Does nothing unless the filename, URI and path are all non-empty. The downloader's extras
	 * are copied first, so the three fields written afterwards override any keys with the same
	 * name.
	 */
	private void requestSetDownloaded(String filename, String from, String path, Intent intent) {
		if (filename == null || filename.isEmpty()) return;
		if (from == null || from.isEmpty()) return;
		if (path == null || path.isEmpty()) return;

		Intent serviceIntent = new Intent(UPDATER_SET_DOWNLOADED, null,
				getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) {
			serviceIntent.putExtras(intent.getExtras());
		}
		serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_KEY, from);
		serviceIntent.putExtra(EXTRA_PATH, path);
		ContextCompat.startForegroundService(this, serviceIntent);
	}

	/**
	 * Counts one more active download. Calling startForeground again with the same id only updates
	 * the notification that is already showing.
	 */
	private void showForeground(Notification notification) {
		activeCount += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void removePending(String from) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(from);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	// Decide whether to shut down the foreground notification.
	private void releaseForeground() {
		activeCount -= 1;
		if (activeCount <= 0) {
			activeCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void finishPending(String from) {
		removePending(from);
		releaseForeground();
	}

	/**
	 * DOWNLOADED is broadcast in both cases. Only a URI that is still pending releases the
	 * foreground hold, so a reply for a download that was never counted does not decrement
	 * `activeCount`.
	 */
	private void handleUpdaterSaved(String from, String to) {
		if (isPending(from)) {
			removePending(from);
			broadcastDownloaded(from, to);
			releaseForeground();
			return;
		}
		broadcastDownloaded(from, to);
	}

	private void handleUpdaterCancelled(String from) {
		if (isPending(from)) {
			finishPending(from);
		}
	}

	private void handleUpdaterError(String from) {
		if (isPending(from)) {
			finishPending(from);
		}
	}

	/**
	 * The state goes out as its enum name string.
	 */
	private void broadcastStatusChange(String from, CacheItem.CacheState status) { // broadcast the status change
		Intent intent = new Intent();
		intent.setAction(ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, from);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current map is merged into the map registered for `filename`, which then becomes current
	 * and is re-registered under `currentFile`; with an empty `currentFile`, registerCache skips
	 * it. The merged file is then deleted from app-private storage, marked not-found and dropped
	 * from the registry. Returns false when no map is registered for `filename`, or when
	 * `filename` is empty or current.
	 */
	private boolean mergeAndDelete(String filename) {
		boolean result = false;
		if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
			AudioCacheMap cache = AudioCacheService.findCache(filename);

			if (cache != null) {
				if (cache != null) {
					cache.evictionListener = evictionListener;
					cache.statusListener = statusListener;
					if (cache != this.cache && this.cache != null) {
						cache.merge(this.cache);
					}
					this.cache = cache;
					AudioCacheService.registerCache(currentFile, this.cache);
				}
				// Delete the merged cache file.
				File file = getFileStreamPath(filename);
				final String path = file.getAbsolutePath();
				if (file.exists()) {
					{
						FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean success) {
								// The result is not reported.
							}
						};
						FileDeleteTask task = new FileDeleteTask(callback);
						task.execute(new String[]{path});
					}
				}
				// The marker stops loadAndMerge from loading this file again after its data has
				// been merged.
				AudioCacheService.markNotFound(this, filename);
				if (filename != null && filename.length() > 0) {
					if (AudioCacheService.caches != null) {
						AudioCacheService.caches.remove(filename);
					}
				}
				result = true;
			}
		}
		return result;
	}

	private void onCurrentLoaded(String filename) {
		// After the load, the map registered for this file becomes current. Passing merge=true
		// folds in the previous map only when it is a different object.
		setCurrent(filename, true);
		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
		lastChangeTime = System.currentTimeMillis();
		broadcastLoaded(filename);
	}

	/**
	 * Saves the current map under `currentFile` when there are unsaved changes. An empty
	 * `currentFile` makes startSave return without saving.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			long now = System.currentTimeMillis();
			startSave(currentFile, cache);
		}
	}

	private void saveFile(String filename) {
		startSave(filename, cache);
	}
// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Foreground Services Stuff">
	/*=============================================
	 * Foreground Services Stuff
	 *=============================================*/

	private NotificationManager notificationManager;
	/**
	 * Built once and then reused, so the progress updates and startDownload only change its
	 * content on one shared builder.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Millisecond stamps. `lastChangeTime` is set on each status change, `saveStartTime` when a
	 * save starts, and `lastSaveTime` is copied from `saveStartTime` when that save succeeds.
	 */
	private long lastSaveTime, lastChangeTime, saveStartTime;


	/**
	 * The channel id used both when the channel is created in onCreate and when the builder is
	 * made.
	 */
	private static final String CHANNEL = "audio_cache";

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The notification is ongoing and alerts only once, so repeated progress updates
			// replace it silently.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	// </editor-fold>
}
