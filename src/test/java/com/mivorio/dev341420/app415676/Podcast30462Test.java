/*
 * Runs the shared podcast section scenarios against the episodes section and adds its own
 * download, cache and episode screen tests. Every test starts with the screen open and the bundled
 * four-item playlist playing. loadServerFeed swaps in the test server's three episodes and
 * broadcasts that the playlist loaded. Downloads go through the cache service, and tests wait on
 * its entry states with services.runUntil. pick and choose both select a row's context menu item,
 * but pick leaves the services it starts unrun.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast30462Test extends PodcastSectionTest<Podcast30462, Podcast30462_Episode> {
	public Podcast30462Test() {
		super(Podcast30462.class, Podcast30462_Episode.class);
	}

	@Override
	protected String feedItems() {
		// The tests below serve the first episode whole at 1000 bytes and hold the second part-way
		// until slowDownload is released. The third answers 404.
		return episode("Interview", "/interview.mp3") + episode("Show", "/slow.mp3") + episode("Gone", "/gone.mp3");
	}

	@Override
	protected Playlist playlist() {
		// Unlike the talks section, this manager's accessors are named getCurrentPlaylist and
		// setCurrentPlaylist.
		return Podcast30462_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30462_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Before
	public void setUp() {
		open();
	}

	private String episode(String title, String path) {
		return item(title, path, "Fri, 11 Dec 2026 10:00:00 +0000", "The hosts");
	}

	/** Hands the screen the episodes of the test server's feed, as the manager would. */
	private void loadServerFeed() {
		// Built like a feed expansion in the playlist tests, but from the test server's URL, with
		// the detail class naming this section's episode screen.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, "podcast", "Podcast30462/podcast_playlist_21");
		expander.detailClassName = Podcast30462_Episode.class.getName();
		Podcast30462_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {base + "/feed.xml"},
				new String[] {"Feed"}, new String[] {""}, new String[] {"playlist"}).build());
		// The broadcast tells the screen that the playlist changed, and services.run() then lets
		// the screen and services react to it.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Podcast30462.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	/** Picks the row's menu item with the title; the services it starts have not run yet. */
	private void pick(int row, String title) {
		ContextMenuBuilder menu = menu(row);
		// Items are searched in menu order and the first matching title is selected. Idling the
		// main looper applies the screen's immediate response without running services.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				screen.onContextItemSelected(item);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// The failure lists the titles the row did offer, which shows the row's state at that
		// point.
		throw new AssertionError("no menu item " + title + " in " + titles(row));
	}

	@Test
	public void listsTheFeedsEpisodesWithTheirDatesPlaysTheFirstAndOpensThePreferences() {
		// The list has four rows from the bundled playlist, and its first item plays from a local
		// asset.
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Welcome", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isLocal());
		assertEquals("Welcome", row(0, R.id.row_title));
		assertEquals("Dec 1, 2026", row(0, R.id.date_text));
		assertEquals("Interview", row(2, R.id.row_title));
		assertTrue(screen.getFileStreamPath("Podcast30462_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDownloadGoesThroughTheCacheAndTheEpisodeThenPlaysFromItsFile() throws Exception {
		loadServerFeed();
		// A row with no download offers these four entries in this order.
		assertEquals("Download and play,Download,Stream,Share", titles(0));
		pick(0, "Download");
		// pick leaves the download unstarted, so the row can still be seen in its Queued state.
		assertEquals("Queued", row(0, R.id.status_text));
		services.runUntil(() -> services.cache.isCached(uri(0)));
		assertEquals("Downloaded", row(0, R.id.status_text));
		// The cached copy must match the 1000 bytes served for the first episode.
		assertEquals(1000, cachedFile(0).length());
		// Once the episode is downloaded, the download entries give way to Play and Delete
		// download.
		assertEquals("Play,Delete download,Share", titles(0));

		choose(0, "Play");
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
	}

	@Test
	public void downloadAndPlayStartsTheEpisodeOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		services.runUntil(() -> "Interview".equals(services.audio.getCurrentItem().title));
		assertTrue(services.cache.isCached(uri(0)));
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
	}

	@Test
	public void aStreamedEpisodePausesStopsAndStartsOver() throws Exception {
		loadServerFeed();
		streamTheFirstThenStartOverPauseAndStop();
	}

	@Test
	public void aDownloadCancelledMidwayLeavesNoFile() throws Exception {
		loadServerFeed();
		choose(1, "Download");
		// The in-progress file is the cached path with ".part" appended. Waiting for it proves
		// bytes are being written before the cancel.
		File part = new File(cachedFile(1).getPath() + ".part");
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.DOWNLOADING && part.exists());
		assertEquals("Downloading", row(1, R.id.status_text));
		choose(1, "Cancel download");
		slowDownload.countDown();
		// The cancel is told at once; the download's thread drops its part file when it stops.
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.CANCELLED && !part.exists());
		assertEquals("Cancelled", row(1, R.id.status_text));
		assertFalse(cachedFile(1).exists());
		assertFalse(part.exists());
	}

	@Test
	public void aServerThatAnswers404MarksTheEpisodeAndSaysWhy() throws Exception {
		loadServerFeed();
		choose(2, "Download");
		services.runUntil(() -> services.cache.getEntryState(uri(2)) == CacheItem.CacheState.ERROR);
		assertEquals("Error", row(2, R.id.status_text));
		// The toast carries the HTTP status of the failed request.
		assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
		assertFalse(cachedFile(2).exists());
	}

	@Test
	public void withoutStorageNothingIsDownloaded() {
		loadServerFeed();
		// With storage removed, the download is refused, so the entry stays NONE and the row shows
		// no status.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, "Download");
		assertEquals(CacheItem.CacheState.NONE, services.cache.getEntryState(uri(0)));
		assertEquals("", row(0, R.id.status_text));
	}

	@Test
	public void deletingADownloadRemovesItsFile() throws Exception {
		loadServerFeed();
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		File file = cachedFile(0);
		choose(0, "Delete download");
		services.runUntil(() -> !services.cache.isCached(uri(0)));
		assertFalse(file.exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		// Deleting also brings back the full menu of a row with no download.
		assertEquals("Download and play,Download,Stream,Share", titles(0));
	}

	@Test
	public void shareSendsTheEpisodeWithItsAuthorAndDate() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Interview (The hosts, Dec 11, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theCacheMapIsSavedAndANewServiceLoadsItAgain() throws Exception {
		loadServerFeed();
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		// Pausing and stopping the screen, then running services, lets the cache map be written to
		// audio_cache.dat.
		controller.pause().stop();
		services.run();
		assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());

		// Passing null and restarting the cache service empties the in-memory map. The later
		// isCached can then come only from reading the file when the screen starts again.
		AudioCacheService.registerCache("audio_cache.dat", null);
		services.restartCache();
		assertFalse(services.cache.isCached(uri(0)));
		controller.start();
		services.run();
		assertTrue(services.cache.isCached(uri(0)));
		assertEquals("Downloaded", row(0, R.id.status_text));
	}

	@Test
	public void aTappedEpisodeOpensWithItsTitleDateAndDescription() {
		Podcast30462_Episode episode = openEpisode(0);
		assertEquals("Welcome", text(episode, R.id.title_text));
		// "1 of 4" is the one-based position in the four-item bundled playlist.
		assertEquals("1 of 4", text(episode, R.id.track_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("A short hello, bundled with the app", text(episode, R.id.description_text));
		// The launch played the first episode: the screen shows the player's length and pause control.
		assertEquals("1:00", text(episode, R.id.time_total));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void theEpisodeScreenPlaysPausesStartsOverAndStops() {
		Podcast30462_Episode episode = openEpisode(1);
		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("News", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));

		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audio.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
		// While the episode is paused, the play button is shown again in place of pause.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		services.audio.seekTo(1000);
		select(episode, R.id.rewind);
		assertEquals(0, services.audio.getCurrentPosition());
		select(episode, R.id.stop);
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void theEpisodeScreenShowsADownloadsProgressAndDeletesTheFile() throws Exception {
		loadServerFeed();
		Podcast30462_Episode episode = openEpisode(1);
		select(episode, R.id.download);
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		services.runUntil(() -> progress.getVisibility() == View.VISIBLE);
		// The bar's maximum of 3072 equals the file's 3 << 20 = 3,145,728 bytes divided by 1024.
		// The held download is expected to have passed 2048 of those units.
		assertEquals(3072, progress.getMax());
		assertTrue(progress.getProgress() >= 2048 && progress.getProgress() < 3072);
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));

		slowDownload.countDown();
		services.runUntil(() -> services.cache.isCached(uri(1)));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		// Invalidating rebuilds the options menu so that the delete item reflects the finished
		// download.
		episode.invalidateOptionsMenu();
		assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
		assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
		File file = cachedFile(1);
		assertEquals(3 << 20, file.length());

		select(episode, R.id.delete);
		services.runUntil(() -> !services.cache.isCached(uri(1)));
		assertFalse(file.exists());
		assertEquals("Deleted", text(episode, R.id.status_text));
	}

	@Test
	public void theEpisodeScreenReportsAFailedDownloadAndMissingStorage() throws Exception {
		loadServerFeed();
		Podcast30462_Episode episode = openEpisode(2);
		select(episode, R.id.download);
		services.runUntil(() -> services.cache.getEntryState(uri(2)) == CacheItem.CacheState.ERROR);
		assertEquals("Error", text(episode, R.id.status_text));

		// In DOWNLOAD mode a play needs storage. With storage removed, play only shows a toast and
		// creates no cache entry.
		android.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast30462_Episode other = openEpisode(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		other.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
		assertEquals(CacheItem.CacheState.NONE, services.cache.getEntryState(uri(0)));
	}

	@Test
	public void theEpisodeScreenSharesItsEpisode() {
		loadServerFeed();
		Podcast30462_Episode episode = openEpisode(0);
		select(episode, R.id.share);
		Intent sent = shadowOf(episode).getNextStartedActivity();
		assertEquals("Listening to Interview (The hosts, Dec 11, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aDownloadedEpisodeIsNotFetchedAgain() throws Exception {
		loadServerFeed();
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		// Asking to download an already cached URI still returns true, and the entry stays READY.
		assertTrue(services.cache.downloadFile(uri(0), false));
		assertEquals(CacheItem.CacheState.READY, services.cache.getEntryState(uri(0)));
		// No download starts; the change to READY is saved once the notification's hold is released.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(screen.getApplication()).getNextStartedService().getComponent().getClassName());
		// getNextStartedService consumed the saver's start, so peeking finds no further service,
		// and in particular no download.
		assertEquals(null, shadowOf(screen.getApplication()).peekNextStartedService());
	}

	@Test
	public void theSectionsOwnCacheFileIsMergedIntoTheSharedOne() throws Exception {
		// A cache map with one entry, saved under the section's own file name before the service
		// restarts.
		AudioCacheMap own = new AudioCacheMap(10, null);
		own.setInt("http://example.com/podcast/interview.mp3", 42000);
		own.save(screen, "Podcast30462_cache.dat");
		// The first start found no such file and remembered it; a file that came later is merged.
		screen.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
		controller.pause().stop();
		services.run();
		services.restartCache();
		controller.start();
		// The merge ends with the section file deleted, so its absence is the signal to stop
		// waiting. The entry's value then shows it reached the shared map.
		services.runUntil(() -> !screen.getFileStreamPath("Podcast30462_cache.dat").exists());
		assertEquals(42000, services.cache.getEntryInt("http://example.com/podcast/interview.mp3"));
		assertFalse(screen.getFileStreamPath("Podcast30462_cache.dat").exists());
	}
}
