package com.mivorio.dev341420.app415676;

import android.os.Environment;

/**
 * Whether the shared storage, where downloads go, can be written now.
 */
public class StorageUtils {
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloads go to the shared storage, so they are allowed while it can be written. */
	public static boolean isDownloadAllowed() {
		return isExternalStorageAvailable();
	}
}
