/*
 * Robolectric tests of the Audio48415 "Lullabies" screen, built on AudioSectionTest. One test
 * follows the playback controls after a launcher open. Another edits the saved playlist file and
 * expects the edit on the next open. A third reads the track-info dialog for an asset, a missing
 * asset and a live stream. A look-up counts as running until the screen's showingTrackInfo flag is
 * set, and the dialog is read as four fields joined by "|".
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The Audio48415 section ("Lullabies"): its playlist, playback and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio48415Test extends AudioSectionTest<Audio48415> {
	public Audio48415Test() {
		super(Audio48415.class);
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Audio48415_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// The check is inverted: a look-up counts as running for as long as the dialog isn't
		// shown.
		return !screen.showingTrackInfo;
	}

	/** The dialog's title, artist (or "-"), stream text and description. */
	@Override
	protected String shown(Dialog dialog) {
		// A hidden artist reads as "-", so "Gone|-||Not bundled" means a title, no artist, no
		// status and a description.
		return text(dialog, R.id.title_text) + "|" + visible(dialog, R.id.artist_text, "-") + "|" + text(dialog, R.id.shoutcast_text) + "|" + text(dialog, R.id.description_text);
	}

	/** Picks "Track info" in the row's context menu, and reads dialog 2. */
	private String trackInfo(int row) throws Exception {
		// Goes straight to the context-item handler with the item that trackInfoItem builds for
		// that row.
		screen.onContextItemSelected(trackInfoItem(row));
		return trackInfoShown();
	}

	/** Hands the screen a playlist: an asset, then live streams. */
	private void load(String... files) {
		String[] types = new String[files.length];
		// Every file after the first is a live stream. The titles and descriptions pair with the
		// first two files, so load("gone.wav", base + "/live") gives the asset Gone and the stream
		// Radio.
		Arrays.fill(types, "stream");
		types[0] = "asset";
		load(playlist("Audio48415/playlist", files, new String[] {"Gone", "Radio"}, new String[] {"Not bundled", "On the air"}, types));
	}

	@Test
	public void fromTheLauncherATappedTrackPlaysAndTheControlsFollowThePlayer() {
		openFromLauncher("Lullabies");
		assertEquals(5, list().getAdapter().getItemCount());
		// Before any tap, the title reads "No track".
		assertEquals("No track", text(R.id.track_title));

		tap(1);
		assertTrue(services.audio.isPlaying());
		assertEquals("Hush", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		// While a track plays, the play button is gone.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals("Moon", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Hush", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theExpandedPlaylistIsSavedAndLoadedNextTime() throws Exception {
		open();
		File saved = screen.getFileStreamPath("Audio48415_playlist.json");
		assertEquals(PlaylistStatus.SAVED, Audio48415_PlaylistManager.readStatus(screen));
		// Renames a track in the saved file, so the next open shows whether the file was read or
		// the playlist expanded again.
		replace(saved, "\"Hush\"", "\"Hushes\"");

		open();
		assertEquals("Hushes", row(1));
		// Read back from the file, the status is FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio48415_PlaylistManager.readStatus(screen));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatusPageButAsksNoPageAgainThatIsNone() throws Exception {
		assetTag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nanny");
		open();
		// The tagged artist shows, and an asset has no status.
		assertEquals("Cradle|Nanny||A slow cradle song", trackInfo(0));

		load("gone.wav", base + "/live");
		assertEquals("Gone|-||Not bundled", trackInfo(0));
		statusPage = "<html><body>5,1,8,30,4,96,Night Song</body></html>";
		// Fields 5, 8, 30, 4 and 96 become listeners, peak, max, unique and bitrate, and "Night
		// Song" follows the title after a blank line.
		assertEquals("Radio\n\nNight Song|-|Online\nListeners: 5 (4 unique)\nPeak listeners: 8\nMax listeners: 30\nBitrate: 96 kbit/s|On the air", trackInfo(1));
		statusPage = "<html><body>Not here</body></html>";
		assertEquals("Radio|-||On the air", trackInfo(1));
		assertEquals("Radio|-||On the air", trackInfo(1));
		// Only two requests for three stream look-ups: the good page and the first bad one. The
		// bad page is then remembered.
		assertEquals(2, statusPages.get());
	}
}
