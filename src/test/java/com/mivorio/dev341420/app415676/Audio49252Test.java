/*
 * Robolectric tests for the Audio49252 screen, built on AudioSectionTest. Each test opens the
 * screen, drives it through row taps, button clicks, menu items and row context menus, then runs
 * the services and checks the fake player, toasts, dialogs, the saved playlist file and the
 * started intents. Playlists handed in by load go through Audio49252_PlaylistManager and the
 * loaded broadcast. Track info is read once the lookup held in currentTask has ended. A second
 * loopback server, whose status page never holds status fields, counts how often the screen asks
 * it.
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
import android.widget.SeekBar;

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
 * The Audio49252 section ("Rhythms"): its playlist, playback, modes, track info, sounds and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio49252Test extends AudioSectionTest<Audio49252> {
	/**
	 * Name of the playlist file in the app's private storage. Opening the screen writes it, and a
	 * test can overwrite it through Playlist.PlaylistLoader to check what the next start reads.
	 */
	private static final String FILE = "Audio49252_playlist.json";
	/** The HTTP status the second server answers its status page with: 200 gives a page that is no status page. */
	private volatile int badPageStatus;
	/**
	 * Counts every request to the second server's /7.html. Comparing it with the number of lookups
	 * shows which failed pages the screen asks for again and which it stops asking for.
	 */
	private final AtomicInteger badPageRequests = new AtomicInteger();
	/**
	 * Made by startServer, so the base class stops it after each test along with the main server.
	 */
	private HttpServer badServer;

	public Audio49252Test() {
		super(Audio49252.class);
		// Every test here starts with this page on the main server's /7.html, answered with status
		// 200. Traced through the expected dialog text, 7 becomes "Listeners: 7", 12 the peak, 50
		// the maximum, 5 the unique count, 128 the bitrate in kbit/s, and "Night Drums" the title
		// under the item's own.
		statusPage = "<html><body>7,1,12,50,5,128,Night Drums</body></html>";
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		// The base class calls this with null before every test, so a playlist left in the manager
		// by an earlier test does not carry over.
		Audio49252_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// This screen keeps its lookup in currentTask. trackInfoDialog polls this until it is
		// null, for at most 100 rounds of idling and sleeping.
		return screen.currentTask != null;
	}

	/** The dialog's title, artist (or "-") and stream text. */
	@Override
	protected String shown(Dialog dialog) {
		// With the artist row hidden and no stream status, a result reads like "Other radio|-|".
		// The hidden stream row gives an empty last part.
		return text(dialog, R.id.title_text) + "|" + visible(dialog, R.id.artist_text, "-") + "|" + visible(dialog, R.id.shoutcast_text, "");
	}

	@Before
	public void setUp() throws Exception {
		// The main server serves /groove.mp3 with ICY title "Deep Groove" and no icy-br header.
		// The share test reads its address, and the track-info test checks that this title is not
		// shown.
		serveIcy("/groove.mp3", "Deep Groove", null);
		badServer = startServer();
		// The page never parses as a status page. Only its HTTP status changes, through
		// badPageStatus, which each test sets before the screen asks.
		badServer.createContext("/7.html", exchange -> {
			badPageRequests.incrementAndGet();
			answer(exchange, badPageStatus, "<html><body>Nothing</body></html>");
		});
	}

	/** Hands the screen a playlist, as its manager does when it has loaded one. */
	private void load(String[] files, String[] types) {
		// Arrays.copyOf cuts the titles to the number of files. Two files get "Radio" and "Other
		// radio", so a test's row 1 is always titled "Other radio" whatever its file is.
		String[] titles = Arrays.copyOf(new String[] {"Radio", "Other radio", "Groove", "Lost"}, files.length);
		load(playlist("Audio49252/playlist_11", files, titles, new String[] {"On the air", "", "", "Not bundled"}, types));
	}

	@Test
	public void fromTheLauncherTheFirstTrackPlaysATappedOneTooAndTheControlsFollowThePlayer() {
		openFromLauncher("Rhythms");
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Snare", row(2));
		// A new screen starts its first track itself.
		assertTrue(services.audio.isPlaying());
		assertEquals("Drum", text(R.id.track_title));
		tap(1);
		assertEquals("Clap", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The base class gives every source a 60000 ms duration, which shows as 1:00.
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag of the seek bar to 7000 ms.
		// services.run lets the seek reach the player before the position and the "0:07" label are
		// read.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		services.run();
		assertEquals(7000, services.audio.getCurrentPosition());
		assertEquals("0:07", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		click(R.id.next);
		assertEquals("Snare", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Clap", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		// The stop item is only acted on once the services run.
		services.run();
		assertTrue(services.audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Home leads up to the launcher, Activity000.
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePlaylistIsExpandedSavedLoadedNextTimeAndRefreshed() throws Exception {
		open();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio49252_PlaylistManager.readStatus(screen));

		// The next start shows what the file holds.
		Playlist saved = playlist("Audio49252/playlist_11", new String[] {"drum.wav"}, new String[] {"Saved drum"}, new String[] {""}, new String[] {"asset"});
		// A one-track playlist is written under the same file name. The row count then drops from
		// 5 to 1, which shows the next start read the file instead of rebuilding.
		new Playlist.PlaylistLoader(saved).save(screen, FILE);
		open();
		assertEquals(1, list().getAdapter().getItemCount());
		assertEquals("Saved drum", row(0));

		// With the file gone, refresh must rebuild the full five-track playlist and write the file
		// again.
		screen.getFileStreamPath(FILE).delete();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenu() {
		open();
		click(R.id.indicator_shuffle);
		// The first click on each indicator turns it on. For repeat, that is ONE_TRACK.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getRepeatMode());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// Menu choices are stored in the preferences named after AudioActivity, so they are shared
		// beyond this section. The modes are kept by enum name.
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));

		// Repeating all, next after the last track starts over.
		tap(4);
		// Row 4 is the last of the five rows, so next wraps to row 0.
		assertEquals("Beats", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Drum", text(R.id.track_title));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndAMissingAssetItsOwnFields() throws Exception {
		// assetTag points every asset's file descriptor at one metadata source, so every bundled
		// track reads these tags.
		assetTag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Big Band");
		assetTag(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Skins");
		open();
		choose(0, "Track info");
		assertEquals("Drum|Big Band|", trackInfoShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Skins", text(dialog, R.id.album_text));
		// No year tag was given, so the year row is hidden. The description comes from the
		// playlist, not from the tags.
		assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
		assertEquals("A steady beat", text(dialog, R.id.description_text));

		load(new String[] {"drum.wav", "lost.wav"}, new String[] {"asset", "asset"});
		choose(1, "Track info");
		// lost.wav is not bundled, so no tags are read. The dialog shows the item's own title, the
		// artist as "-", and no album row.
		assertEquals("Other radio|-|", trackInfoShown());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatusAndAStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		// The stream's host is the second server, so its status page is that server's /7.html.
		String bad = "http://127.0.0.1:" + badServer.getAddress().getPort() + "/live";
		open();
		load(new String[] {base + "/live", bad, base + "/groove.mp3"}, new String[] {"stream", "stream", "remote"});
		choose(0, "Track info");
		assertEquals("Radio\n\nNight Drums|-|Online\nListeners: 7 (5 unique)\nPeak listeners: 12\nMax listeners: 50\nBitrate: 128 kbit/s", trackInfoShown());

		// A server that answers with an HTTP error is asked again; one whose page is no status page is not.
		badPageStatus = 500;
		// Each lookup at status 500 reaches the server: two lookups, two requests.
		choose(1, "Track info");
		assertEquals("Other radio|-|", trackInfoShown());
		choose(1, "Track info");
		trackInfoShown();
		assertEquals(2, badPageRequests.get());
		badPageStatus = 200;
		// At status 200 the page is fetched once and found to be no status page. The following
		// lookup does not ask, so the count rises only to 3.
		choose(1, "Track info");
		trackInfoShown();
		choose(1, "Track info");
		assertEquals("Other radio|-|", trackInfoShown());
		assertEquals(3, badPageRequests.get());

		// A file on the web shows the item's own title, whatever its server names.
		choose(2, "Track info");
		assertEquals("Groove|-|", trackInfoShown());
	}

	@Test
	public void setAsRingtoneCopiesTheTrackButNotALiveStream() {
		open();
		// MODE_ALLOWED means WRITE_SETTINGS is already granted, so no settings prompt comes before
		// the copy.
		mediaStore(AppOpsManager.MODE_ALLOWED);
		choose(2, "Set as notification sound");
		services.run();
		// Row 2, "Snare", is copied under its file name into the public notifications folder, and
		// that copy becomes the default notification sound.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "snare.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		// Row 4 is a live stream, which is refused with a toast instead of being copied.
		choose(4, "Set as ringtone");
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackAndAFileOnTheWebWithItsAddress() {
		open();
		choose(3, "Share");
		// Row 3 is a file on the web, so its address follows its title.
		assertEquals("Listening to Groove http://example.com/audio/groove.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The menu's share sends the current track, which is "Drum" because the first track
		// started on its own.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Drum", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
