/*
 * Robolectric tests of PodcastPreferences: its action bar title and up button, and the
 * DEFAULT_PLAY_MODE list preference, whose chosen value is read back through getDefaultPlayMode
 * and shown as the preference's summary.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void opensWithItsTitleAndUp() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ActionBar actionBar = screen.getSupportActionBar();
		assertEquals("Preferences", actionBar.getTitle());
		// DISPLAY_HOME_AS_UP is one bit of the display options, so the mask checks that option
		// alone.
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Up finishes this screen rather than starting another.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aChosenPlayModeIsSavedAndShownAsTheSummary() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// With nothing saved yet, the mode reads as STREAM and the summary shows that entry's
		// label.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
		assertEquals("Stream", playMode.getSummary());

		// setValue stores the value in the preferences, so the static getter sees the new mode
		// without reopening the screen.
		playMode.setValue("DOWNLOAD");
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
		assertEquals("Download and play", playMode.getSummary());
	}
}
