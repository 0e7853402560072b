/*
 * Drives the Tones audio screen under Robolectric and checks what the user sees and what the
 * player does: opening from the launcher, tapping rows, the playback controls, the saved playlist
 * file, shuffle and repeat, track-info dialogs, ringtone copying and share intents. The class
 * joins the shared audio-section test base through its constructor and three overrides: the
 * manager hook that hands a playlist to the screen, the check that a track-info lookup is still
 * running, and the way a track-info dialog is read back as one string. setUp gives the main
 * loopback server an ICY-tagged file. It also starts a second server whose status page answers
 * with badPageStatus and counts every request, so a test can tell whether a stream was asked
 * again.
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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio47251 section ("Tones"): its playlist, playback, modes, track info, sounds and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio47251Test extends AudioSectionTest<Audio47251> {
	/**
	 * Name of the playlist file the screen writes to its private files directory; tests delete it
	 * to check that refresh writes it again.
	 */
	private static final String FILE = "Audio47251_playlist.json";
	/** What the second server's status page answers: an HTTP status, or 200 with a page that is no status page. */
	private volatile int badPageStatus;
	/**
	 * Bumped by the second server's handler thread and read by the test thread, hence atomic, as
	 * badPageStatus is volatile for the same reason.
	 */
	private final AtomicInteger badPageRequests = new AtomicInteger();
	/**
	 * Second loopback server, for streams whose status page never gives a usable status; started
	 * in setUp.
	 */
	private HttpServer badServer;

	public Audio47251Test() {
		super(Audio47251.class);
		// Status page the main server gives live streams here. Going by the live-stream assertion,
		// 4 shows as listeners, 9 as peak, 40 as max, 3 as unique, 64 as kbit/s and the last field
		// as the song title.
		statusPage = "<html><body>4,1,9,40,3,64,Morning Show</body></html>";
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		// This section's manager takes a playlist through setLoadedPlaylist; each section test
		// names its own hook.
		Audio47251_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// A lookup counts as running while the screen holds a non-null trackInfoTask.
		return screen.trackInfoTask != null;
	}

	/** The dialog's title, artist (or "-") and stream text. */
	@Override
	protected String shown(Dialog dialog) {
		// Joins the three fields with "|". An asset tagged with artist Sun Choir and with no
		// stream text reads "Dawn|Sun Choir|", and a stream with no artist reads "Radio|-|…".
		return text(dialog, R.id.title_text) + "|" + visible(dialog, R.id.artist_text, "-") + "|" + visible(dialog, R.id.shoutcast_text, "");
	}

	@Before
	public void setUp() throws Exception {
		// The ICY title "Sea Tune" is what the remote-file track-info test expects in place of the
		// playlist title "Tune".
		serveIcy("/tune.mp3", "Sea Tune", null);
		badServer = startServer();
		// Each hit is counted before it is answered, so tests can see whether the screen asked
		// again.
		badServer.createContext("/7.html", exchange -> {
			badPageRequests.incrementAndGet();
			// The status is read at request time, so a test can switch between a 404 and a 200
			// page that is no status page.
			answer(exchange, badPageStatus, "<html><body>Not here</body></html>");
		});
	}

	/** Hands the screen a playlist, as its manager does when it has loaded one. */
	private void load(String[] files, String[] types) {
		// Cuts the four titles down to the number of files: two files get "Radio" and "Other
		// radio".
		String[] titles = Arrays.copyOf(new String[] {"Radio", "Other radio", "Tune", "Lost"}, files.length);
		load(playlist("Audio47251/playlist_7", files, titles, new String[] {"On the air", "", "", "Not bundled"}, types));
	}

	@Test
	public void fromTheLauncherATappedTrackPlaysAndTheControlsFollowThePlayer() {
		openFromLauncher("Tones");
		// The expanded playlist gives five rows.
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Dusk", row(2));
		tap(0);
		assertTrue(services.audio.isPlaying());
		assertEquals("Dawn", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("1:00", text(R.id.time_total));
		android.widget.SeekBar seekBar = (android.widget.SeekBar) screen.findViewById(R.id.seekbar);
		// Fires the listener as a user drag to 5000 ms. services.run() lets the seek reach the
		// player, which must then stand at 5000 and show 0:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		services.run();
		assertEquals(5000, services.audio.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		click(R.id.next);
		assertEquals("Tide", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Dawn", text(R.id.track_title));
		// Stop goes through the options menu and only takes effect after services.run().
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());

		// Up must start Activity000.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePlaylistIsExpandedSavedLoadedNextTimeAndRefreshed() {
		open();
		// The first open writes the expanded playlist to FILE and marks it SAVED.
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio47251_PlaylistManager.readStatus(screen));

		// The second open reads the saved file, keeping five rows and the SAVED status.
		open();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio47251_PlaylistManager.readStatus(screen));

		// With the file deleted, refresh must rebuild the list and save it again.
		screen.getFileStreamPath(FILE).delete();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndTheServiceFollows() {
		open();
		click(R.id.indicator_shuffle);
		// Each indicator tap steps its mode and toasts the new one.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// Modes are kept in the shared preferences named after AudioActivity, under PLAYLIST_MODE
		// and REPEAT_MODE.
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));

		// Repeating all, next after the last track starts over.
		tap(4);
		// Row 4 is the last of the five rows, so next has to wrap to row 0, "Dawn".
		assertEquals("Live", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Dawn", text(R.id.track_title));
		assertTrue(services.audio.isPlaying());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// The menu item still toasts "No current track" while Dawn plays.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScreenMadeAgainWhilePlayingFollowsThePlayer() {
		open();
		tap(2);
		// The rebuilt screen must pick up the running player. Pause stays visible, and next moves
		// from row 2 to row 3, "Tune", which is the player's track index 3.
		recreate();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals("Tune", text(R.id.track_title));
		assertEquals(3, services.audio.trackIndex);
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Tags are set before open so the asset lookup finds them. The dialog shows the artist and
		// year and hides the album, which has no tag.
		assetTag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sun Choir");
		assetTag(MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		choose(0, "Track info");
		assertEquals("Dawn|Sun Choir|", trackInfoShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1999", text(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A morning tone", text(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
		// A stream on the second server, so its status page comes from badPageStatus.
		String bad = "http://127.0.0.1:" + badServer.getAddress().getPort() + "/live";
		open();
		load(new String[] {base + "/live", bad}, new String[] {"stream", "stream"});
		choose(0, "Track info");
		// The song title from the status page joins the playlist title after a blank line, and the
		// other fields fill the stream text.
		assertEquals("Radio\n\nMorning Show|-|Online\nListeners: 4 (3 unique)\nPeak listeners: 9\nMax listeners: 40\nBitrate: 64 kbit/s", trackInfoShown());

		// A server that answers with an HTTP error is asked again; one that has no status page is not.
		badPageStatus = 404;
		// Under 404 the title alone shows, and the repeated lookup reaches the server again: two
		// requests.
		choose(1, "Track info");
		assertEquals("Other radio|-|", trackInfoShown());
		choose(1, "Track info");
		trackInfoShown();
		assertEquals(2, badPageRequests.get());
		// A 200 page that is no status page costs one request, the third; after it the title shows
		// without asking.
		badPageStatus = 200;
		choose(1, "Track info");
		trackInfoShown();
		choose(1, "Track info");
		assertEquals("Other radio|-|", trackInfoShown());
		assertEquals(3, badPageRequests.get());
	}

	@Test
	public void trackInfoOfAFileOnTheWebShowsTheTitleItsServerNamesAndAMissingAssetItsOwn() throws Exception {
		open();
		load(new String[] {base + "/live", base + "/live2", base + "/tune.mp3", "lost.wav"}, new String[] {"stream", "stream", "remote", "asset"});
		// For the remote file the ICY title replaces "Tune". The asset that is not bundled shows
		// its playlist title and description.
		choose(2, "Track info");
		assertEquals("Sea Tune|-|", trackInfoShown());
		choose(3, "Track info");
		assertEquals("Lost|-|", trackInfoShown());
		assertEquals("Not bundled", text(ShadowDialog.getLatestDialog(), R.id.description_text));
	}

	@Test
	public void setAsRingtoneCopiesTheTrackButNotALiveStream() {
		open();
		// With the media store allowed, the ringtone goes straight through: row 1 is copied to
		// Ringtones as tide.wav and becomes the default.
		mediaStore(AppOpsManager.MODE_ALLOWED);
		choose(1, "Set as ringtone");
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tide.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Row 4 is a live stream and is refused with a toast.
		choose(4, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackAndAFileOnTheWebWithItsAddress() {
		open();
		// Row 3 is a remote file, so the share text adds its address.
		choose(3, "Share");
		assertEquals("Listening to Tune http://example.com/audio/tune.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(0);
		// Menu share uses the playing track, Dawn, an asset, so no address follows.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Dawn", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
