/*
 * Robolectric tests of the Podcast30474 list screen and its episode screen, built on
 * PodcastSectionTest, which supplies the services, the loopback feed server and the helpers that
 * read and tap rows, menus and episode screens. The subclass fills the server's feed with three
 * episodes whose paths choose how the server answers, and routes playlist reads and writes through
 * Podcast30474_PlaylistManager's static current playlist. Each test either opens the screen on the
 * playlist it loads by itself (open, openFromLauncher) or hands it the server's feed
 * (loadServerFeed). It then taps rows, menus and buttons and runs Services after each step, so
 * started services and broadcasts are delivered before it asserts.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast30474Test extends PodcastSectionTest<Podcast30474, Podcast30474_Episode> {
	/** The list's controller once an episode screen has covered (and stopped) it. */
	private ActivityController<Podcast30474> stoppedList;

	public Podcast30474Test() {
		// The classes let the shared base build this section's list and episode screens.
		super(Podcast30474.class, Podcast30474_Episode.class);
	}

	@Override
	protected String feedItems() {
		// Row 0 gets the catch-all handler's 1000-byte file, row 1 the download that halts partway
		// until slowDownload is counted down, and row 2 a 404.
		return episode("Rumour", "/rumour.mp3") + episode("Saga", "/slow.mp3") + episode("Legend", "/gone.mp3");
	}

	@Override
	protected Playlist playlist() {
		// setUpSection passes null to the setter, so each test starts without the last test's
		// playlist.
		return Podcast30474_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30474_PlaylistManager.setCurrentPlaylist(playlist);
	}

	private String episode(String title, String path) {
		// All three items share one publish date and author, which the share assertions expect
		// formatted in their text.
		return item(title, path, "Mon, 07 Dec 2026 18:00:00 +0000", "The chronicler");
	}

	/** Hands the screen the episodes of the test server's feed, as the manager would. */
	private void loadServerFeed() {
		// No detail class is given, as the base's loader passes it on.
		loadServerFeed("Podcast30474/podcast_playlist_3", null);
	}

	@Override
	protected Podcast30474_Episode openEpisode(int row) {
		list().getChildAt(row).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// The episode screen covers the list, which stops (and stops following the cache).
		if (stoppedList != controller) {
			controller.pause().stop();
			stoppedList = controller;
		}
		Podcast30474_Episode episode = Robolectric.buildActivity(Podcast30474_Episode.class, intent).setup().get();
		// Runs whatever services and broadcasts the new episode screen started while being set up.
		services.run();
		return episode;
	}

	@Test
	public void theLauncherOpensTheChroniclesWhichListTheFeedPlayTheFirstAndGoUp() {
		openFromLauncher("Chronicles");

		// These rows come from the playlist the screen loads on its own, not from the test
		// server's feed.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Dispatch", row(0, R.id.row_title));
		assertEquals("Nov 3, 2026", row(0, R.id.date_text));
		assertEquals("Annals", row(2, R.id.row_title));
		// Loading starts the first item playing without a tap.
		assertEquals("Dispatch", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		// The load also writes the playlist to the app's files, which the next test reads back.
		assertTrue(screen.getFileStreamPath("Podcast30474_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStartAndRefreshReadsTheFeedAgain() throws Exception {
		open();
		// Destroying the screen and running services leaves the saved playlist file in place for
		// the edit below.
		controller.pause().stop().destroy();
		services.run();
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast30474_playlist.json");
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// Renaming the title inside the saved file shows whether the reopened screen reads that
		// file: if it reloaded its own list, row 0 would say "Dispatch" again.
		java.nio.file.Files.write(saved.toPath(), json.replace("Dispatch", "Saved dispatch").getBytes("UTF-8"));
		open();
		assertEquals("Saved dispatch", row(0, R.id.row_title));

		// Refresh reports the item handled and, once services run, reloads the playlist, so the
		// edited title is replaced.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		services.run();
		assertEquals("Dispatch", row(0, R.id.row_title));
		assertEquals(PlaylistStatus.SAVED, Podcast30474_PlaylistManager.getStatus(screen));
	}

	@Test
	public void theOptionsMenuSharesWhatPlaysOpensItsChronicleAndStops() {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The share text carries the playing item's title and its file name.
		assertEquals("Listening to Dispatch dispatch.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30474_Episode.class.getName(), opened.getComponent().getClassName());
		// The current track is passed as its row index, here 0.
		assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void aDownloadedChroniclePlaysFromItsFileAndItsDownloadIsDeleted() throws Exception {
		loadServerFeed();
		// Before a download the menu offers four items; once the file is cached it offers three.
		assertEquals("Download and play,Download,Stream,Share", titles(0));
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		assertEquals("Downloaded", row(0, R.id.status_text));
		// 1000 bytes is the catch-all handler's body, so the whole file arrived.
		assertEquals(1000, cachedFile(0).length());
		assertEquals("Play,Delete download,Share", titles(0));

		choose(0, "Play");
		assertTrue(services.audio.isPlaying());
		// isLocal shows playback came from the cached file rather than the stream.
		assertTrue(services.audio.isLocal());

		File file = cachedFile(0);
		choose(0, "Delete download");
		services.runUntil(() -> !services.cache.isCached(uri(0)));
		assertFalse(file.exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChronicleTheServerDoesNotHaveIsReportedAndMarked() throws Exception {
		loadServerFeed();
		// Row 2 is /gone.mp3, which the server answers with 404.
		downloadWhatTheServerLacks();
	}

	@Test
	public void downloadAndPlayStartsTheChronicleOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		// The current item turns to "Rumour" only after the download finishes and playback starts.
		services.runUntil(() -> "Rumour".equals(services.audio.getCurrentItem().title));
		assertTrue(services.cache.isCached(uri(0)));
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
	}

	@Test
	public void aStreamedChronicleStartsOverPausesAndStops() {
		loadServerFeed();
		streamTheFirstThenStartOverPauseAndStop();
	}

	@Test
	public void aDownloadCancelledMidwayLeavesNoFile() throws Exception {
		loadServerFeed();
		cancelADownloadFromTheList();
	}

	@Test
	public void shareSendsTheChronicleWithItsAuthorAndDate() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared URI is the one the playlist built from the server's base address.
		assertEquals("Listening to Rumour (The chronicler, Dec 7, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTappedChronicleOpensWithItsDetailsAndPlaysPausesStartsOverAndStops() {
		open();
		Podcast30474_Episode episode = openEpisode(1);
		assertEquals("Bulletin", text(episode, R.id.title_text));
		// The position is 1-based: row 1 of three reads "2 of 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("A short bulletin, bundled with the app", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Bulletin", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audio.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));

		// Moving to 1000 ms first makes the rewind to 0 observable.
		services.audio.seekTo(1000);
		select(episode, R.id.rewind);
		assertEquals(0, services.audio.getCurrentPosition());
		select(episode, R.id.stop);
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void theChronicleScreenShowsADownloadsProgressAndDeletesTheFile() throws Exception {
		loadServerFeed();
		Podcast30474_Episode episode = openEpisode(1);
		select(episode, R.id.download);
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		// The bar shows while the server holds /slow.mp3 after its first 5 << 19 bytes.
		services.runUntil(() -> progress.getVisibility() == View.VISIBLE);
		// 3072 is the announced 3 << 20 bytes counted in units of 1024.
		assertEquals(3072, progress.getMax());
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));

		// Releases the last 1 << 19 bytes: 5 << 19 + 1 << 19 = 6 << 19 = 3 << 20, the length
		// checked below.
		slowDownload.countDown();
		services.runUntil(() -> services.cache.isCached(uri(1)));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		assertEquals(View.GONE, progress.getVisibility());
		File file = cachedFile(1);
		assertEquals(3 << 20, file.length());

		select(episode, R.id.delete);
		services.runUntil(() -> !services.cache.isCached(uri(1)));
		assertFalse(file.exists());
		assertEquals("Deleted", text(episode, R.id.status_text));
	}

	@Test
	public void theChronicleScreenCancelsADownload() throws Exception {
		loadServerFeed();
		Podcast30474_Episode episode = openEpisode(1);
		select(episode, R.id.download);
		File part = new File(cachedFile(1).getPath() + ".part");
		// Waiting for both the DOWNLOADING state and the .part file makes the cancel land
		// mid-transfer.
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.DOWNLOADING && part.exists());
		select(episode, R.id.cancel_download);
		// Releasing the server after the cancel lets its handler finish writing and close.
		slowDownload.countDown();
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.CANCELLED && !part.exists()
				&& "Cancelled".equals(text(episode, R.id.status_text)));
		assertEquals("Cancelled", text(episode, R.id.status_text));
		assertFalse(cachedFile(1).exists());
	}

	@Test
	public void theChronicleScreenFollowsThePlayModeAndSharesItsChronicle() throws Exception {
		loadServerFeed();
		android.content.SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(screen);
		// commit writes synchronously, so the episode screen reads DOWNLOAD when it opens.
		preferences.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast30474_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		services.runUntil(() -> services.cache.isCached(uri(0)));
		// In DOWNLOAD mode, play only fetches the file; the audio stays stopped, as loadServerFeed
		// left it.
		assertTrue(services.audio.isStopped());

		// Its context menu's Stream streams whatever the mode.
		Podcast30474_Episode other = openEpisode(1);
		choose(other, 14);
		assertEquals("Saga", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());

		select(other, R.id.share);
		Intent sent = shadowOf(other).getNextStartedActivity();
		assertEquals("Listening to Saga (The chronicler, Dec 7, 2026) " + uri(1), sent.getStringExtra(Intent.EXTRA_TEXT));

		// With STREAM set, the same play button streams instead of downloading.
		preferences.edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
		Podcast30474_Episode third = openEpisode(2);
		third.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Legend", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());
	}
}
