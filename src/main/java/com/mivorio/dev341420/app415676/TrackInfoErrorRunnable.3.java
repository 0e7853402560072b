/*
 * Runnable that closes the activity's busy dialog and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio48542 activity;
	TrackInfoErrorRunnable(Audio48542 activity) { this.activity = activity; }
	@Override public final void run() {
		// Dialog 3 is the busy dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
