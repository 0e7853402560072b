package com.mivorio.dev341420.app415676;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: puts up its content view and toolbar, and takes Up to the parent
 * screen that getParentClassNamesArray names (the launcher).
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent can be reached, so that the toolbar shows Up.
	 */
	public static class ActivityHelper {
		/**
		 * @param style the navigation style the screen asks for; "material" is the toolbar's Up
		 *              arrow, the only one this app has.
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			return activity.getParentClass() != null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** The class names of the screens that Up may return to, the first that exists wins. */
	public abstract String[] getParentClassNamesArray();

	/** Called when an ad may be loaded late; no ad service is here, so nothing calls it yet. */
	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar's colours once they are known. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
		else {
			setTitle(titleId);
		}
	}

	/**
	 * Finishes a screen's options menu: the preferences item stays only where the screen offers
	 * it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
		if (!showPreferences) {
			menu.removeItem(R.id.preferences);
		}
		return super.onCreateOptionsMenu(menu);
	}

	Class<? extends Activity> getParentClass() {
		for (String className : getParentClassNamesArray()) {
			try {
				return Class.forName(className).asSubclass(Activity.class);
			}
			catch (ClassNotFoundException e) {
				// Try the next name.
			}
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<? extends Activity> parent = getParentClass();
		if (item.getItemId() == android.R.id.home && parent != null) {
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
