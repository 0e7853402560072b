package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app.
 */
public class AppInfo {
	/** The string resource of the app's name. */
	public static int getAppNameId(Context context) {
		return R.string.app_name;
	}

	public static String getAppName(Context context, int nameId) {
		return context.getString(nameId);
	}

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
