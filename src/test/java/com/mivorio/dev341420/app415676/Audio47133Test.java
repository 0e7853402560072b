/*
 * Checks the Audio47133 screen through the AudioSectionTest harness. It opens from the launcher,
 * expands, saves and reloads its playlist, starts playing at once and honours an AutoPlayTrack
 * extra. It also keeps shuffle and repeat modes, and serves track info, sounds and sharing from
 * the row menu. The constructor sets the status page the harness's server returns, and tests
 * change it and count its requests. The bundled playlist has four rows: Start, Beep, Tune (a
 * remote file with an address) and a live stream.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio47133Test extends AudioSectionTest<Audio47133> {
	private static final String FILE = "Audio47133_playlist.json";

	public Audio47133Test() {
		super(Audio47133.class);
		// By position, the list gives 3 listeners, peak 7, max 50, 2 unique, 128 kbit/s and the
		// song Night Song.
		statusPage = "<body>3,1,7,50,2,128,Night Song</body>";
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Audio47133_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// A lookup is pending while the screen holds an info task.
		return screen.trackInfoTask != null;
	}

	@Test
	public void theLauncherOpensItAndItExpandsSavesAndLoadsItsPlaylist() {
		openFromLauncher("Signals");
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Beep", row(1));
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio47133_PlaylistManager.getStatus(screen));

		// With the held playlist cleared, the next screen still shows four rows, read back from
		// the saved file.
		setPlaylist(null);
		open();
		assertEquals(4, list().getAdapter().getItemCount());

		screen.getFileStreamPath(FILE).delete();
		// Refresh writes the deleted file again.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(4, list().getAdapter().getItemCount());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void itPlaysAtOnceAndTheControlsFollowThePlayer() {
		open();
		AudioService audio = services.audio;
		// Opening alone starts the first track, Start, with no tap.
		assertTrue(audio.isPlaying());
		assertEquals("Start", text(R.id.track_title));

		tap(1);
		assertEquals("Beep", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener gets a user seek to 5000 ms, shown as 0:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		services.run();
		assertEquals(5000, audio.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.prev);
		assertEquals("Start", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Beep", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(audio.isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void aTrackTheLaunchAsksForPlaysAndARotationAfterAStopLeavesItStopped() {
		// AutoPlayTrack 1 makes the screen play row 1, Beep, instead of the first track.
		controller = Robolectric.buildActivity(Audio47133.class, new Intent(services.app, Audio47133.class).putExtra("AutoPlayTrack", 1)).setup();
		screen = controller.get();
		services.run();
		assertEquals("Beep", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		// After a stop, the rebuilt screen must leave the service stopped.
		recreate();
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndAreKept() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));

		// Repeating all tracks, next on the last track starts over.
		open();
		// Row 3 is the last of four; at its completion, ALL_TRACKS wraps to Start.
		tap(3);
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Start", text(R.id.track_title));
	}

	@Test
	public void trackInfoShowsAnAssetsTextAndAStreamsStatusAndDoesNotAskAgainWhereNoStatusPageIs() throws Exception {
		open();
		choose(0, "Track info");
		assertEquals("Start|", trackInfoShown());
		assertEquals("A short tone", text(ShadowDialog.getLatestDialog(), R.id.description_text));

		// A one-track playlist whose live stream sits on the harness's /live address.
		load(playlist("Audio47133/playlist_17", new String[] {base + "/live"}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"}));
		choose(0, "Track info");
		String shown = trackInfoShown();
		// The counts come from the status page set in the constructor.
		assertTrue(shown, shown.startsWith("Live\n\nNight Song|Online\nListeners: 3 (2 unique)"));
		// The status page answers once, then sends a page that is no status page.
		statusPage = "<body>Not here</body>";
		choose(0, "Track info");
		assertEquals("Live|", trackInfoShown());
		assertEquals(2, statusPages.get());
		// The address stays known as bad when the screen is made again, as on a rotation.
		recreate();
		choose(0, "Track info");
		assertEquals("Live|", trackInfoShown());
		assertEquals(2, statusPages.get());
	}

	@Test
	public void aTrackIsSetAsAlarmSoundButALiveStreamIsNot() {
		open();
		mediaStore(AppOpsManager.MODE_ALLOWED);
		choose(1, "Set as alarm sound");
		// Beep is copied as beep.wav into the public alarms directory.
		assertTrue(new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "beep.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		choose(3, "Set as notification sound");
		// Row 3 is the live stream, which is refused with a toast.
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsARemoteTrackWithItsAddressAndThePlayingOneFromTheMenu() {
		open();
		choose(2, "Share");
		// A remote track's text carries its address after the title.
		assertEquals("Listening to Tune http://example.com/audio/tune.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The menu's share uses the playing track, Start, which opening began; its text has no
		// address.
		assertEquals("Listening to Start", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
