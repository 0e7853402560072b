/*
 * As an IntentService it handles each request in turn on a worker thread: onHandleIntent reads the
 * item, asset folder and type from extras named with PREFIX, writes the audio to a file named
 * after the last segment of the item's uri, registers that file and broadcasts the outcome. The
 * private copy method does the byte transfer for assets.
 */
package com.mivorio.dev341420.app415676;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: copies its audio into the
 * shared Ringtones, Notifications or Alarms folder, adds it to the MediaStore and sets it as the
 * default sound of its type. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev341420.app415676.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without a type extra the request is treated as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// Any type other than alarm or notification is stored in the Ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is not checked; if the folder can't be made, writing the file
			// below fails instead.
			dir.mkdirs();
			// Example: uri "sounds/beep.wav" gives "beep.wav"; a uri with no '/' is used whole,
			// since lastIndexOf returns -1 and substring(0) keeps everything.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			File file = new File(dir, name);
			if (item.isAsset()) {
				// With a null or empty folder extra, the uri is opened as a path from the assets
				// root.
				copy(getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri), file);
			}
			else {
				// The listener asks for no progress: its interval is Integer.MAX_VALUE and it
				// keeps no byte counts.
				DownloadHelper.download(item.uri, file, "audio/*", null, new DownloadHelper.Listener() {
					@Override
					public int getProgressInterval() {
						return Integer.MAX_VALUE;
					}

					@Override
					public void setTotalBytes(long bytes) {
					}

					@Override
					public boolean onProgress(long bytes) {
						return false;
					}
				});
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is always audio/mpeg, whatever the file holds.
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			// For ringtone, notification or alarm exactly one flag is true; any other type sets
			// all three false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			// A refused insert becomes an IOException, so it takes the same ERROR broadcast as a
			// failed copy or download.
			if (uri == null) {
				throw new IOException("MediaStore refused " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET");
			result.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
		}
		catch (IOException | RuntimeException e) {
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager delivers the result only to receivers registered in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * The input is closed even when the output file can't be opened; once both are open, the
	 * finally closes both.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out;
		try {
			out = new FileOutputStream(file);
		}
		catch (IOException | RuntimeException e) {
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop; each pass writes at most 8192
			// bytes.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
		finally {
			out.close();
			in.close();
		}
	}
}
