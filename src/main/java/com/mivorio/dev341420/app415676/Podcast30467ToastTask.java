/*
 * Runnable that closes dialog 3 on its Podcast30467 screen and then shows the long toast saying
 * track info could not be got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Podcast30467ToastTask implements Runnable {
	final Podcast30467 podcast;

	Podcast30467ToastTask(final Podcast30467 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
