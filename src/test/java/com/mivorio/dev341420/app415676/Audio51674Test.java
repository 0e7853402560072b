/*
 * Robolectric tests for the Audio51674 screen ("Ripples"), built on AudioSectionTest. The screen
 * does not override lookingUp, so the base class's wait on trackInfoTask applies. shown() reads
 * every visible row of dialog 2 and asserts that the keep-screen-on flag was cleared once the
 * lookup ended. The main server answers /7.html with an HTTP 500 until a test sets statusPage. The
 * tests call onContextItemSelected directly on a built row menu, so they can check the screen
 * while the lookup is still running.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio51674 section ("Ripples"): its playlist, playback and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio51674Test extends AudioSectionTest<Audio51674> {
	public Audio51674Test() {
		super(Audio51674.class);
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Audio51674_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/** The rows dialog 2 shows, "|" between them, once the screen may sleep again. */
	@Override
	protected String shown(Dialog dialog) {
		// The lookup keeps the display on while it runs. By the time its dialog is read, the flag
		// must be cleared again.
		assertTrue(!screenKeptOn());
		String shown = text(dialog, R.id.title_text);
		// Hidden rows are skipped and visible ones are joined with "|". An asset with an artist
		// and a genre gives "Murmur|Wind Choir|Ambient|murmur.wav", with the file name in the URL
		// row.
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.genre_text, R.id.shoutcast_text, R.id.description_text, R.id.url_text}) {
			String row = visible(dialog, id, null);
			shown += row != null ? "|" + row : "";
		}
		return shown;
	}

	/** Hands the screen a playlist: a live stream, then an asset. */
	private void load(String... files) {
		// The titles and types are fixed: a first file is a stream titled "Radio", and a second is
		// an asset titled "Lost". The descriptions are left empty.
		load(playlist("Audio51674/playlist", files, new String[] {"Radio", "Lost"}, new String[0], new String[] {"stream", "asset"}));
	}

	@Test
	public void fromTheLauncherATappedTrackPlaysAndTheControlsFollowThePlayer() {
		openFromLauncher("Ripples");
		// No track starts on opening, so the title reads "No track" until a row is tapped.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("No track", text(R.id.track_title));

		tap(1);
		assertTrue(services.audio.isPlaying());
		assertEquals("Rustle", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		// Advancing the main looper's clock by 5500 ms moves the fake player on and lets the
		// screen refresh its time label. 5.5 s shows as "0:05".
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
		assertEquals("0:05", text(R.id.time_current));
		click(R.id.prev);
		assertEquals("Murmur", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Rustle", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		// After pause and play, the player still holds the same item it had before.
		assertEquals("Rustle", services.audio.getCurrentItem().title);

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePlaylistIsExpandedAndSavedThenLoadedNextTime() throws Exception {
		open();
		File saved = screen.getFileStreamPath("Audio51674_playlist.json");
		assertEquals(PlaylistStatus.SAVED, Audio51674_PlaylistManager.readStatus(screen));
		// The saved title is changed so the next start shows "Rattle" only if the playlist was
		// read from the file.
		replace(saved, "\"Rustle\"", "\"Rattle\"");

		open();
		assertEquals(PlaylistStatus.FRESH, Audio51674_PlaylistManager.readStatus(screen));
		assertEquals("Rattle", row(1));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsWhileTheScreenStaysOn() throws Exception {
		assetTag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wind Choir");
		assetTag(MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		assetTag(MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		open();
		// Selecting the item without running the services lets the test check the screen
		// mid-lookup: the display is kept on and a progress dialog shows.
		screen.onContextItemSelected(trackInfoItem(0));
		assertTrue(screenKeptOn());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		// The title is the track's own, and the year is not shown.
		assertEquals("Murmur|Wind Choir|Ambient|murmur.wav", trackInfoShown());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageButABadPageIsNotAskedAgain() throws Exception {
		open();
		load(base + "/live");
		// The dialog shows this page's status rows, then the stream's address in the URL row.
		statusPage = "<html><body>5,1,8,30,4,96,Gale Hour</body></html>";
		screen.onContextItemSelected(trackInfoItem(0));
		assertEquals("Radio\n\nGale Hour|Online\nListeners: 5 (4 unique)\nPeak listeners: 8\nMax listeners: 30\nBitrate: 96 kbit/s|" + base + "/live", trackInfoShown());

		// An HTTP error is asked again; a page that is no status page is not.
		statusPage = null;
		screen.onContextItemSelected(trackInfoItem(0));
		assertEquals("Radio|" + base + "/live", trackInfoShown());
		statusPage = "<html><body>Not here</body></html>";
		// This page is fetched once and found to be no status page. The next lookup does not ask,
		// so the count ends at 3: one good page, one error, and one bad page.
		screen.onContextItemSelected(trackInfoItem(0));
		trackInfoShown();
		screen.onContextItemSelected(trackInfoItem(0));
		assertEquals("Radio|" + base + "/live", trackInfoShown());
		assertEquals(3, statusPages.get());
	}

	@Test
	public void aMissingAssetShowsItsTitleAndAddressAndATrackGoneSinceItsMenuWasMadeTellsSo() throws Exception {
		open();
		load(base + "/live", "lost.wav");
		// This item is taken from row 1's menu while the playlist still has two tracks. It is used
		// again after the playlist shrinks to one.
		MenuItem gone = trackInfoItem(1);
		screen.onContextItemSelected(trackInfoItem(1));
		assertEquals("Lost|lost.wav", trackInfoShown());

		load(base + "/live");
		screen.onContextItemSelected(gone);
		// The screen shows the toast only after the main looper runs, so it is idled before the
		// toast is read.
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
