/*
 * Runs the shared podcast section scenarios against the talks section and adds tests of its own.
 * This class supplies the feed's items, the asset path, and hooks that reach
 * Podcast30461_PlaylistManager's static playlist. Inherited helpers such as open, choose,
 * openEpisode and services drive the screen and its services. The added tests cover launching from
 * the launcher, the options menu, reloading a saved playlist and the talk screen. Most tests
 * either start from the bundled three-talk playlist or swap in the server feed first.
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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast30461Test extends PodcastSectionTest<Podcast30461, Podcast30461_Episode> {
	public Podcast30461Test() {
		super(Podcast30461.class, Podcast30461_Episode.class);
	}

	@Override
	protected String feedItems() {
		// These use the same paths as the episodes section's feed. There, /slow.mp3 is the
		// download held until slowDownload is released and /gone.mp3 answers 404.
		return talk("Keynote", "/keynote.mp3") + talk("Workshop", "/slow.mp3") + talk("Panel", "/gone.mp3");
	}

	@Override
	protected Playlist playlist() {
		return Podcast30461_PlaylistManager.getPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30461_PlaylistManager.setPlaylist(playlist);
	}

	private String talk(String title, String path) {
		// Every talk gets the same date and speakers, so share texts can be checked against fixed
		// values.
		return item(title, path, "Thu, 03 Dec 2026 09:00:00 +0000", "The speakers");
	}

	/** Hands the screen the talks of the test server's feed, as the manager would. */
	private void loadServerFeed() {
		loadServerFeed("Podcast30461/podcast_playlist_13", Podcast30461_Episode.class.getName());
	}

	@Test
	public void theLauncherOpensTheTalksWhichListTheFeedPlayTheFirstAndGoUp() {
		// Opening through the launcher row tests the whole path from the launcher to this screen.
		openFromLauncher("Talks");

		// Before any server feed, the list holds the three bundled talks and the first one plays.
		// The existing saved file shows that the playlist was also written out.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Opening", row(0, R.id.row_title));
		assertEquals("Nov 5, 2026", row(0, R.id.date_text));
		assertEquals("Keynote", row(2, R.id.row_title));
		assertEquals("Opening", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertTrue(screen.getFileStreamPath("Podcast30461_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOptionsMenuSharesWhatPlaysOpensItsTalkAndStops() {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The share text is "Listening to" followed by the playing title and its URI.
		assertEquals("Listening to Opening opening.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30461_Episode.class.getName(), opened.getComponent().getClassName());
		// Going to the current track opens the talk screen with the playing index passed as
		// TRACK_INDEX.
		assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		// Menu actions that reach a service take effect only after services.run(), so the stop is
		// checked after it.
		services.run();
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void aTalkTheServerDoesNotHaveIsReportedAndMarked() throws Exception {
		loadServerFeed();
		downloadWhatTheServerLacks();
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStartAndRefreshReadsTheFeedAgain() throws Exception {
		open();
		// Tearing the screen down and running the services lets the playlist be saved before the
		// file is edited.
		controller.pause().stop().destroy();
		services.run();
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast30461_playlist.json");
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// The first title is renamed in the saved JSON to show that the next start reads this file
		// rather than the bundled list.
		java.nio.file.Files.write(saved.toPath(), json.replace("Opening", "Saved opening").getBytes("UTF-8"));
		open();
		assertEquals("Saved opening", row(0, R.id.row_title));

		// Refresh rebuilds the list, so the original title returns and the manager reports SAVED
		// once it has written the result.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		services.run();
		assertEquals("Opening", row(0, R.id.row_title));
		assertEquals(PlaylistStatus.SAVED, Podcast30461_PlaylistManager.getStatus(screen));
	}

	@Test
	public void aDownloadedTalkPlaysFromItsFileAndItsDownloadIsDeleted() throws Exception {
		loadServerFeed();
		downloadTheFirstPlayItFromItsFileAndDeleteIt();
	}

	@Test
	public void downloadAndPlayStartsTheTalkOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		services.runUntil(() -> "Keynote".equals(services.audio.getCurrentItem().title));
		assertTrue(services.cache.isCached(uri(0)));
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
	}

	@Test
	public void aStreamedTalkStartsOverPausesAndStops() {
		loadServerFeed();
		streamTheFirstThenStartOverPauseAndStop();
	}

	@Test
	public void aDownloadCancelledMidwayLeavesNoFile() throws Exception {
		loadServerFeed();
		cancelADownloadFromTheList();
	}

	@Test
	public void shareSendsTheTalkWithItsSpeakerAndDate() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Keynote (The speakers, Dec 3, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTappedTalkOpensWithItsDetailsAndPlaysPausesStartsOverAndStops() {
		open();
		Podcast30461_Episode episode = openEpisode(1);
		assertEquals("Recap", text(episode, R.id.title_text));
		// Index 1 shows as "2 of 3", a one-based position over the three bundled talks.
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("A look back, bundled with the app", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Recap", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audio.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
		// Another talk's play button plays that talk, not the paused one.
		Podcast30461_Episode other = openEpisode(0);
		other.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Opening", services.audio.getCurrentItem().title);
		other.findViewById(R.id.pause).performClick();
		services.run();

		// Seeking to 1000 first means the position of 0 after rewind can only come from rewind
		// itself.
		services.audio.seekTo(1000);
		select(episode, R.id.rewind);
		assertEquals(0, services.audio.getCurrentPosition());
		select(episode, R.id.stop);
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void theTalkScreenShowsADownloadsProgressAndDeletesTheFile() throws Exception {
		loadServerFeed();
		downloadOnTheEpisodeScreenWithProgressAndDeleteTheFile();
	}

	@Test
	public void theTalkScreenCancelsADownload() throws Exception {
		loadServerFeed();
		cancelADownloadOnTheEpisodeScreen();
	}

	@Test
	public void theTalkScreenFollowsThePlayModeAndSharesItsTalk() throws Exception {
		loadServerFeed();
		Podcast30461_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		services.run();
		assertTrue(services.audio.isStreaming());

		// Switching the default play mode to DOWNLOAD makes the play button queue a download
		// instead of streaming.
		android.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		// The download stays queued, so the Stream entry is still offered.
		services.holdDownloads = true;
		Podcast30461_Episode other = openEpisode(1);
		other.findViewById(R.id.play).performClick();
		services.run();
		assertEquals(CacheItem.CacheState.QUEUED, services.cache.getEntryState(uri(1)));
		// Its context menu's Stream streams whatever the mode.
		choose(other, 14);
		assertEquals("Workshop", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());

		select(other, R.id.share);
		Intent sent = shadowOf(other).getNextStartedActivity();
		assertEquals("Listening to Workshop (The speakers, Dec 3, 2026) " + uri(1), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
