/*
 * Closes dialog 3 and shows a long toast (duration 1) saying the track info could not be got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Podcast30466ToastTask
	implements Runnable
{
	final Podcast30466 podcast;

	Podcast30466ToastTask(Podcast30466 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
