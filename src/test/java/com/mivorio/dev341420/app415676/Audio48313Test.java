/*
 * Robolectric tests drive the Audio48313 screen through the shared AudioSectionTest base. This
 * class gives the base a playlist setter, a look-up check and a reader for the track-info dialog.
 * Before each test, setUp opens the section from the launcher and serves a remote song whose
 * server sends the title "Far Song". statusPage is the page a live stream's status request is
 * expected to get, and statusPages counts those requests. Each test taps rows, clicks controls or
 * picks menu items, then checks the player, toasts, kept preferences, the saved playlist file and
 * started intents.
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

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio48313 section, opened from the launcher: its playlist, the player, the modes, and the
 * track menu (track info through its DownloadListener, TrackInfoListener and ShowInfoTask classes,
 * set as a sound, share).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio48313Test extends AudioSectionTest<Audio48313> {
	/**
	 * Name of the playlist file in the screen's private files directory. The tests check it,
	 * delete it and expect it written again.
	 */
	private static final String FILE = "Audio48313_playlist.json";

	public Audio48313Test() {
		super(Audio48313.class);
		// Seven comma-separated fields. The live-stream test expects 5 as listeners, 2 as unique,
		// 8 as peak, 40 as max and 128 as the bitrate, and the trailing text "Late Show" as the
		// song.
		statusPage = "<html><body>5,1,8,40,2,128,Late Show</body></html>";
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		// Sets the manager's current playlist directly. Passing null makes the next open find the
		// playlist some other way, which one test uses.
		Audio48313_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean lookingUp() {
		// A track-info look-up counts as running for as long as the screen holds a task for it.
		return screen.trackInfoTask != null;
	}

	/** What dialog 2 shows: each field, empty where hidden, followed by "|". */
	@Override
	protected String shown(Dialog dialog) {
		StringBuilder shown = new StringBuilder();
		// The field order is fixed, so "Hum||Dusk|2001||A low hum|" reads as title, artist, album,
		// year, status and description, with the artist and status hidden.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			shown.append(visible(dialog, id, "")).append('|');
		}
		return shown.toString();
	}

	@Before
	public void setUp() {
		openFromLauncher("Chimes");
		serveIcy("/song.mp3", "Far Song", null);
	}

	/** Hands the screen tracks on the test's server and an asset that isn't there, as its manager would. */
	private void loadOtherTracks() {
		// Three rows, one of each type: a live stream on the test server, an asset name the assets
		// lack, and the served song. Only the asset has a description.
		load(playlist("Audio48313/playlist_10", new String[] {base + "/live", "gone.wav", base + "/song.mp3"}, new String[] {"Live", "Gone", "Song"},
				new String[] {"", "Not in the assets", ""}, new String[] {"stream", "asset", "remote"}));
	}

	@Test
	public void fromTheLauncherItPlaysItsTracksAndUpReturns() {
		// These five rows come from the section's own expanded playlist, and row 1 is Ping.
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Ping", row(1));
		tap(1);
		assertTrue(services.audio.isPlaying());
		assertEquals("Ping", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the seek bar's listener directly, as a user drag to 30000 ms would. The player and
		// the 0:30 label are checked only after services.run().
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		services.run();
		assertEquals(30000, services.audio.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		click(R.id.next);
		assertEquals("Ring", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Ping", text(R.id.track_title));
		// Stop is checked only after services.run(), the same as the seek.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());

		// Up from the options menu must start the launcher, Activity000.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theExpandedPlaylistIsSavedLoadedNextTimeAndRefreshed() {
		// The open in setUp has already written the file and left a SAVED status.
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio48313_PlaylistManager.readStatus(screen));
		// With the manager's copy cleared, the reopen still shows five rows, so they must come
		// from elsewhere.
		setPlaylist(null);
		openFromLauncher("Chimes");
		assertEquals(5, list().getAdapter().getItemCount());

		// With the file deleted, refresh has to build the playlist again and save it anew.
		screen.getFileStreamPath(FILE).delete();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndAreKept() {
		click(R.id.indicator_shuffle);
		// Each indicator click moves one mode on and reports it in a toast.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// Both modes are kept in the AudioActivity preference file under enum-style names.
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));

		// Repeat all: past the last track the next one is the first.
		tap(4);
		click(R.id.next);
		assertEquals("Hum", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndStaysAfterRecreation() throws Exception {
		// Tags the test's retriever returns for the asset. The expected dialog shows the album and
		// year but no artist.
		assetTag(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dusk");
		assetTag(MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		choose(0, "Track info");
		// Left open, the dialog comes back on the screen made again.
		assertEquals("Hum||Dusk|2001||A low hum|", shown(trackInfoDialog()));

		// The dialog's text must be the same after the activity is made again.
		recreate();
		assertEquals("Hum||Dusk|2001||A low hum|", trackInfoShown());
	}

	@Test
	public void trackInfoOfAnAssetThatCantBeOpenedShowsItsTitle() throws Exception {
		loadOtherTracks();
		choose(1, "Track info");
		// Gone can't be opened, so only its title and its playlist description show.
		assertEquals("Gone|||||Not in the assets|", trackInfoShown());
	}

	@Test
	public void trackInfoOfARemoteFileShowsTheTitleItsServerSends() throws Exception {
		loadOtherTracks();
		choose(2, "Track info");
		// The title is the one the server sends, "Far Song", not the playlist's "Song".
		assertEquals("Far Song||||||", trackInfoShown());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
		loadOtherTracks();
		choose(0, "Track info");
		// The playlist title and the song on the status page are joined by a blank line, and the
		// status lines fill the fifth field.
		assertEquals("Live\n\nLate Show||||Online\nListeners: 5 (2 unique)\nPeak listeners: 8\nMax listeners: 40\nBitrate: 128 kbit/s||", trackInfoShown());
	}

	@Test
	public void aStreamWhosePageIsNoStatusPageIsNotAskedAgain() throws Exception {
		// A page without the comma-separated fields.
		statusPage = "<html><body>Not here</body></html>";
		loadOtherTracks();
		choose(0, "Track info");
		assertEquals("Live||||||", trackInfoShown());
		choose(0, "Track info");
		assertEquals("Live||||||", trackInfoShown());
		// Two look-ups make only one request, because the answer to a page that isn't a status
		// page is remembered.
		assertEquals(1, statusPages.get());
	}

	@Test
	public void aTrackIsSetAsASoundAndShared() {
		// Allows media-store writes, so the copy below can go through.
		mediaStore(AppOpsManager.MODE_ALLOWED);
		choose(2, "Set as alarm sound");
		services.run();
		// Row 2, Ring, is expected as ring.wav in the public alarms folder and as the default
		// alarm sound.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "ring.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		// Row 4 is a live stream, so it is refused with a toast.
		choose(4, "Set as notification sound");
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

		// Row 3 is a remote file, so the shared text carries its address after the title.
		choose(3, "Share");
		assertEquals("Listening to Song http://example.com/audio/song.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(1);
		// Share from the options menu uses the playing track, and Ping's text has no address.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Ping", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
