/*
 * Checks the launcher list and Up navigation back to it. The list shows one row per entry of the
 * sections array, and a tapped row starts its screen. Up from a screen starts the launcher and
 * finishes the screen.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void listsTheScreensAndOpensTheOneTapped() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.sections);
		// The row count is tied to the resource array rather than to a fixed number.
		assertEquals(launcher.getResources().getStringArray(R.array.activity_000_sections).length, list.getCount());
		assertEquals("Sounds", list.getItemAtPosition(0));
		assertEquals("Episodes", list.getItemAtPosition(1));
		assertEquals("Web page", list.getItemAtPosition(2));
		// Position 1 is the second row, which is expected to open the Podcast30462 screen.
		shadowOf(list).performItemClick(1);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Podcast30462.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void upFromAScreenReturnsToTheLauncher() {
		Html75095 screen = Robolectric.buildActivity(Html75095.class).setup().get();
		// The screen offers Up only when the home-as-up bit is set in the action bar's display
		// options.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
