/*
 * Robolectric tests for the Audio51673 screen ("Echoes"), built on AudioSectionTest. Unlike
 * Audio49252, nothing plays until a row is tapped. Lookups are awaited through trackInfoTask. The
 * main server's /7.html answers an HTTP 500 until a test sets statusPage. /echo.mp3 sends both an
 * ICY title and a bitrate, so the dialog of a file on the web can be checked against its headers.
 * Playlists reach the screen through Audio51673_PlaylistManager and the loaded broadcast.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio51673 section ("Echoes"): its playlist, playback, modes, track info, sounds and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio51673Test extends AudioSectionTest<Audio51673> {
	/**
	 * The saved playlist's file name in private storage. The tests edit it in place to tell a
	 * loaded playlist from a rebuilt one.
	 */
	private static final String FILE = "Audio51673_playlist.json";

	public Audio51673Test() {
		super(Audio51673.class);
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		// Called with null before each test, so no playlist from an earlier test stays in the
		// manager.
		Audio51673_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// trackInfoDialog waits while this is non-null, up to 100 idle-and-sleep rounds.
		return screen.trackInfoTask != null;
	}

	/** The dialog's title, artist (or "-") and stream text. */
	@Override
	protected String shown(Dialog dialog) {
		// A stream row that is hidden gives an empty last part, for example "Lost|-|".
		return text(dialog, R.id.title_text) + "|" + visible(dialog, R.id.artist_text, "-") + "|" + visible(dialog, R.id.shoutcast_text, "");
	}

	@Before
	public void setUp() {
		// The ICY block sends title "Valley Echo" after 16 bytes of audio, plus an icy-br header
		// of 128. The test expects both in the stream row.
		serveIcy("/echo.mp3", "Valley Echo", "128");
	}

	/** Hands the screen a playlist, as its manager does when it has loaded one. */
	private void load(String[] files, String[] types) {
		// Titles are cut to the file count. In a three-file load the third item is "Lost".
		String[] titles = Arrays.copyOf(new String[] {"Radio", "Far echo", "Lost"}, files.length);
		load(playlist("Audio51673/playlist_20", files, titles, new String[] {"On the air", "", "Not bundled"}, types));
	}

	@Test
	public void fromTheLauncherATappedTrackPlaysAndTheControlsFollowThePlayer() {
		// No track starts by itself here, so the first tap starts the player.
		openFromLauncher("Echoes");
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Ripple", row(1));

		tap(1);
		assertTrue(services.audio.isPlaying());
		assertEquals("Ripple", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A user-made change to 5000 ms seeks the player. The label reads "0:05" only after
		// services.run applies it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		services.run();
		assertEquals(5000, services.audio.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));
		click(R.id.next);
		assertEquals("Drop", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Ripple", text(R.id.track_title));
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
	public void thePlaylistIsExpandedSavedLoadedNextTimeAndRefreshed() throws Exception {
		open();
		File saved = screen.getFileStreamPath(FILE);
		assertTrue(saved.exists());
		assertEquals(PlaylistStatus.SAVED, Audio51673_PlaylistManager.readStatus(screen));
		// The saved title is renamed so the next start shows "Rippled" only if it reads the file
		// instead of rebuilding.
		replace(saved, "\"Ripple\"", "\"Rippled\"");

		open();
		assertEquals("Rippled", row(1));
		// Refresh rebuilds from the bundled list: row 1 is "Ripple" again, and the rebuilt list is
		// saved over the edited file.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertEquals("Ripple", row(1));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("\"Ripple\""));
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndAreKept() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		// The repeat indicator steps from one track to all songs on its second click.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

		// The next screen keeps the modes: past the last track, playback starts over.
		open();
		tap(4);
		click(R.id.next);
		assertEquals("Echo", text(R.id.track_title));
		Context context = screen;
		assertEquals("SEQUENTIAL", context.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndAMissingAssetItsOwn() throws Exception {
		// Every asset reads these tags, because assetTag maps all asset descriptors to one
		// metadata source.
		assetTag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cave Choir");
		assetTag(MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		open();
		choose(0, "Track info");
		assertEquals("Echo|Cave Choir|", trackInfoShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("2001", text(dialog, R.id.year_text));
		// Only a year tag and an artist tag exist, so the album row is hidden while the year row
		// shows "2001".
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A short echo", text(dialog, R.id.description_text));

		load(new String[] {base + "/live", base + "/echo.mp3", "lost.wav"}, new String[] {"stream", "remote", "asset"});
		choose(2, "Track info");
		// The missing asset gives no tags. Its title and its playlist description, "Not bundled",
		// come from the item itself.
		assertEquals("Lost|-|", trackInfoShown());
		assertEquals("Not bundled", text(ShadowDialog.getLatestDialog(), R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatusAndOfAFileOnTheWebItsTitle() throws Exception {
		open();
		load(new String[] {base + "/live", base + "/echo.mp3"}, new String[] {"stream", "remote"});
		// The page is read on each request, so setting it before the lookup is enough.
		statusPage = "<html><body>5,1,8,30,4,96,Canyon Hour</body></html>";
		choose(0, "Track info");
		assertEquals("Radio\n\nCanyon Hour|-|Online\nListeners: 5 (4 unique)\nPeak listeners: 8\nMax listeners: 30\nBitrate: 96 kbit/s", trackInfoShown());
		choose(1, "Track info");
		// The stream's own headers tell its title and bitrate.
		assertTrue(trackInfoShown().matches("(?s)Far echo\n\nValley Echo\\|-\\|Online\n.*Bitrate: 128 kbit/s"));
	}

	@Test
	public void aLiveStreamWhosePageIsNoStatusPageIsNotAskedAgainButOneWithAnHttpErrorIs() throws Exception {
		open();
		load(new String[] {base + "/live"}, new String[] {"stream"});
		choose(0, "Track info");
		// statusPage is still null here, so the server answers 500 and the dialog shows no stream
		// status. Both lookups reach the server, giving a count of 2.
		assertEquals("Radio|-|", trackInfoShown());
		choose(0, "Track info");
		trackInfoShown();
		assertEquals(2, statusPages.get());

		// Once this non-status page is fetched, the screen stops asking. Two more lookups add only
		// one request, so the count becomes 3.
		statusPage = "<html><body>Not here</body></html>";
		choose(0, "Track info");
		trackInfoShown();
		choose(0, "Track info");
		assertEquals("Radio|-|", trackInfoShown());
		assertEquals(3, statusPages.get());
	}

	@Test
	public void setAsASoundAsksForTheSettingsGrantThenCopiesTheTrackButNotALiveStream() {
		open();
		// MODE_ERRORED means the write-settings grant is missing, so choosing a sound first shows
		// a dialog asking for it.
		mediaStore(AppOpsManager.MODE_ERRORED);
		choose(2, "Set as alarm sound");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		// The grant is given before the result comes back, as if the user allowed it there. The
		// result then lets the copy of row 2, "drop.wav", proceed into the alarms folder.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		screen.onActivityResult(50, 0, null);
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "drop.wav").exists());

		choose(4, "Set as ringtone");
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackAndAFileOnTheWebWithItsAddress() {
		open();
		choose(3, "Share");
		// Row 3 is the file on the web, so the shared text ends with its address.
		assertEquals("Listening to Far echo http://example.com/audio/echo.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// With no auto-play, row 0 must be tapped to make "Echo" the current track that the menu's
		// share sends.
		tap(0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Echo", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
