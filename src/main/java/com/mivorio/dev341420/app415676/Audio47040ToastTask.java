/*
 * On a failed lookup, removes dialog 3 and shows a long toast, and dialog 2 is not opened.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio47040ToastTask implements Runnable {
	
	final Audio47040 audio;
	
	Audio47040ToastTask(Audio47040 pActivity) {
		super();
		this.audio = pActivity;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
