package com.mivorio.dev341420.app415676;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 as RSS writes them ("Tue, 01 Dec 2026 10:00:00 +0000"),
 * or a plain day ("2026-12-01").
 */
public class DateParser {
	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd"
	};

	/** The date, or null when the text is none of these. */
	public static Date parse(String text) {
		for (String pattern : PATTERNS) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
			}
			catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
