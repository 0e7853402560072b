package com.mivorio.dev341420.app415676;

import android.os.AsyncTask;

/**
 * Reads a track's info off the main thread and hands the result to its listener; a task that is
 * cancelled hands nothing.
 */
public abstract class TrackInfoLoader extends AsyncTask<Object, Void, TrackResult> {
	public interface Listener {
		void onResult(TrackResult result);
	}

	private final Listener listener;

	protected TrackInfoLoader(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		listener.onResult(result);
	}
}
