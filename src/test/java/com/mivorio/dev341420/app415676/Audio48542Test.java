/*
 * Robolectric tests of the Audio48542 "Bells" screen, each opening it from the launcher through
 * AudioSectionTest. They cover playback and the options menu, and a second open following the
 * running playback. They also cover the saved playlist file, its staleness and refresh, the
 * shuffle and repeat modes, track info and the track menu. saveLiveStream writes a playlist file
 * before the open, so the screen loads a live stream and a missing asset instead of its own five
 * tracks. A look-up counts as running while the screen's trackInfoTask is set.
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The "Bells" section, Audio48542: opened from the launcher, its playlist, playback, modes and
 * the track menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio48542Test extends AudioSectionTest<Audio48542> {
	/**
	 * Name of the playlist file in the screen's private files directory, which the screen and
	 * saveLiveStream share.
	 */
	private static final String FILE = "Audio48542_playlist.json";

	public Audio48542Test() {
		super(Audio48542.class);
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Audio48542_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// A look-up counts as running while the screen holds a task for it.
		return screen.trackInfoTask != null;
	}

	/** Saves a playlist with a live stream on the loopback Shoutcast server and a missing asset, for the screen to load. */
	private void saveLiveStream(String statusPage) throws Exception {
		// The page the stream's status request is expected to get on the later look-up.
		this.statusPage = statusPage;
		// Saved under the name the screen reads, so the next open lists Radio and Gone as rows 0
		// and 1.
		new Playlist.PlaylistLoader(playlist("Audio48542/playlist_29", new String[] {base + "/radio", "gone.wav"}, new String[] {"Radio", "Gone"},
				new String[] {"On the air", ""}, new String[] {"stream", "asset"})).save(services.app, FILE);
	}

	@Test
	public void opensFromTheLauncherWithItsExpandedPlaylistAndPlaysATappedTrack() {
		openFromLauncher("Bells");
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Flute", row(1));
		// This check uses getStatus on the screen, where the other sections' tests use readStatus.
		assertEquals(PlaylistStatus.SAVED, Audio48542_PlaylistManager.getStatus(screen));
		assertTrue(screen.getFileStreamPath(FILE).exists());
		// Nothing played yet, so the first track starts.
		assertEquals("Harp", text(R.id.track_title));

		tap(1);
		assertTrue(services.audio.isPlaying());
		assertEquals("Flute", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		// While playing, the pause button shows.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		click(R.id.next);
		assertEquals("Organ", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Flute", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Share uses the track now selected, Flute.
		assertEquals("Listening to Flute", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// Once stopped, there is no current track to go to.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aScreenOpenedAgainFollowsThePlaybackOfItsPlaylist() {
		openFromLauncher("Bells");
		tap(1);
		// A second open while Flute plays must show Flute and its pause button, and pause must
		// still reach the player.
		openFromLauncher("Bells");
		assertEquals("Flute", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
	}

	@Test
	public void theSavedPlaylistIsLoadedNextTimeUnlessStaleAndRefreshExpandsItAgain() throws Exception {
		openFromLauncher("Bells");
		File saved = screen.getFileStreamPath(FILE);
		// Renames Harp in the saved file. The next open shows Lyre, so the file was read.
		replace(saved, "\"Harp\"", "\"Lyre\"");
		openFromLauncher("Bells");
		assertEquals("Lyre", row(0));

		// Moves the file's time back 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. Harp returning
		// shows that a file this old is not used.
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		openFromLauncher("Bells");
		assertEquals("Harp", row(0));

		// With the file deleted, refresh must expand the playlist again and save it.
		assertTrue(saved.delete());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertEquals("Harp", row(0));
		assertTrue(saved.exists());
	}

	@Test
	public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenu() {
		openFromLauncher("Bells");
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		// The mode is kept in the AudioActivity preferences as SEQUENTIAL.
		assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		tap(2);
		// Calls the player's completion callback directly, as at the end of a track. With
		// repeat-current set from the indicator, Organ, row 2, is expected again.
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Organ", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// With repeat-all, finishing the last row, 4, wraps to row 0, Harp.
		tap(4);
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Harp", text(R.id.track_title));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
		openFromLauncher("Bells");
		choose(0, "Track info");
		// The dialog reads "Harp|", and the description is checked in its own view below.
		assertEquals("Harp|", trackInfoShown());
		assertEquals("A harp melody", text(ShadowDialog.getLatestDialog(), R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageAndAMissingAssetIsReported() throws Exception {
		saveLiveStream("<html><body>7,1,12,100,5,128,Evening Song</body></html>");
		openFromLauncher("Bells");
		choose(0, "Track info");
		// 7, 12, 100, 5 and 128 become listeners, peak, max, unique and bitrate, and "Evening
		// Song" follows the title after a blank line.
		assertEquals("Radio\n\nEvening Song|Online\nListeners: 7 (5 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbit/s", trackInfoShown());
		// Dismissed so that the next check can't read this dialog.
		ShadowDialog.getLatestDialog().dismiss();

		choose(1, "Track info");
		// Gone can't be opened, so a toast naming it stands in for the dialog once the looper has
		// run.
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to load track info for Gone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStreamWhosePageIsNoStatusPageIsNotAskedAgain() throws Exception {
		saveLiveStream("<html><body>Welcome</body></html>");
		openFromLauncher("Bells");
		choose(0, "Track info");
		assertEquals("Radio|", trackInfoShown());
		ShadowDialog.getLatestDialog().dismiss();

		choose(0, "Track info");
		// The second ask starts no task, because the answer for a page that isn't a status page is
		// remembered.
		assertNull(screen.trackInfoTask);
		assertEquals("Radio|", trackInfoShown());
		// Only the first look-up made a request.
		assertEquals(1, statusPages.get());
	}

	@Test
	public void setAsNotificationSoundCopiesTheTrackAndALiveStreamIsRefused() {
		openFromLauncher("Bells");
		// Allows media-store writes, so the copy can go through.
		mediaStore(AppOpsManager.MODE_ALLOWED);
		choose(0, "Set as notification sound");
		services.run();
		// Row 0, Harp, is expected as harp.wav in the public notifications folder and as the
		// default notification sound.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "harp.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		choose(4, "Set as alarm sound");
		// Row 4 is a live stream, so setting it as the alarm sound is refused with a toast.
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackAndTheAddressOfARemoteOne() {
		openFromLauncher("Bells");
		choose(3, "Share");
		// Row 3 is a remote file, so the shared text carries its address after the title.
		assertEquals("Listening to Song http://example.com/audio/song.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
