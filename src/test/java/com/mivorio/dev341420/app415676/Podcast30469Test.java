/*
 * Covers the Podcast30469 section, the list screen and episode screen, through the generic section
 * test. It serves three stories by one storyteller, and the playlist passes through
 * Podcast30469_PlaylistManager's current-playlist accessors. The list can start from the screen's
 * own playlist, headed by "Prologue", or from the served feed through loadServerFeed. After each
 * menu, click or context entry, the test runs the fake services, or runs them until a condition
 * holds, and only then asserts. Stream, cancel and missing-file scenarios are inherited helpers
 * run on this feed.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast30469Test extends PodcastSectionTest<Podcast30469, Podcast30469_Episode> {
	public Podcast30469Test() {
		super(Podcast30469.class, Podcast30469_Episode.class);
	}

	@Override
	protected String feedItems() {
		// Index 1 (/slow.mp3) is held by the server until slowDownload.countDown(); index 2
		// (/gone.mp3) is the path the server lacks.
		return story("Legend", "/legend.mp3") + story("Epic", "/slow.mp3") + story("Myth", "/gone.mp3");
	}

	@Override
	protected Playlist playlist() {
		// The inherited tests get and replace the playlist only through this pair.
		return Podcast30469_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30469_PlaylistManager.setCurrentPlaylist(playlist);
	}

	private String story(String title, String path) {
		// The fixed author and date show up in every share text of this section.
		return item(title, path, "Mon, 07 Dec 2026 18:00:00 +0000", "The storyteller");
	}

	/** Hands the screen the stories of the test server's feed, as the manager would. */
	private void loadServerFeed() {
		// Passes null as the second argument, as the interview test does.
		loadServerFeed("Podcast30469/podcast_playlist_27", null);
	}

	@Test
	public void theLauncherOpensTheStoriesWhichListTheFeedPlayTheFirstAndGoUp() {
		openFromLauncher("Stories");

		// Opened from the launcher, the list shows three items and starts playing the first
		// without further steps.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Prologue", row(0, R.id.row_title));
		assertEquals("Nov 2, 2026", row(0, R.id.date_text));
		assertEquals("Saga", row(2, R.id.row_title));
		assertEquals("Prologue", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		// This file, named after the section, is the one the next test edits.
		assertTrue(screen.getFileStreamPath("Podcast30469_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStartAndRefreshReadsTheFeedAgain() throws Exception {
		open();
		// The screen is destroyed and the services run so the saved file is written before it is
		// changed.
		controller.pause().stop().destroy();
		services.run();
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast30469_playlist.json");
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// The altered title can only come from the file, which shows the next open reads it.
		java.nio.file.Files.write(saved.toPath(), json.replace("Prologue", "Saved prologue").getBytes("UTF-8"));
		open();
		assertEquals("Saved prologue", row(0, R.id.row_title));

		// Refresh is reported handled, restores the feed title and leaves the status at SAVED.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		services.run();
		assertEquals("Prologue", row(0, R.id.row_title));
		assertEquals(PlaylistStatus.SAVED, Podcast30469_PlaylistManager.readStatus(screen));
	}

	@Test
	public void theOptionsMenuSharesWhatPlaysOpensItsStoryAndStops() {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The options-menu share names what plays and its file, without author or URI.
		assertEquals("Listening to Prologue prologue.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30469_Episode.class.getName(), opened.getComponent().getClassName());
		// The -1 default separates a missing extra from index 0.
		assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void aDownloadedStoryPlaysFromItsFileAndItsDownloadIsDeleted() throws Exception {
		loadServerFeed();
		// Comma-joined entries of row 0's context menu before any download.
		assertEquals("Download and play,Download,Stream,Share", titles(0));
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		assertEquals("Downloaded", row(0, R.id.status_text));
		// The first story's download is 1000 bytes long.
		assertEquals(1000, cachedFile(0).length());
		// Once the story is downloaded, the menu swaps download and stream for Play and Delete
		// download.
		assertEquals("Play,Delete download,Share", titles(0));

		// The service keeps its default cache setting here, so a local play is expected.
		choose(0, "Play");
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());

		File file = cachedFile(0);
		choose(0, "Delete download");
		// The delete is awaited through the cache, then the file and the toast are checked.
		services.runUntil(() -> !services.cache.isCached(uri(0)));
		assertFalse(file.exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStoryTheServerDoesNotHaveIsReportedAndMarked() throws Exception {
		loadServerFeed();
		downloadWhatTheServerLacks();
	}

	@Test
	public void downloadAndPlayStartsTheStoryOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		// Download and play waits for the file, so the title is the condition to wait on.
		services.runUntil(() -> "Legend".equals(services.audio.getCurrentItem().title));
		assertTrue(services.cache.isCached(uri(0)));
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
	}

	@Test
	public void aStreamedStoryStartsOverPausesAndStops() {
		loadServerFeed();
		streamTheFirstThenStartOverPauseAndStop();
	}

	@Test
	public void aDownloadCancelledMidwayLeavesNoFile() throws Exception {
		loadServerFeed();
		cancelADownloadFromTheList();
	}

	@Test
	public void shareSendsTheStoryWithItsAuthorAndDate() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The row share is "Listening to <title> (<author>, <date>) <uri>".
		assertEquals("Listening to Legend (The storyteller, Dec 7, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTappedStoryOpensWithItsDetailsAndPlaysPausesStartsOverAndStops() {
		open();
		Podcast30469_Episode episode = openEpisode(1);
		assertEquals("Fable", text(episode, R.id.title_text));
		// The second of three items reads "2 of 3", a one-based count.
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("A short fable, bundled with the app", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Fable", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audio.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));

		// A position of 1000 before rewind makes the return to 0 meaningful.
		services.audio.seekTo(1000);
		select(episode, R.id.rewind);
		assertEquals(0, services.audio.getCurrentPosition());
		select(episode, R.id.stop);
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void theStoryScreenShowsADownloadsProgressAndDeletesTheFile() throws Exception {
		loadServerFeed();
		Podcast30469_Episode episode = openEpisode(1);
		// Row 1's download is held, which keeps the progress bar on screen.
		select(episode, R.id.download);
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		services.runUntil(() -> progress.getVisibility() == View.VISIBLE);
		// 3 << 20 bytes is 3145728; in units of 1024 that gives the maximum of 3072.
		assertEquals(3072, progress.getMax());
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));

		// Releasing the hold lets the download complete.
		slowDownload.countDown();
		services.runUntil(() -> services.cache.isCached(uri(1)));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		// The menu is rebuilt so the delete item's visibility follows the new state.
		episode.invalidateOptionsMenu();
		assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
		assertEquals(View.GONE, progress.getVisibility());
		File file = cachedFile(1);
		assertEquals(3 << 20, file.length());

		select(episode, R.id.delete);
		// Deletion is asynchronous, so the test waits until the cache no longer has the entry.
		services.runUntil(() -> !services.cache.isCached(uri(1)));
		assertFalse(file.exists());
		assertEquals("Deleted", text(episode, R.id.status_text));
	}

	@Test
	public void theStoryScreenCancelsADownload() throws Exception {
		loadServerFeed();
		cancelADownloadOnTheEpisodeScreen();
	}

	@Test
	public void theStoryScreenFollowsThePlayModeAndSharesItsStory() throws Exception {
		loadServerFeed();
		Podcast30469_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		services.run();
		// Under the default mode, play streams.
		assertTrue(services.audio.isStreaming());

		// The committed preference is read by the episode screen opened next.
		android.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		// The download stays queued, so the Stream entry is still offered.
		services.holdDownloads = true;
		Podcast30469_Episode other = openEpisode(1);
		other.findViewById(R.id.play).performClick();
		services.run();
		assertEquals(CacheItem.CacheState.QUEUED, services.cache.getEntryState(uri(1)));
		// Its context menu's Stream streams whatever the mode.
		choose(other, 14);
		assertEquals("Epic", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());

		select(other, R.id.share);
		Intent sent = shadowOf(other).getNextStartedActivity();
		// The episode screen shares with the same author, date and URI form as a row.
		assertEquals("Listening to Epic (The storyteller, Dec 7, 2026) " + uri(1), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
