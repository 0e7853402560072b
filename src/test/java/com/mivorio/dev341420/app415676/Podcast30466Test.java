/*
 * Drives the Chats section under Robolectric: its bundled interviews, a three-item feed from the
 * test server, downloads, streaming, sharing, cache checks and the interview screen's play modes.
 * Most download and stream cases call shared steps of PodcastSectionTest once loadServerFeed has
 * handed the screen the server's feed. The base tests reach this section's playlist through the
 * manager's loaded playlist, via playlist and setPlaylist.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast30466Test extends PodcastSectionTest<Podcast30466, Podcast30466_Episode> {
	public Podcast30466Test() {
		super(Podcast30466.class, Podcast30466_Episode.class);
	}

	@Override
	protected String feedItems() {
		// All three interviews share one date and host; Chat is row 0, Talk row 1 and Panel row 2,
		// and the share tests expect The host and Dec 3, 2026 from here.
		return interview("Chat", "/chat.mp3") + interview("Talk", "/slow.mp3") + interview("Panel", "/gone.mp3");
	}

	@Override
	protected Playlist playlist() {
		return Podcast30466_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30466_PlaylistManager.setLoadedPlaylist(playlist);
	}

	private String interview(String title, String path) {
		return item(title, path, "Thu, 03 Dec 2026 09:00:00 +0000", "The host");
	}

	/** Hands the screen the interviews of the test server's feed, as the manager would. */
	private void loadServerFeed() {
		// Passes this section's asset path and episode screen class to the base helper.
		loadServerFeed("Podcast30466/podcast_playlist_23", Podcast30466_Episode.class.getName());
	}

	@Test
	public void theLauncherOpensTheInterviewsWhichListTheFeedPlayTheFirstAndGoUp() {
		openFromLauncher("Chats");

		// These rows come from the bundled playlist; opening plays the first, Hello, and writes
		// the saved playlist file.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Hello", row(0, R.id.row_title));
		assertEquals("Dec 1, 2026", row(0, R.id.date_text));
		assertEquals("Panel", row(2, R.id.row_title));
		assertEquals("Hello", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertTrue(screen.getFileStreamPath("Podcast30466_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOptionsMenuSharesWhatPlaysOpensItsInterviewAndStops() {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The bundled item's uri is its file name, hello.wav.
		assertEquals("Listening to Hello hello.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30466_Episode.class.getName(), opened.getComponent().getClassName());
		// goto_current_track opens the episode screen on the playing item, index 0.
		assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void anInterviewTheServerDoesNotHaveIsReportedAndMarked() throws Exception {
		loadServerFeed();
		downloadWhatTheServerLacks();
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStartAndRefreshReadsTheFeedAgain() throws Exception {
		open();
		controller.pause().stop().destroy();
		services.run();
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast30466_playlist.json");
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// The file is edited after the screen is destroyed and services have run, and the reopened
		// screen then shows the edited title.
		java.nio.file.Files.write(saved.toPath(), json.replace("Hello", "Saved hello").getBytes("UTF-8"));
		open();
		assertEquals("Saved hello", row(0, R.id.row_title));

		// Refresh reports it handled the item, brings back the title Hello and leaves the status
		// SAVED.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		services.run();
		assertEquals("Hello", row(0, R.id.row_title));
		assertEquals(PlaylistStatus.SAVED, Podcast30466_PlaylistManager.getStatus(screen));
	}

	@Test
	public void aDownloadedInterviewPlaysFromItsFileAndItsDownloadIsDeleted() throws Exception {
		loadServerFeed();
		downloadTheFirstPlayItFromItsFileAndDeleteIt();
	}

	@Test
	public void downloadAndPlayStartsTheInterviewOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		// Waiting for Chat to become current, then checking the cache and isLocal, shows that play
		// began from the downloaded file.
		services.runUntil(() -> "Chat".equals(services.audio.getCurrentItem().title));
		assertTrue(services.cache.isCached(uri(0)));
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
	}

	/** The cache service's word that it loaded the shared cache file: the list checks its downloads. */
	private void cacheLoaded() {
		// The extra names the shared cache file audio_cache.dat; services.run lets the list's
		// reaction to it finish.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(AudioCacheService.ACTION_LOADED)
				.putExtra("com.mivorio.dev341420.app415676.extra.FILENAME", "audio_cache.dat"));
		services.run();
	}

	@Test
	public void aDownloadStaysWhileItsFileIsThereAndIsOfferedAgainOnceItIsGone() throws Exception {
		loadServerFeed();
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		// The list's check of its downloads runs at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		cacheLoaded();
		assertEquals("Play,Delete download,Share", titles(0));

		// After the file is deleted, the first broadcast only clears the cached flag; the menu
		// offers downloading again only after a second one.
		assertTrue(cachedFile(0).delete());
		cacheLoaded();
		assertFalse(services.cache.isCached(uri(0)));
		cacheLoaded();
		assertEquals("Download and play,Download,Stream,Share", titles(0));
	}

	@Test
	public void aStreamedInterviewStartsOverPausesAndStops() {
		loadServerFeed();
		streamTheFirstThenStartOverPauseAndStop();
	}

	@Test
	public void aDownloadCancelledMidwayLeavesNoFile() throws Exception {
		loadServerFeed();
		cancelADownloadFromTheList();
	}

	@Test
	public void shareSendsTheInterviewWithItsHost() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		// The list's share sends ACTION_SEND with the host in brackets but, unlike the interview
		// screen's share below, no date.
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Chat (The host) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTappedInterviewOpensWithItsDetailsAndPlaysPausesStartsOverAndStops() {
		open();
		Podcast30466_Episode episode = openEpisode(1);
		assertEquals("Guest", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		// Only checks that a date is shown, not its text.
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("A guest speaks, bundled with the app", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Guest", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
		// While playing, the pause button is visible.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audio.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
		// Another interview's play button plays that interview, not the paused one.
		Podcast30466_Episode other = openEpisode(0);
		other.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Hello", services.audio.getCurrentItem().title);
		other.findViewById(R.id.pause).performClick();
		services.run();

		// The rewind chosen on the first interview's screen still brings the player's position
		// back from 1000 to 0.
		services.audio.seekTo(1000);
		select(episode, R.id.rewind);
		assertEquals(0, services.audio.getCurrentPosition());
		select(episode, R.id.stop);
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void theInterviewScreenShowsADownloadsProgressAndDeletesTheFile() throws Exception {
		loadServerFeed();
		downloadOnTheEpisodeScreenWithProgressAndDeleteTheFile();
	}

	@Test
	public void theInterviewScreensDownloadAndPlayPlaysTheFileOnceItIsThere() throws Exception {
		loadServerFeed();
		Podcast30466_Episode episode = openEpisode(0);
		choose(episode, 11);
		services.runUntil(() -> "Chat".equals(services.audio.getCurrentItem().title));
		// The entry is cached before it plays, and it plays from the local file.
		assertTrue(services.cache.isCached(uri(0)));
		assertTrue(services.audio.isLocal());
	}

	@Test
	public void theInterviewScreenCancelsADownload() throws Exception {
		loadServerFeed();
		cancelADownloadOnTheEpisodeScreen();
	}

	@Test
	public void theInterviewScreenFollowsThePlayModeAndSharesItsInterview() throws Exception {
		loadServerFeed();
		Podcast30466_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		services.run();
		// With the default play mode the play button streams.
		assertTrue(services.audio.isStreaming());

		android.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		// The download stays queued, so the Stream entry is still offered.
		services.holdDownloads = true;
		Podcast30466_Episode other = openEpisode(1);
		other.findViewById(R.id.play).performClick();
		services.run();
		// The QUEUED state shows that the play button followed the DOWNLOAD mode.
		assertEquals(CacheItem.CacheState.QUEUED, services.cache.getEntryState(uri(1)));
		// Its context menu's Stream streams whatever the mode.
		choose(other, 14);
		assertEquals("Talk", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());

		select(other, R.id.share);
		Intent sent = shadowOf(other).getNextStartedActivity();
		// The interview screen's share includes the date, as Dec 3, 2026.
		assertEquals("Listening to Talk (The host, Dec 3, 2026) " + uri(1), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
