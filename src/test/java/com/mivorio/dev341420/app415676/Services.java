package com.mivorio.dev341420.app415676;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Runs the app's services as the system would: the AudioService and AudioCacheService that
 * screens bind to, and each service a startService call names, until none is left to start.
 * FileDownloader works on its own thread, as an IntentService does.
 */
final class Services {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	AudioCacheService cache;
	private FileDownloader downloader;
	/** While set, no FileDownloader starts: a download the cache queues stays queued. */
	boolean holdDownloads;

	Services() {
		// The caches, the shared playlist and the broadcast manager (with the last test's
		// receivers) are static: a test starts without those of the last.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		AudioCacheService.registerCache("audio_cache.dat", null);
		Podcast30462_PlaylistManager.setCurrentPlaylist(null);
		audio = Robolectric.setupService(AudioService.class);
		cache = Robolectric.setupService(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		bindCache();
	}

	/** Screens bind the cache service with its START intent; any other bind is the AudioService. */
	private void bindCache() {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev341420.app415676.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Delivers every started service's intent, and every broadcast that follows from it. */
	void run() {
		ShadowApplication shadow = shadowOf(app);
		ShadowLooper.idleMainLooper();
		for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
			String service = intent.getComponent().getClassName();
			if (service.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			}
			else if (service.equals(AudioCacheService.class.getName())) {
				cache.onStartCommand(intent, 0, 1);
			}
			else if (service.equals(FileDownloader.class.getName())) {
				if (holdDownloads) {
					continue;
				}
				if (downloader != null && shadowOf(downloader).isStoppedBySelf()) {
					// It stopped itself once its work was done: the system starts a new one.
					downloader.onDestroy();
					downloader = null;
				}
				if (downloader == null) {
					downloader = Robolectric.buildService(FileDownloader.class).create().get();
				}
				downloader.onStartCommand(intent, 0, 1);
				if (shadowOf(downloader).isStoppedBySelf()) {
					// A cancel stops the service, which drops what is still queued.
					downloader.onDestroy();
					downloader = null;
				}
			}
			else {
				// A section's PlaylistManager, SetRingtoneService, the cache's loader, saver and updater.
				Robolectric.buildIntentService(intentService(service), intent).create().handleIntent();
			}
			ShadowLooper.idleMainLooper();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends IntentService> intentService(String name) {
		try {
			return (Class<? extends IntentService>) Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the services until the condition holds, as long as a download may take. */
	void runUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			run();
		}
		run();
	}

	/** A new cache service, as the system starts one after the last has gone. */
	void restartCache() {
		cache.onDestroy();
		cache = Robolectric.setupService(AudioCacheService.class);
		bindCache();
	}
}
