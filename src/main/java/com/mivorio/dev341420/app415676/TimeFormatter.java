package com.mivorio.dev341420.app415676;

import java.util.Locale;

/**
 * Shows a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
