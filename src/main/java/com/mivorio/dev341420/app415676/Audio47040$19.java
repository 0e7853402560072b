package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio47040$19 implements Runnable {
	
	final Audio47040 audio;
	
	Audio47040$19(Audio47040 pActivity) {
		super();
		this.audio = pActivity;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
