package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/**
 * Facts about the app.
 */
public class AppInfo {
	/** The string resource of the app's name, handed on to getAppName. */
	public static int getAppNameId(Context context) {
		return R.string.app_name;
	}

	public static String getAppName(Context context, int nameId) {
		return context.getString(nameId);
	}

	/** The title (a string resource) of the section screen with that class, or the app's name. */
	public static int getActivityIndex(Context context, String className) {
		String[] sections = context.getResources().getStringArray(R.array.activity_000_sections);
		TypedArray titles = context.getResources().obtainTypedArray(R.array.activity_000_titles);
		int id = R.string.app_name;
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(className)) {
				id = titles.getResourceId(i, id);
			}
		}
		titles.recycle();
		return id;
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
