/*
 * Each test opens the Tunes section from the launcher in setUp, then drives it through the
 * AudioSectionTest helpers. The statusPage set in the constructor is the body served for the live
 * stream, a test may replace it before loading tracks, and statusPages holds the count that the
 * no-status-page test checks.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio46995 section, opened from the launcher: its playlist, the player, the modes, and the
 * track menu (track info through its DownloadListener, TrackInfoListener and ShowInfoTask classes,
 * set as a sound, share).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio46995Test extends AudioSectionTest<Audio46995> {
	/**
	 * Name of the file in app storage that holds the saved expanded playlist.
	 */
	private static final String FILE = "Audio46995_playlist.json";

	public Audio46995Test() {
		super(Audio46995.class);
		// The live-stream test reads these as current listeners 4, on-air status 1, peak 9, max
		// 60, unique 3, bitrate 192 and the title Evening Tune.
		statusPage = "<html><body>4,1,9,60,3,192,Evening Tune</body></html>";
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Audio46995_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// The base's lookup check uses this screen's own field, currentLoadTask.
		return screen.currentLoadTask != null;
	}

	/** What dialog 2 shows: each field, empty where hidden, followed by "|". */
	@Override
	protected String shown(Dialog dialog) {
		StringBuilder shown = new StringBuilder();
		// Fields follow the dialog's order title, artist, album, year, shoutcast, description, so
		// an expected string such as "Tone|Ann||1999||A short tone|" reads left to right.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			shown.append(visible(dialog, id, "")).append('|');
		}
		return shown.toString();
	}

	@Before
	public void setUp() {
		openFromLauncher("Tunes");
	}

	/** Hands the screen a live stream on the test's server and an asset that isn't there, as its manager would. */
	private void loadOtherTracks() {
		// Row 0 becomes the stream at base + "/live" and row 1 an asset name missing from the
		// assets; the arrays give urls, titles, descriptions and kinds, index by index.
		load(playlist("Audio46995/playlist_6", new String[] {base + "/live", "gone.wav"}, new String[] {"Live", "Gone"},
				new String[] {"", "Not in the assets"}, new String[] {"stream", "asset"}));
	}

	@Test
	public void fromTheLauncherItPlaysItsTracksAndUpReturns() {
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Step", row(1));
		tap(1);
		assertTrue(services.audio.isPlaying());
		assertEquals("Step", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		click(R.id.next);
		assertEquals("Beep", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Step", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		// The stopped state only shows after services.run() has done the queued service work.
		services.run();
		assertTrue(services.audio.isStopped());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theExpandedPlaylistIsSavedLoadedNextTimeAndRefreshed() {
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio46995_PlaylistManager.readStatus(screen));
		// With the manager's playlist cleared, the second open has to read the saved file and
		// still finds five rows.
		setPlaylist(null);
		openFromLauncher("Tunes");
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio46995_PlaylistManager.readStatus(screen));

		// Deleting the file and then refreshing checks that the refresh writes it anew.
		screen.getFileStreamPath(FILE).delete();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndAreKept() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// Both modes are kept by name in the AudioActivity preferences; the menu choices overrode
		// the indicator toggles.
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));

		// Repeat all: past the last track the next one is the first.
		tap(4);
		click(R.id.next);
		assertEquals("Tone", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Only artist and year are tagged, so album and shoutcast stay empty while title and
		// description come from the playlist row.
		assetTag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		assetTag(MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		choose(0, "Track info");
		assertEquals("Tone|Ann||1999||A short tone|", trackInfoShown());
	}

	@Test
	public void trackInfoOfAnAssetThatCantBeOpenedShowsItsTitle() throws Exception {
		// An asset that can't be opened still shows its title and description, with every other
		// field blank.
		loadOtherTracks();
		choose(1, "Track info");
		assertEquals("Gone|||||Not in the assets|", trackInfoShown());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
		loadOtherTracks();
		choose(0, "Track info");
		// The server's title follows the item title after a blank line, and the status values fill
		// the shoutcast field one per line.
		assertEquals("Live\n\nEvening Tune||||Online\nListeners: 4 (3 unique)\nPeak listeners: 9\nMax listeners: 60\nBitrate: 192 kbit/s||", trackInfoShown());
	}

	@Test
	public void aStreamWhosePageIsNoStatusPageIsNotAskedAgain() throws Exception {
		// A body without the comma list is no status page; the first lookup keeps the url as bad,
		// so the second shows the bare title without a new request and the count stays at 1.
		statusPage = "<html><body>Not here</body></html>";
		loadOtherTracks();
		choose(0, "Track info");
		assertEquals("Live||||||", trackInfoShown());
		choose(0, "Track info");
		assertEquals("Live||||||", trackInfoShown());
		assertEquals(1, statusPages.get());
	}

	@Test
	public void aTrackIsSetAsASoundAndShared() {
		// Allows MediaStore writes for this test, which the set-as-sound path needs.
		mediaStore(AppOpsManager.MODE_ALLOWED);
		choose(2, "Set as notification sound");
		// Setting the sound runs as queued service work, so services.run() comes before checking
		// for beep.wav in the Notifications folder and the default notification uri.
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "beep.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		choose(4, "Set as ringtone");
		// Row 4 is a live stream, so it is refused with a toast instead of being set.
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

		// Share from a row's menu names that row's track, Step, not the one playing.
		choose(1, "Share");
		assertEquals("Listening to Step", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The menu's share names the track that plays: the first, played on opening.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
