/*
 * Tests the Nature audio screen under Robolectric, always opening it from the launcher. It covers
 * saving and reloading the playlist, playback, modes, track info, and the track menu's alarm and
 * share items. The screen class and two overrides tie it to the shared audio-section test base:
 * the manager hook that takes a playlist, and a running lookup seen through trackInfoLoader.
 * saveLiveStream writes a one-stream playlist to the screen's file before the screen opens, so the
 * screen reads it in place of its own expanded list. It also sets the status page the loopback
 * server will answer with.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The "Nature" section, Audio47347: opened from the launcher, its playlist, playback, modes and
 * the track menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio47347Test extends AudioSectionTest<Audio47347> {
	/**
	 * Playlist file in the screen's private files directory, read on open and rewritten on
	 * refresh.
	 */
	private static final String FILE = "Audio47347_playlist.json";

	public Audio47347Test() {
		super(Audio47347.class);
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		// This section's manager takes a playlist through setCurrentPlaylist.
		Audio47347_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// A lookup counts as running while trackInfoLoader is non-null.
		return screen.trackInfoLoader != null;
	}

	/** Saves a playlist with a live stream on the loopback Shoutcast server, for the screen to load. */
	private void saveLiveStream(String statusPage) throws Exception {
		// Set before the screen opens, so the first lookup already gets this page.
		this.statusPage = statusPage;
		// Saved through PlaylistLoader into FILE, the same file the screen reads on open.
		new Playlist.PlaylistLoader(playlist("Audio47347/playlist_28", new String[] {base + "/live"}, new String[] {"Live"},
				new String[] {"On the air"}, new String[] {"stream"})).save(services.app, FILE);
	}

	@Test
	public void opensFromTheLauncherWithItsExpandedPlaylistAndPlaysATappedTrack() {
		openFromLauncher("Nature");
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Birds", row(1));
		// The first launch saves the expanded list and marks it SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio47347_PlaylistManager.readStatus(screen));
		assertTrue(screen.getFileStreamPath(FILE).exists());

		tap(0);
		assertTrue(services.audio.isPlaying());
		assertEquals("Rain", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		click(R.id.next);
		assertEquals("Birds", text(R.id.track_title));
		// Menu share follows the playing track, Birds, an asset, so no address is added.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Birds", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());
		// Once stopped, there is no current track to go to.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSavedPlaylistIsLoadedNextTimeAndRefreshExpandsItAgain() throws Exception {
		openFromLauncher("Nature");
		File saved = screen.getFileStreamPath(FILE);
		// Editing the saved JSON proves that the next launch reads the file: row 0 becomes
		// "Storm".
		replace(saved, "\"Rain\"", "\"Storm\"");
		openFromLauncher("Nature");
		assertEquals("Storm", row(0));

		// With the file gone, refresh rebuilds the expanded list, "Rain" again, and saves it.
		assertTrue(saved.delete());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertEquals("Rain", row(0));
		assertTrue(saved.exists());
	}

	@Test
	public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenu() {
		openFromLauncher("Nature");
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		// Repeat-one is still on from the indicator, so completing row 2 plays "Wind" again.
		tap(2);
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Wind", text(R.id.track_title));
		// With repeat-all, completing the last row, 4, wraps to row 0, "Rain".
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		tap(4);
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Rain", text(R.id.track_title));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
		openFromLauncher("Nature");
		choose(0, "Track info");
		assertEquals("Rain|", trackInfoShown());
		assertEquals("Rain on a roof", text(ShadowDialog.getLatestDialog(), R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		saveLiveStream("<html><body>4,1,9,100,3,64,Morning Birds</body></html>");
		openFromLauncher("Nature");
		choose(0, "Track info");
		// The status numbers fill the stream text, and the song title follows the playlist title
		// after a blank line.
		assertEquals("Live\n\nMorning Birds|Online\nListeners: 4 (3 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 64 kbit/s", trackInfoShown());
	}

	@Test
	public void aStreamWhosePageIsNoStatusPageIsNotAskedAgain() throws Exception {
		saveLiveStream("<html><body>Welcome</body></html>");
		openFromLauncher("Nature");
		choose(0, "Track info");
		assertEquals("Live|", trackInfoShown());
		// Dismissed so that the second lookup's dialog is the latest one.
		ShadowDialog.getLatestDialog().dismiss();

		choose(0, "Track info");
		// No loader is started: the stream is remembered as having no status page, and the server
		// count stays at one.
		assertNull(screen.trackInfoLoader);
		assertEquals("Live|", trackInfoShown());
		assertEquals(1, statusPages.get());
	}

	@Test
	public void setAsAlarmSoundCopiesTheTrackAndMakesItTheDefault() {
		openFromLauncher("Nature");
		mediaStore(AppOpsManager.MODE_ALLOWED);
		// Row 0 is copied to Alarms as rain.wav and set as the default alarm.
		choose(0, "Set as alarm sound");
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "rain.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareSendsTheTrackAndTheAddressOfARemoteOne() {
		openFromLauncher("Nature");
		// Row 3 is a remote file, so its address follows the title.
		choose(3, "Share");
		assertEquals("Listening to Tune http://example.com/audio/tune.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
