/*
 * A Runnable that removes dialog 3 on the form and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Podcast30469 form;		

	public TrackInfoErrorTask(Podcast30469 form) {
		this.form = form;
	}
	
	@Override
	public final void run() {    	
		
		form.removeDialog(3);
		Toast.makeText(form, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
