package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes and picks colours that read well on them.
 */
public class ThemeUtils {
	/** The resource a theme attribute points at, such as the toolbar's theme; 0 when unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour a theme attribute of the screen's theme gives. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/** The background (colorPrimary) of a theme. */
	public static int getThemeBackgroundColor(Context context, int themeId) {
		TypedArray a = context.obtainStyledAttributes(themeId, new int[] {R.attr.colorPrimary});
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/** Black on a light colour, white on a dark one. */
	public static int getForegroundColor(int background) {
		double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** The foreground halfway to the background, for controls that are off. */
	public static int getDimmedColor(int background, int foreground) {
		return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
				(Color.green(background) + Color.green(foreground)) / 2,
				(Color.blue(background) + Color.blue(foreground)) / 2);
	}
}
