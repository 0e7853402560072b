/*
 * Drives the Melodies audio screen under Robolectric, checking launch, playback controls, the
 * saved playlist and its refresh, shuffle and repeat, track-info dialogs, a ringtone set after the
 * write-settings grant, and sharing. It joins the shared audio-section test base by naming the
 * screen class and overriding two hooks: where a playlist is handed to the screen and how a
 * pending lookup is seen. Track-info dialogs are read by the base's own reading. Status pages come
 * from the base's loopback server. A test changes its statusPage between lookups and reads its
 * statusPages counter to see how often the screen asked.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio47332 section ("Melodies"): its playlist, playback, track info, sounds and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio47332Test extends AudioSectionTest<Audio47332> {
	/**
	 * Playlist file in the screen's private files directory; deleted in one test to prove that
	 * refresh writes it again.
	 */
	private static final String FILE = "Audio47332_playlist.json";

	public Audio47332Test() {
		super(Audio47332.class);
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		// This section's manager takes a playlist through setCurrentPlaylist.
		Audio47332_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// A lookup counts as running while pendingTask is non-null.
		return screen.pendingTask != null;
	}

	@Test
	public void theLauncherOpensTheSectionAndATappedTrackPlays() {
		openFromLauncher("Melodies");

		tap(0);
		AudioService audio = services.audio;
		assertTrue(audio.isPlaying());
		assertEquals("Opening", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Fires the listener as a user drag to 5000 ms; after services.run() the player stands at
		// 5000 and the time shows 0:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		services.run();
		assertEquals(5000, audio.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.next);
		assertEquals("Ding", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Opening", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(audio.isStopped());
		// Stop also resets the elapsed time to 0:00.
		assertEquals("0:00", text(R.id.time_current));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void opensWithTheExpandedPlaylistAndLoadsTheSavedOneNextTime() {
		open();
		// The expanded playlist gives five rows, with "Gong" in row 2.
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Gong", row(2));
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio47332_PlaylistManager.readStatus(screen));

		open();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio47332_PlaylistManager.readStatus(screen));

		// With the file deleted, refresh must rebuild the five rows and save them again.
		screen.getFileStreamPath(FILE).delete();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndThePlayerFollows() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		// A second repeat tap moves from one song to all songs.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		// The menu's single repeat is kept as ONE_TRACK.
		assertEquals("ONE_TRACK", screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

		tap(1);
		// Completion is fired by hand. With repeat-one and shuffle off, row 1, "Ding", must start
		// again.
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Ding", text(R.id.track_title));
		assertTrue(services.audio.isPlaying());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
		open();
		choose(0, "Track info");
		assertEquals("Opening|", trackInfoShown());
		assertEquals("A short tone", text(ShadowDialog.getLatestDialog(), R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndAPageThatIsNoStatusPageIsNotAskedForAgain() throws Exception {
		// Going by the assertion, 3 shows as listeners, 7 as peak, 50 as max, 2 as unique, 128 as
		// kbit/s and the last field as the song title.
		statusPage = "<html><body>3,1,7,50,2,128,Night Song</body></html>";
		open();
		load(playlist("Audio47332/playlist_8", new String[] {base + "/live"}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"}));

		choose(0, "Track info");
		// First lookup, first request: the song title follows the playlist title after a blank
		// line.
		assertEquals("Live\n\nNight Song|Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 50\nBitrate: 128 kbit/s", trackInfoShown());
		// A server error is not held against the stream: it is asked again.
		statusPage = null;
		// With no page set, each lookup shows the title alone and still reaches the server, taking
		// the count from one to three.
		choose(0, "Track info");
		assertEquals("Live|", trackInfoShown());
		choose(0, "Track info");
		trackInfoShown();
		assertEquals(3, statusPages.get());
		// A page that is no status page is: the title shows at once.
		statusPage = "<html>Not here</html>";
		// The first lookup with this page is the fourth request, and the next one shows the title
		// without asking.
		choose(0, "Track info");
		assertEquals("Live|", trackInfoShown());
		choose(0, "Track info");
		assertEquals("Live|", trackInfoShown());
		assertEquals(4, statusPages.get());
	}

	@Test
	public void aRingtoneIsSetOnceTheSettingsGrantComesBackAndALiveStreamIsRefused() {
		open();
		// An errored media-store op makes the screen ask first, in a dialog whose positive button
		// opens the write-settings screen for a result.
		mediaStore(AppOpsManager.MODE_ERRORED);
		choose(1, "Set as ringtone");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the click's work before the started activity is read.
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		// With write settings now allowed, the activity result lets the screen finish. Row 1 is
		// copied to Ringtones as ding.wav and becomes the default.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		screen.onActivityResult(50, 0, null);
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "ding.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Row 4 is a live stream and is refused with a toast.
		choose(4, "Set as notification sound");
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackOrWhatPlaysOrTheAppsName() {
		open();
		// With nothing playing, menu share falls back to the app's name.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Mivorio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Row 2 is an asset, so only its title is sent.
		choose(2, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Gong", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Row 3 is a remote file, so once it plays, menu share adds its address.
		tap(3);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Tune http://example.com/audio/tune.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
