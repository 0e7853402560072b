/*
 * Tests the Songs audio screen under Robolectric. It covers launch and playback, the saved
 * playlist and its refresh, shuffle and repeat kept for the next screen, track info, setting a
 * notification sound after the write-settings grant, and sharing. It joins the shared
 * audio-section test base with the screen class, setCurrentPlaylist as the playlist hook and
 * trackInfoTask as the lookup check. The base's statusPage field is changed between lookups, and
 * its statusPages counter shows which lookups reached the server.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio47377 section ("Songs"): its playlist, playback, modes and track context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio47377Test extends AudioSectionTest<Audio47377> {
	/**
	 * Playlist file in the screen's private files directory; one test edits it to prove that the
	 * next open reads it.
	 */
	private static final String FILE = "Audio47377_playlist.json";

	public Audio47377Test() {
		super(Audio47377.class);
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		// This section's manager takes a playlist through setCurrentPlaylist.
		Audio47377_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// A lookup counts as running while trackInfoTask is non-null.
		return screen.trackInfoTask != null;
	}

	@Test
	public void theLauncherOpensTheSectionWhereATappedTrackPlaysAndUpReturns() {
		openFromLauncher("Songs");
		assertEquals(5, list().getAdapter().getItemCount());

		tap(1);
		assertTrue(services.audio.isPlaying());
		assertEquals("Hum", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals("Beep", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Hum", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSavedPlaylistIsLoadedNextTimeAndRefreshExpandsTheArraysAgain() throws Exception {
		open();
		File saved = screen.getFileStreamPath(FILE);
		assertTrue(saved.exists());
		assertEquals(PlaylistStatus.SAVED, Audio47377_PlaylistManager.getStatus(screen));
		// The saved title is changed so the next open can be seen reading the file.
		replace(saved, "\"Hum\"", "\"Hummed\"");

		open();
		assertEquals("Hummed", row(1));
		// Refresh expands the bundled arrays again, bringing "Hum" back both on screen and in the
		// saved JSON.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertEquals("Hum", row(1));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("\"Hum\""));
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndAreKept() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// A third repeat tap cycles back to off.
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

		// The next screen keeps the modes: past the last track, playback starts over.
		open();
		// Row 4 is the last row; with sequential order and repeat-all from the preferences, next
		// wraps to "Tone" in row 0.
		tap(4);
		click(R.id.next);
		assertEquals("Tone", text(R.id.track_title));
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
		open();
		choose(0, "Track info");
		assertEquals("Tone|", trackInfoShown());
		assertEquals("A short tone", text(ShadowDialog.getLatestDialog(), R.id.description_text));
	}

	@Test
	public void aLiveStreamWhosePageIsNoStatusPageIsNotAskedAgainButOneWithAnHttpErrorIs() throws Exception {
		open();
		load(playlist("Audio47377/playlist_19", new String[] {base + "/live"}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"}));

		choose(0, "Track info");
		// Before a status page is set, the lookup shows the title alone. The next lookup asks
		// again and gets the status: two requests.
		assertEquals("Live|", trackInfoShown());
		statusPage = "<html><body>3,1,7,50,2,128,Night Song</body></html>";
		choose(0, "Track info");
		assertTrue(trackInfoShown().startsWith("Live\n\nNight Song|Online\nListeners: 3 (2 unique)"));
		assertEquals(2, statusPages.get());

		statusPage = "<html><body>Not here</body></html>";
		// A page that is no status page costs one request, the third, and the repeated lookup
		// shows the title without asking.
		choose(0, "Track info");
		assertEquals("Live|", trackInfoShown());
		choose(0, "Track info");
		assertEquals("Live|", trackInfoShown());
		assertEquals(3, statusPages.get());
	}

	@Test
	public void setAsASoundAsksForTheSettingsGrantThenCopiesTheTrack() {
		open();
		// An errored media-store op makes the screen ask first, in a dialog whose positive button
		// opens the write-settings screen for a result.
		mediaStore(AppOpsManager.MODE_ERRORED);
		choose(2, "Set as notification sound");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the click's work before the started activity is read.
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		// With write settings now allowed, the activity result lets the screen finish copying row
		// 2 into Notifications as beep.wav.
		screen.onActivityResult(50, 0, null);
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "beep.wav").exists());
	}

	@Test
	public void shareSendsARemoteTrackWithItsAddress() {
		open();
		// Row 3 is a remote file, so the share text carries its address after the title.
		choose(3, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tune http://example.com/audio/tune.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
