package com.mivorio.dev341420.app415676;

import android.net.Uri;

/**
 * Makes the URIs that the web page screen hands to other apps.
 */
public class IntentFactory {
	/**
	 * @param requestCode the caller's code for the kind of link; it does not change the URI.
	 */
	public static Uri prepareUri(Uri uri, int requestCode) {
		return uri;
	}

	/** The URI with its scheme in lower case, as intent filters match it. */
	public static Uri resolveUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
