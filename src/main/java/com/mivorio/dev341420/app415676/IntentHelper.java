package com.mivorio.dev341420.app415676;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents of the web page screen's links.
 */
public class IntentHelper {
	/**
	 * Opens the screen that an app link names, as in mivorio://Audio47021.
	 *
	 * @return false when no such screen exists.
	 */
	public static boolean openUri(Context context, Uri uri) {
		try {
			Class<?> screen = Class.forName(IntentHelper.class.getPackage().getName() + "." + uri.getHost());
			context.startActivity(new Intent(context, screen));
			return true;
		}
		catch (ClassNotFoundException e) {
			return false;
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The intent that writes a message to an sms: or smsto: link. */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
