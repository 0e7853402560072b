/*
 * Robolectric tests for the Podcast30471 lecture list and its Podcast30471_Episode screen, built
 * on the shared PodcastSectionTest harness. The constructor hands the harness both activity
 * classes, feedItems gives it the three lectures the test server's feed lists, and playlist and
 * setPlaylist point it at the static playlist held by Podcast30471_PlaylistManager. Each test
 * first fills the screen, either with the bundled playlist through open or openFromLauncher or
 * with the server feed through loadServerFeed. It then drives menus and buttons, letting
 * services.run or services.runUntil carry the audio and download work forward before asserting on
 * rows, the audio service and the cache.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast30471Test extends PodcastSectionTest<Podcast30471, Podcast30471_Episode> {
	public Podcast30471Test() {
		super(Podcast30471.class, Podcast30471_Episode.class);
	}

	@Override
	protected String feedItems() {
		// Each lecture has its own job: physics.mp3 downloads whole, slow.mp3 is the one a test
		// cancels midway, and gone.mp3 is the one whose download must end in an HTTP 404 error.
		return lecture("Physics", "/physics.mp3") + lecture("History", "/slow.mp3") + lecture("Missing", "/gone.mp3");
	}

	@Override
	protected Playlist playlist() {
		return Podcast30471_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30471_PlaylistManager.setCurrentPlaylist(playlist);
	}

	private String lecture(String title, String path) {
		// Every lecture shares one date and author, so the expected share text reads "The
		// lecturers, Dec 7, 2026" whichever row is shared.
		return item(title, path, "Mon, 07 Dec 2026 10:00:00 +0000", "The lecturers");
	}

	/** Hands the screen the lectures of the test server's feed, as the manager would. */
	private void loadServerFeed() {
		loadServerFeed("Podcast30471/podcast_playlist_16", Podcast30471_Episode.class.getName());
	}

	@Test
	public void theLauncherOpensTheLecturesWhichListTheFeedPlayTheFirstAndGoUp() {
		openFromLauncher("Lectures");

		// The launcher path shows the bundled playlist of three rows rather than the server feed,
		// with row 0's date in the "Nov 2, 2026" form.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("First lecture", row(0, R.id.row_title));
		assertEquals("Nov 2, 2026", row(0, R.id.date_text));
		assertEquals("Guest lecture", row(2, R.id.row_title));
		// Opening from the launcher starts the first row playing without any tap.
		assertEquals("First lecture", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		// The playlist is written under this name in the app's files directory, which the
		// saved-playlist test later edits.
		assertTrue(screen.getFileStreamPath("Podcast30471_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		// Each check takes the next started intent right after its own menu pick, so preferences
		// must lead to PodcastPreferences and home to Activity000.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOptionsMenuSharesWhatPlaysOpensItsLectureAndStops() {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The options-menu share uses what plays now, here the first bundled lecture, as its title
		// followed by its file name.
		assertEquals("Listening to First lecture first.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30471_Episode.class.getName(), opened.getComponent().getClassName());
		// goto_current_track opens the episode screen at the playing index, 0; -1 is only the
		// fallback if the extra were absent.
		assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		// Stopping goes through the audio service, so services.run must drain it before isStopped
		// can hold.
		services.run();
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStartAndRefreshReadsTheFeedAgain() throws Exception {
		open();
		// Tearing the screen down and draining services lets the playlist reach its file before
		// the JSON is read back.
		controller.pause().stop().destroy();
		services.run();
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast30471_playlist.json");
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// Renaming the first title in the saved JSON proves the next open reads this file, since
		// the bundled playlist would show "First lecture" again.
		java.nio.file.Files.write(saved.toPath(), json.replace("First lecture", "Saved lecture").getBytes("UTF-8"));
		open();
		assertEquals("Saved lecture", row(0, R.id.row_title));

		// The refresh item must be reported as handled.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		services.run();
		assertEquals("First lecture", row(0, R.id.row_title));
		// After the refresh has read the feed again, the manager's stored status is SAVED.
		assertEquals(PlaylistStatus.SAVED, Podcast30471_PlaylistManager.readStatus(screen));
	}

	@Test
	public void aDownloadedLecturePlaysFromItsFileAndItsDownloadIsDeleted() throws Exception {
		loadServerFeed();
		// A lecture not yet cached offers four entries; once downloaded, the menu shrinks to Play,
		// Delete download and Share.
		assertEquals("Download and play,Download,Stream,Share", titles(0));
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		assertEquals("Downloaded", row(0, R.id.status_text));
		// The cached file for physics.mp3 must hold all 1000 bytes the server sends.
		assertEquals(1000, cachedFile(0).length());
		assertEquals("Play,Delete download,Share", titles(0));

		choose(0, "Play");
		assertTrue(services.audio.isPlaying());
		// isLocal shows that Play on a downloaded lecture uses its file, not the network.
		assertTrue(services.audio.isLocal());

		// The path is taken before deleting so the check after the delete looks at the same file.
		File file = cachedFile(0);
		choose(0, "Delete download");
		services.runUntil(() -> !services.cache.isCached(uri(0)));
		assertFalse(file.exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndPlayStartsTheLectureOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		// Download and play starts nothing at once; the wait ends when Physics becomes the current
		// item, by which time its file must be cached and played locally.
		services.runUntil(() -> "Physics".equals(services.audio.getCurrentItem().title));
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
	public void aDownloadCancelledMidwayLeavesNoFileAndA404IsReported() throws Exception {
		loadServerFeed();
		choose(1, "Download");
		// A download is written first to the cached path with ".part" appended.
		File part = new File(cachedFile(1).getPath() + ".part");
		// The cancel only counts as midway once the entry is DOWNLOADING and the partial file is
		// on disk.
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.DOWNLOADING && part.exists());
		assertEquals("Downloading", row(1, R.id.status_text));
		choose(1, "Cancel download");
		// slowDownload is counted down only after the cancel, so the cancel lands while the slow
		// transfer is still held back.
		slowDownload.countDown();
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.CANCELLED && !part.exists());
		assertEquals("Cancelled", row(1, R.id.status_text));
		// A cancelled download leaves neither the partial nor the final file.
		assertFalse(cachedFile(1).exists());

		choose(2, "Download");
		// The missing lecture ends in the ERROR state, and the server's status line reaches the
		// user as a toast.
		services.runUntil(() -> services.cache.getEntryState(uri(2)) == CacheItem.CacheState.ERROR);
		assertEquals("Error", row(2, R.id.status_text));
		assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheLectureWithItsLecturersAndDate() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The feed share text joins title, author and date, then the lecture's URI.
		assertEquals("Listening to Physics (The lecturers, Dec 7, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTappedLectureOpensWithItsDetailsAndPlaysPausesStartsOverAndStops() {
		open();
		// The track text counts from 1, so index 1 reads "2 of 3".
		Podcast30471_Episode episode = openEpisode(1);
		assertEquals("Second lecture", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		// Only that a date is shown is checked, not its wording.
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("The second lecture, bundled with the app", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Second lecture", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audio.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));

		// Moving to 1000 first is what makes the rewind to 0 observable.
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
		Podcast30471_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		services.run();
		assertTrue(services.audio.isStreaming());

		// commit writes the preference at once, so the episode screen opened next already reads
		// DOWNLOAD as its play mode.
		android.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		// The download stays queued, so the Stream entry is still offered.
		services.holdDownloads = true;
		Podcast30471_Episode other = openEpisode(1);
		other.findViewById(R.id.play).performClick();
		services.run();
		// In download mode, Play queues History's download instead of streaming it.
		assertEquals(CacheItem.CacheState.QUEUED, services.cache.getEntryState(uri(1)));
		// Its context menu's Stream streams whatever the mode.
		choose(other, 14);
		assertEquals("History", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());

		select(other, R.id.share);
		// The share intent comes from the episode screen's own shadow, not the list screen's.
		Intent sent = shadowOf(other).getNextStartedActivity();
		assertEquals("Listening to History (The lecturers, Dec 7, 2026) " + uri(1), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
