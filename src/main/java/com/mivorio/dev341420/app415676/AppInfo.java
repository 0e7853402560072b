package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app.
 */
public class AppInfo {
	/** The app's version code, or 0 when the package can't be read. */
	public static int getCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
