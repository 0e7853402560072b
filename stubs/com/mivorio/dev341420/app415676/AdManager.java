package com.mivorio.dev341420.app415676;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which can't be had here: no ad is loaded or shown, and an action
 * that waits for an ad goes ahead at once.
 */
public class AdManager {
	/** Would load a banner into the layout; leaves it empty. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	public static void onActivityStopped(Activity activity) {
	}

	public static void onActivityRestart() {
	}

	/** Would show an ad first; goes on at once. */
	public static void launch(Activity activity, Runnable then) {
		then.run();
	}
}
