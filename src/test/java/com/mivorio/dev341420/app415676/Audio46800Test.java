/*
 * Robolectric tests that drive the Audio46800 screen through the AudioSectionTest helpers: opening
 * it from the launcher, tapping rows, pressing the player buttons and editing the saved playlist
 * file.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The Audio46800 section ("Murmurs"): its playlist and playback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio46800Test extends AudioSectionTest<Audio46800> {
	public Audio46800Test() {
		super(Audio46800.class);
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Audio46800_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Test
	public void fromTheLauncherATappedTrackPlaysAndTheControlsFollowThePlayer() {
		openFromLauncher("Murmurs");
		// Five rows and nothing playing yet; row 1 is the track titled Breeze.
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("No track", text(R.id.track_title));

		tap(1);
		assertTrue(services.audio.isPlaying());
		assertEquals("Breeze", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		// Next and prev move one track each way, so prev brings back the tapped track.
		click(R.id.next);
		assertEquals("Hum", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Breeze", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		// After pause the play button is visible, and after play the pause button is.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Home in the action bar starts Activity000.
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theExpandedPlaylistIsSavedAndLoadedNextTime() throws Exception {
		open();
		File saved = screen.getFileStreamPath("Audio46800_playlist.json");
		assertEquals(PlaylistStatus.SAVED, Audio46800_PlaylistManager.readStatus(screen));
		// Editing Breeze in the saved JSON proves the second open reads the file: the row shows
		// the edited title and the status turns from SAVED to FRESH.
		replace(saved, "\"Breeze\"", "\"Breezes\"");

		open();
		assertEquals("Breezes", row(1));
		assertEquals(PlaylistStatus.FRESH, Audio46800_PlaylistManager.readStatus(screen));
	}
}
