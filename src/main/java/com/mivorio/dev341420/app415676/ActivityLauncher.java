package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.content.Intent;

/**
 * Opens a screen once the ad shown before it is done.
 */
public class ActivityLauncher implements Runnable {
	private final Context context;
	private final Intent intent;

	public ActivityLauncher(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		context.startActivity(intent);
	}
}
