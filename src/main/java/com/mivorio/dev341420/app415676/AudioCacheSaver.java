package com.mivorio.dev341420.app415676;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name to that audio cache file, and tells
 * AudioCacheService by broadcast: SAVED, CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.mivorio.dev341420.app415676.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(filename);
		String result = "SAVED";
		if (map == null) {
			result = "CANCELLED";
		}
		else {
			try {
				map.save(this, filename);
			}
			catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
