package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Shows a time in milliseconds as m:ss, or h:mm:ss from an hour on, and a download's progress in
 * bytes.
 */
public class TimeFormatter {
	public static String formatTime(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	public static String formatSeconds(int seconds) {
		return formatTime(seconds * 1000);
	}

	/** A byte count in KiB, small enough for a ProgressBar. */
	public static int toProgressValue(long bytes) {
		return (int) (bytes / 1024);
	}

	/** The format given the bytes so far and the total, each as "1.2 MB". */
	public static String formatProgress(Context context, long current, long total, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, current), Formatter.formatShortFileSize(context, total));
	}

	public static String formatProgress(Context context, long current, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, current));
	}
}
