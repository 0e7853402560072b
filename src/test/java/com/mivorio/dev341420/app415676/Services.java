package com.mivorio.dev341420.app415676;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app's services as the system would: the AudioService that screens bind to, and each
 * service a startService call names, until none is left to start.
 */
final class Services {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio = Robolectric.setupService(AudioService.class);

	Services() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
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
			else if (service.equals(Audio47021_PlaylistManager.class.getName())) {
				Audio47021_PlaylistManager manager = Robolectric.buildService(Audio47021_PlaylistManager.class).create().get();
				manager.onHandleIntent(intent);
			}
			else if (service.equals(SetRingtoneService.class.getName())) {
				Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
			}
			ShadowLooper.idleMainLooper();
		}
	}
}
