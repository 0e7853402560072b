/*
 * Runnable that closes dialog 3 on its Podcast30468 owner and then shows the long toast saying
 * track info could not be got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Podcast30468ToastTask implements Runnable {
	final Podcast30468 owner;

	Podcast30468ToastTask(Podcast30468 podcast) {
		this.owner = podcast;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Flag value 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
