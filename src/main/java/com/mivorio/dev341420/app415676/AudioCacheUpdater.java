package com.mivorio.dev341420.app415676;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the current one: the entry KEY
 * gets the file at PATH. Tells AudioCacheService by broadcast, SAVED or ERROR, with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.mivorio.dev341420.app415676.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
				}
				catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.addEntry(key, map.getExtension(key));
			map.getItem(key).fileName = new File(path).getName();
			map.setCached(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
		}
		catch (IOException e) {
			result = "ERROR";
		}
		Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
