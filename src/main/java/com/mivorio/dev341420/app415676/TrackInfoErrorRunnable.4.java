/*
 * Closes dialog 3 and shows a failure toast; a duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast30472 activity;

	TrackInfoErrorRunnable(Podcast30472 listener) {
		activity = listener;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

}
