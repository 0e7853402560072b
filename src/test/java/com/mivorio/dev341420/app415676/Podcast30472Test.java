/*
 * Robolectric tests for the Podcast30472 seminar list and its Podcast30472_Episode screen, on the
 * PodcastSectionTest harness pointed at Podcast30472_PlaylistManager's loaded playlist and a
 * two-item feed. Several tests hand their whole scenario to shared harness methods for
 * downloading, streaming and cancelling. The load helper swaps in a hand-made playlist: it stops
 * audio, expands the given files with Playlist.PlaylistExpander under KEY, stores the result in
 * the manager and broadcasts PLAYLIST_LOADED. trackInfo picks the track-info context item and
 * waits for its background task before returning the shown dialog. Together they check asset tags,
 * the fallback title and description, and that a stream's status page is fetched only once.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast30472Test extends PodcastSectionTest<Podcast30472, Podcast30472_Episode> {
	/**
	 * The same key goes to the expander in load and to loadServerFeed.
	 */
	private static final String KEY = "Podcast30472/podcast_playlist_14";

	public Podcast30472Test() {
		super(Podcast30472.class, Podcast30472_Episode.class);
	}

	@Override
	protected String feedItems() {
		// Guest downloads whole, while Seminar, on slow.mp3, is the one kept queued or cancelled
		// midway.
		return lecture("Guest", "/guest.mp3") + lecture("Seminar", "/slow.mp3");
	}

	@Override
	protected Playlist playlist() {
		return Podcast30472_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30472_PlaylistManager.setLoadedPlaylist(playlist);
	}

	private String lecture(String title, String path) {
		// The fixed date and author reappear in the expected share text as "A guest, Dec 7, 2026".
		return item(title, path, "Mon, 07 Dec 2026 14:00:00 +0000", "A guest");
	}

	/** Hands the open screen a playlist, as the manager's load does. */
	private void load(String[] files, String[] titles, String[] types) {
		// Playback is stopped through the audio service's own stop action before the playlist is
		// replaced.
		services.audio.onStartCommand(new Intent(services.audio.getStopAction()), 0, 1);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, null, KEY);
		// A single description is given to the expansion; the track-info test reads it back as
		// "From the test" for the first of the two tracks.
		Podcast30472_PlaylistManager.setLoadedPlaylist(expander.expand(files, titles, new String[] {"From the test"}, types).build());
		// The local broadcast tells the open screen the playlist changed, and services.run lets
		// the work it sets off finish.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Podcast30472.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	private void loadServerFeed() {
		loadServerFeed(KEY, null);
	}

	/** Asks for the row's track info, lets the task finish off the main thread, and gives the dialog. */
	private Dialog trackInfo(int row) throws Exception {
		// Menu.add takes group, item id, order and title, so the row index travels as the item id.
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, row, 0, "Track info"));
		// Polls at most 100 times with 20 ms sleeps, about two seconds, until trackInfoTask is
		// cleared; the sleep gives the off-thread work time while the main looper is idled.
		for (int i = 0; i < 100 && screen.trackInfoTask != null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One last idle delivers what the finished task posted, so the dialog is showing.
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void theLauncherOpensTheLecturesWhichListTheFeedPlayTheFirstAndGoUp() {
		openFromLauncher("Seminars");

		// The launcher path shows the three bundled rows, not the two-item feed.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Introduction", row(0, R.id.row_title));
		assertEquals("Nov 2, 2026", row(0, R.id.date_text));
		assertEquals("Guest lecture", row(2, R.id.row_title));
		// Opening from the launcher starts the first row playing with no tap.
		assertEquals("Introduction", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		// This saved file is what the saved-playlist test edits.
		assertTrue(screen.getFileStreamPath("Podcast30472_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Each check reads the next started intent right after its own pick.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOptionsMenuSharesWhatPlaysOpensItsLectureAndStops() {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The options share uses the playing item's title and file name.
		assertEquals("Listening to Introduction intro.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30472_Episode.class.getName(), opened.getComponent().getClassName());
		// The episode screen is opened at the playing index, 0; -1 is only the fallback.
		assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStartAndRefreshReadsTheFeedAgain() throws Exception {
		open();
		// Tearing the screen down and draining services lets the playlist be saved before it is
		// read.
		controller.pause().stop().destroy();
		services.run();
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast30472_playlist.json");
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// The edited title proves the next open reads the saved file instead of the bundled
		// playlist.
		java.nio.file.Files.write(saved.toPath(), json.replace("Introduction", "Saved introduction").getBytes("UTF-8"));
		open();
		assertEquals("Saved introduction", row(0, R.id.row_title));

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		services.run();
		assertEquals("Introduction", row(0, R.id.row_title));
		// Here the stored status is read with getStatus; after the refresh it is SAVED.
		assertEquals(PlaylistStatus.SAVED, Podcast30472_PlaylistManager.getStatus(screen));
	}

	@Test
	public void aDownloadedLecturePlaysFromItsFileAndItsDownloadIsDeleted() throws Exception {
		loadServerFeed();
		downloadTheFirstPlayItFromItsFileAndDeleteIt();
	}

	@Test
	public void downloadAndPlayStartsTheLectureOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		services.runUntil(() -> "Guest".equals(services.audio.getCurrentItem().title));
		// By the time Guest plays, its file must be cached and played locally.
		assertTrue(services.cache.isCached(uri(0)));
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
	}

	@Test
	public void aStreamedLectureStartsOverPausesAndStops() {
		loadServerFeed();
		streamTheFirstThenStartOverPauseAndStop();
	}

	@Test
	public void aDownloadCancelledMidwayLeavesNoFile() throws Exception {
		loadServerFeed();
		cancelADownloadFromTheList();
	}

	@Test
	public void shareSendsTheLectureWithItsSpeakerAndDate() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The feed share joins title, author, date and the lecture's URI.
		assertEquals("Listening to Guest (A guest, Dec 7, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsOrItsOwnTitleAndAStreamsBadStatusPageIsNotAskedAgain() throws Exception {
		// A one-element array lets the handler lambda count requests, since a captured local must
		// be effectively final.
		int[] statusPages = {0};
		// This page answers 200 but holds no status.
		server.createContext("/7.html", exchange -> {
			statusPages[0]++;
			byte[] page = "<html>no status here</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		open();
		Dialog dialog = trackInfo(1);
		assertEquals("Review", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Going over the first part, bundled with the app", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// An asset with no artist hides the artist field.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

		// A missing asset and a stream on the test server replace the bundled playlist.
		load(new String[] {"missing.wav", base + "/radio"}, new String[] {"Gone", "Radio"}, new String[] {"asset", "stream"});
		// Robolectric prepares a managed dialog only when it makes it.
		screen.removeDialog(2);
		dialog = trackInfo(0);
		assertEquals("Gone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// The missing asset falls back to its given title and the expansion's description.
		assertEquals("From the test", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

		// The stream's info is asked for twice, each time with a fresh dialog.
		for (int i = 0; i < 2; i++) {
			screen.removeDialog(2);
			dialog = trackInfo(1);
			assertEquals("Radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		}
		// Two requests for the stream's info reach the page only once.
		assertEquals(1, statusPages[0]);
	}

	@Test
	public void aTappedLectureOpensWithItsDetailsAndPlaysPausesStartsOverAndStops() {
		open();
		Podcast30472_Episode episode = openEpisode(1);
		assertEquals("Review", text(episode, R.id.title_text));
		// Track text counts from 1, so index 1 reads "2 of 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("Going over the first part, bundled with the app", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Review", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
		// While playing, the pause control is visible.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audio.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));

		// Moving to 1000 first makes the rewind to 0 observable.
		services.audio.seekTo(1000);
		select(episode, R.id.rewind);
		assertEquals(0, services.audio.getCurrentPosition());
		select(episode, R.id.stop);
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void theLectureScreenShowsADownloadsProgressAndDeletesTheFile() throws Exception {
		loadServerFeed();
		downloadOnTheEpisodeScreenWithProgressAndDeleteTheFile();
	}

	@Test
	public void theLectureScreenCancelsADownload() throws Exception {
		loadServerFeed();
		cancelADownloadOnTheEpisodeScreen();
	}

	@Test
	public void theLectureScreenFollowsThePlayModeAndSharesItsLecture() throws Exception {
		loadServerFeed();
		Podcast30472_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		services.run();
		assertTrue(services.audio.isStreaming());

		// commit writes the mode at once, before the next episode screen reads it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		// The download stays queued, so the Stream entry is still offered.
		services.holdDownloads = true;
		Podcast30472_Episode other = openEpisode(1);
		other.findViewById(R.id.play).performClick();
		services.run();
		// The download mode downloads it rather than streaming it.
		assertEquals(CacheItem.CacheState.QUEUED, services.cache.getEntryState(uri(1)));
		// Seminar did not start here, so the later check proves the Stream entry started it.
		assertFalse("Seminar".equals(services.audio.getCurrentItem().title));
		// Its context menu's Stream streams whatever the mode.
		choose(other, 14);
		assertEquals("Seminar", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());

		select(other, R.id.share);
		Intent sent = shadowOf(other).getNextStartedActivity();
		// The share intent is read from the episode screen's shadow.
		assertEquals("Listening to Seminar (A guest, Dec 7, 2026) " + uri(1), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
