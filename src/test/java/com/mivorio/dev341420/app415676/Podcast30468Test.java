/*
 * Runs the shared section checks against Podcast30468 and its episode screen, with three interview
 * items on the served feed. The playlist goes through Podcast30468_PlaylistManager's
 * loaded-playlist accessors. Tests start from the playlist the screen opens with, where "Greeting"
 * leads, or from the served feed through loadServerFeed. They drive menus, views and context
 * entries, then step the fake services until the awaited state holds. Some scenarios come from
 * inherited helpers, while the cancel-and-error check is written out here.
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
public class Podcast30468Test extends PodcastSectionTest<Podcast30468, Podcast30468_Episode> {
	public Podcast30468Test() {
		super(Podcast30468.class, Podcast30468_Episode.class);
	}

	@Override
	protected String feedItems() {
		// Row 1 (/slow.mp3) is the held download and row 2 (/gone.mp3) is missing on the server;
		// the cancel and error test below relies on both.
		return interview("Author", "/author.mp3") + interview("Panel", "/slow.mp3") + interview("Gone", "/gone.mp3");
	}

	@Override
	protected Playlist playlist() {
		// Both overrides must use the same manager accessors, or the inherited tests would read a
		// different playlist from the one they set.
		return Podcast30468_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30468_PlaylistManager.setLoadedPlaylist(playlist);
	}

	private String interview(String title, String path) {
		// All three interviews share one date and host, which the share tests expect in their
		// text.
		return item(title, path, "Tue, 15 Dec 2026 10:00:00 +0000", "The host");
	}

	/** Hands the screen the interviews of the test server's feed, as the manager would. */
	private void loadServerFeed() {
		// The second argument is null here, unlike the Podcast30467 test, which passes its episode
		// class name.
		loadServerFeed("Podcast30468/podcast_playlist_30", null);
	}

	@Test
	public void theLauncherOpensTheInterviewsWhichListTheFeedPlayTheFirstAndGoUp() {
		openFromLauncher("Interviews");

		// The launcher-opened list shows the screen's own three items, not the served interviews,
		// and plays the first at once.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Greeting", row(0, R.id.row_title));
		assertEquals("Dec 7, 2026", row(0, R.id.date_text));
		assertEquals("Long interview", row(2, R.id.row_title));
		assertEquals("Greeting", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		// The section's playlist is saved under its own file name; the next test rewrites that
		// file.
		assertTrue(screen.getFileStreamPath("Podcast30468_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Home leads up to Activity000; getNextStartedActivity returns the intent from the most
		// recent choice.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStartAndRefreshReadsTheFeedAgain() throws Exception {
		open();
		// Destroying the screen and running the services leaves the saved file complete before the
		// hand edit.
		controller.pause().stop().destroy();
		services.run();
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast30468_playlist.json");
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// Only a read of the saved file can make "Saved greeting" appear on the next open.
		java.nio.file.Files.write(saved.toPath(), json.replace("Greeting", "Saved greeting").getBytes("UTF-8"));
		open();
		assertEquals("Saved greeting", row(0, R.id.row_title));

		// Refresh brings back the feed title and leaves the manager's status at SAVED.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		services.run();
		assertEquals("Greeting", row(0, R.id.row_title));
		assertEquals(PlaylistStatus.SAVED, Podcast30468_PlaylistManager.readStatus(screen));
	}

	@Test
	public void theOptionsMenuSharesWhatPlaysOpensItsInterviewAndStops() {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// What plays is shared as its title and file name.
		assertEquals("Listening to Greeting greeting.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30468_Episode.class.getName(), opened.getComponent().getClassName());
		// -1 is only a default, so 0 shows the extra was set to the first track.
		assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		// The stop reaches the audio fake through queued work, which run completes.
		services.run();
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void aDownloadedInterviewPlaysFromItsFileAndItsDownloadIsDeleted() throws Exception {
		loadServerFeed();
		// Download, play from the file and delete are an inherited scenario run on row 0.
		downloadTheFirstPlayItFromItsFileAndDeleteIt();
	}

	@Test
	public void downloadAndPlayStartsTheInterviewOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		// Playback starts only after the file lands, hence the wait on the title.
		services.runUntil(() -> "Author".equals(services.audio.getCurrentItem().title));
		assertTrue(services.cache.isCached(uri(0)));
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
	}

	@Test
	public void aStreamedInterviewStartsOverPausesAndStops() {
		loadServerFeed();
		streamTheFirstThenStartOverPauseAndStop();
	}

	@Test
	public void aDownloadCancelledMidwayLeavesNoFileAndOneTheServerLacksIsReported() throws Exception {
		loadServerFeed();
		choose(1, "Download");
		// The download writes first to the cached path plus ".part"; waiting for that file makes
		// the cancel hit a download under way.
		File part = new File(cachedFile(1).getPath() + ".part");
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.DOWNLOADING && part.exists());
		assertEquals("Downloading", row(1, R.id.status_text));
		choose(1, "Cancel download");
		// Releasing the held response lets the cancelled download end and clean up its part file.
		slowDownload.countDown();
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.CANCELLED && !part.exists());
		assertEquals("Cancelled", row(1, R.id.status_text));
		// Neither the part file nor the final file may remain after the cancel.
		assertFalse(cachedFile(1).exists());

		choose(2, "Download");
		// /gone.mp3 ends in ERROR, the row shows "Error", and the toast carries the HTTP status
		// line.
		services.runUntil(() -> services.cache.getEntryState(uri(2)) == CacheItem.CacheState.ERROR);
		assertEquals("Error", row(2, R.id.status_text));
		assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheInterviewWithItsHostAndDate() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Author (The host, Dec 15, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTappedInterviewOpensWithItsDetailsAndPlaysPausesStartsOverAndStops() {
		open();
		Podcast30468_Episode episode = openEpisode(1);
		assertEquals("Guest", text(episode, R.id.title_text));
		// The second of three items reads "2 of 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("A short talk with a guest, bundled with the app", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Guest", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audio.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));

		// Seeking to 1000 first makes the reset to 0 by rewind observable.
		services.audio.seekTo(1000);
		select(episode, R.id.rewind);
		assertEquals(0, services.audio.getCurrentPosition());
		select(episode, R.id.stop);
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void theInterviewScreenShowsADownloadsProgressPlaysTheFileAndDeletesIt() throws Exception {
		loadServerFeed();
		Podcast30468_Episode episode = openEpisode(1);
		// Row 1 is the held download, so its progress bar stays visible until the release.
		select(episode, R.id.download);
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		services.runUntil(() -> progress.getVisibility() == View.VISIBLE);
		// 3072 is the 3 << 20-byte file counted in units of 1024.
		assertEquals(3072, progress.getMax());
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));

		slowDownload.countDown();
		services.runUntil(() -> services.cache.isCached(uri(1)));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		// Rebuilding the menu makes the delete item reflect the finished download.
		episode.invalidateOptionsMenu();
		assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
		assertEquals(View.GONE, progress.getVisibility());
		File file = cachedFile(1);
		assertEquals(3 << 20, file.length());
		// It plays from its file, even after an audio section turned the service off the cache.
		services.audio.setPlayFromCache(false);
		episode.findViewById(R.id.play).performClick();
		services.run();
		// Playing local here means the episode screen passes the file even though the service was
		// told not to use its cache.
		assertTrue(services.audio.isLocal());

		select(episode, R.id.delete);
		// The delete completes asynchronously, so the test waits for the cache entry to go.
		services.runUntil(() -> !services.cache.isCached(uri(1)));
		assertFalse(file.exists());
		assertEquals("Deleted", text(episode, R.id.status_text));
	}

	@Test
	public void theInterviewScreenCancelsADownload() throws Exception {
		loadServerFeed();
		cancelADownloadOnTheEpisodeScreen();
	}

	@Test
	public void theInterviewScreenPlaysAWebInterviewAsThePlayModeSaysAndSharesIt() throws Exception {
		loadServerFeed();
		Podcast30468_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Author", services.audio.getCurrentItem().title);
		// With no mode set, play streams row 0.
		assertTrue(services.audio.isStreaming());

		// commit is synchronous, so the next episode screen already sees DOWNLOAD mode.
		android.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		// The download stays queued, so the Stream entry is still offered.
		services.holdDownloads = true;
		Podcast30468_Episode other = openEpisode(1);
		other.findViewById(R.id.play).performClick();
		services.run();
		// Its download has begun, on a thread of its own that may have told of it already.
		assertEquals(CacheItem.CacheState.QUEUED, services.cache.getEntryState(uri(1)));
		// Its context menu's Stream streams whatever the mode.
		choose(other, 14);
		assertEquals("Panel", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());

		select(other, R.id.share);
		Intent sent = shadowOf(other).getNextStartedActivity();
		// The episode screen's share carries host, date and the item's URI.
		assertEquals("Listening to Panel (The host, Dec 15, 2026) " + uri(1), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
