package com.mivorio.dev341420.app415676;

import android.net.Uri;

/**
 * Sorts and shows the links of the web page screen.
 */
public class UrlUtils {
	/** The scheme of links that open a screen of this app. */
	public static final String APP_SCHEME = "mivorio";

	public static boolean isAppUri(Uri uri) {
		return APP_SCHEME.equals(uri.getScheme());
	}

	/** Web and local pages load in the view; other schemes go to other apps. */
	public static boolean shouldLoadInWebView(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}

	/** The link without its scheme, as a person reads it. */
	public static String getDisplayUrl(Uri uri) {
		String part = uri.getSchemeSpecificPart();
		return part.startsWith("//") ? part.substring(2) : part;
	}

	/** Drops a trailing slash. */
	public static String formatUrl(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** Keeps only what a dialer takes from a tel: link: digits, +, *, #, and pauses. */
	public static Uri normalizePhoneUri(Uri uri) {
		return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""));
	}
}
