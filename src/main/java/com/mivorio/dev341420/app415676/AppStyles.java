package com.mivorio.dev341420.app415676;

/**
 * The app's styleable attribute sets, as R declares them.
 */
public final class AppStyles {
	public static final class Styleable {
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
