/*
 * Closes dialog 3 on the Audio47366 screen and shows a toast saying no track info was got.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio47366ToastTask implements Runnable {
	final Audio47366 outer;
	
	Audio47366ToastTask(Audio47366 owner) {
		outer = owner;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
