package com.mivorio.dev341420.app415676;

/**
 * The listeners a section screen offers its list: the ad hook and the toolbar colours.
 */
public class PlaylistAdapter2 {
	public interface AdLoadListener {
		void onDelayedAdLoad();
	}

	/** A screen that takes the toolbar's colours through onToolbarSwatchReady. */
	public interface ToolbarSwatchListener {
	}
}
