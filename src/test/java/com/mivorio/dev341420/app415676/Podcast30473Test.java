/*
 * Robolectric tests for the Podcast30473 course list and its Podcast30473_Episode screen, on the
 * PodcastSectionTest harness with Podcast30473_PlaylistManager's current playlist and a
 * three-lecture feed. setUp serves keynote.mp3 as 2000 bytes of audio/mpeg, so the first feed row
 * downloads to a file of known size. Beyond the shared scenarios, tests check that a saved
 * playlist more than a day old is not reused, that a download is still recognised after the screen
 * stops and restarts, and that the episode screen shows download progress. control reaches actions
 * through the context menu of the episode screen's buttons view, matching an item by its title.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast30473Test extends PodcastSectionTest<Podcast30473, Podcast30473_Episode> {
	public Podcast30473Test() {
		super(Podcast30473.class, Podcast30473_Episode.class);
	}

	@Override
	protected String feedItems() {
		// Keynote downloads whole, Marathon on slow.mp3 is held or cancelled midway, and the
		// cancelled talk on gone.mp3 is the one the server lacks.
		return lecture("Keynote", "/keynote.mp3") + lecture("Marathon", "/slow.mp3") + lecture("Cancelled talk", "/gone.mp3");
	}

	@Override
	protected Playlist playlist() {
		return Podcast30473_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30473_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/** The keynote is a file of 2000 bytes. */
	@Before
	public void setUp() {
		// Runs before each test, so every test sees the keynote as this fixed response.
		server.createContext("/keynote.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The length is sent up front, 2000, matching the zero bytes written next.
			exchange.sendResponseHeaders(200, 2000);
			exchange.getResponseBody().write(new byte[2000]);
			exchange.close();
		});
	}

	private String lecture(String title, String path) {
		// The fixed date and author reappear in the share text as "The lecturer, Dec 8, 2026".
		return item(title, path, "Tue, 08 Dec 2026 09:00:00 +0000", "The lecturer");
	}

	/** Hands the screen the lectures of the test server's feed, as the manager would. */
	private void loadServerFeed() {
		loadServerFeed("Podcast30473/podcast_playlist_2", null);
	}

	/** Picks an item of the episode screen's controls menu, as a long press on them offers it. */
	private void control(Podcast30473_Episode episode, String title) {
		// The menu is built by the buttons view itself, so only entries it offers in the current
		// state can be found.
		ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		episode.findViewById(R.id.buttons).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				episode.onContextItemSelected(menu.getItem(i));
				// services.run lets the chosen action's work finish before the caller checks it.
				services.run();
				return;
			}
		}
		// A title the menu lacks fails the test rather than passing silently.
		throw new AssertionError("no control " + title);
	}

	@Test
	public void theLauncherOpensTheLecturesWhichListTheFeedPlayTheFirstAndGoUp() {
		openFromLauncher("Courses");

		// The launcher path shows the three bundled rows, with row 0 dated "Nov 3, 2026".
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Opening lecture", row(0, R.id.row_title));
		assertEquals("Nov 3, 2026", row(0, R.id.date_text));
		assertEquals("Guest lecture", row(2, R.id.row_title));
		// The first row starts playing without any tap.
		assertEquals("Opening lecture", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertTrue(screen.getFileStreamPath("Podcast30473_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Each check reads the next started intent right after its own menu pick.
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStartUnlessItIsADayOldAndRefreshReadsTheFeedAgain() throws Exception {
		open();
		controller.pause().stop().destroy();
		services.run();
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast30473_playlist.json");
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// Only "Seminar", the second row, is renamed in the saved JSON.
		java.nio.file.Files.write(saved.toPath(), json.replace("Seminar", "Saved seminar").getBytes("UTF-8"));
		open();
		// The renamed row shows that the fresh open read the saved file.
		assertEquals("Saved seminar", row(1, R.id.row_title));

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		services.run();
		assertEquals("Seminar", row(1, R.id.row_title));
		// After the refresh the stored status is SAVED.
		assertEquals(PlaylistStatus.SAVED, Podcast30473_PlaylistManager.readStatus(screen));

		controller.pause().stop().destroy();
		services.run();
		// The same edit is written again, so only the file's age differs from the first reopen.
		java.nio.file.Files.write(saved.toPath(), json.replace("Seminar", "Saved seminar").getBytes("UTF-8"));
		// 25 * 3600 * 1000L is 90,000,000 ms, 25 hours, just over a day; the long literal keeps
		// the product from overflowing int.
		saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		open();
		// A saved file this old is not used, so row 1 reads "Seminar" again.
		assertEquals("Seminar", row(1, R.id.row_title));
	}

	@Test
	public void theOptionsMenuSharesWhatPlaysOpensItsLectureAndStops() {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The options share uses the playing item's title and file name.
		assertEquals("Listening to Opening lecture opening.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30473_Episode.class.getName(), opened.getComponent().getClassName());
		// The episode screen opens at the playing index, 0; -1 is only the fallback.
		assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void aDownloadedLectureStaysDownloadedWhenTheScreenComesBackPlaysFromItsFileAndIsDeleted() throws Exception {
		loadServerFeed();
		assertEquals("Download and play,Download,Stream,Share", titles(0));
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		assertEquals("Downloaded", row(0, R.id.status_text));
		// The cached file holds the 2000 bytes setUp serves.
		assertEquals(2000, cachedFile(0).length());

		// Back on the screen, its status pass finds the file on disk: the lecture stays downloaded.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Stopping and restarting the screen runs its status pass again, now synchronously.
		controller.pause().stop();
		services.run();
		controller.restart().resume();
		services.run();
		assertTrue(services.cache.isCached(uri(0)));
		// The menu of a downloaded lecture drops the download entries.
		assertEquals("Play,Delete download,Share", titles(0));

		choose(0, "Play");
		assertTrue(services.audio.isPlaying());
		// isLocal shows Play uses the file, not the network.
		assertTrue(services.audio.isLocal());

		// The path is kept before deleting so the check after looks at the same file.
		File file = cachedFile(0);
		choose(0, "Delete download");
		services.runUntil(() -> !services.cache.isCached(uri(0)));
		assertFalse(file.exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLectureTheServerDoesNotHaveIsReportedAndMarked() throws Exception {
		loadServerFeed();
		downloadWhatTheServerLacks();
	}

	@Test
	public void downloadAndPlayStartsTheLectureOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		// Download and play starts nothing at once; the wait ends when Keynote is the current
		// item, by then cached and played locally.
		services.runUntil(() -> "Keynote".equals(services.audio.getCurrentItem().title));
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
	public void shareSendsTheLectureWithItsAuthorAndDate() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The feed share joins title, author, date and the lecture's URI.
		assertEquals("Listening to Keynote (The lecturer, Dec 8, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTappedLectureOpensWithItsDetailsAndPlaysPausesStartsOverAndStops() {
		open();
		Podcast30473_Episode episode = openEpisode(1);
		assertEquals("Seminar", text(episode, R.id.title_text));
		// Track text counts from 1, so index 1 reads "2 of 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("Questions and answers, bundled with the app", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Seminar", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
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
		Podcast30473_Episode episode = openEpisode(1);
		// Marathon is on slow.mp3, so its download stays in progress until slowDownload is counted
		// down.
		select(episode, R.id.download);
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		services.runUntil(() -> progress.getVisibility() == View.VISIBLE);
		// 3072 is the later file length, 3 << 20 = 3,145,728 bytes, divided by 1024.
		assertEquals(3072, progress.getMax());
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));

		slowDownload.countDown();
		services.runUntil(() -> services.cache.isCached(uri(1)));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		// The options menu is rebuilt so it reflects the downloaded state before the delete item
		// is checked.
		episode.invalidateOptionsMenu();
		assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
		// Once the download ends, the progress bar is hidden again.
		assertEquals(View.GONE, progress.getVisibility());
		File file = cachedFile(1);
		// 3 << 20 is 3,145,728 bytes.
		assertEquals(3 << 20, file.length());

		// The delete goes through the buttons' context menu rather than the options menu.
		control(episode, "Delete download");
		services.runUntil(() -> !services.cache.isCached(uri(1)));
		assertFalse(file.exists());
		assertEquals("Deleted", text(episode, R.id.status_text));
	}

	@Test
	public void theLectureScreenCancelsADownload() throws Exception {
		loadServerFeed();
		cancelADownloadOnTheEpisodeScreen();
	}

	@Test
	public void theLectureScreenFollowsThePlayModeAndSharesItsLecture() throws Exception {
		loadServerFeed();
		Podcast30473_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		services.run();
		assertTrue(services.audio.isStreaming());

		// commit writes the mode at once, before the next episode screen reads it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		// The download stays queued, so the Stream entry is still offered.
		services.holdDownloads = true;
		Podcast30473_Episode other = openEpisode(1);
		other.findViewById(R.id.play).performClick();
		services.run();
		// In download mode, Play queues Marathon's download instead of streaming it.
		assertEquals(CacheItem.CacheState.QUEUED, services.cache.getEntryState(uri(1)));
		// Its controls' Stream streams whatever the mode.
		control(other, "Stream");
		assertEquals("Marathon", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());

		select(other, R.id.share);
		// The share intent is read from the episode screen's own shadow.
		Intent sent = shadowOf(other).getNextStartedActivity();
		assertEquals("Listening to Marathon (The lecturer, Dec 8, 2026) " + uri(1), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
