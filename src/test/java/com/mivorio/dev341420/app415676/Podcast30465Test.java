/*
 * Drives the Panels section under Robolectric. It covers the bundled talks and saved playlist, and
 * a feed from the test server whose talks are downloaded, played, streamed, cancelled, deleted and
 * shared from the list's menu and the episode screen. It also covers the track-info dialog for a
 * bundled talk and a live stream. setUp adds the server's routes and then opens the section, so
 * every test starts on a screen playing its first bundled talk. load stops that talk and hands
 * over a one-entry playlist through the manager's broadcast, and trackInfo selects the track-info
 * item and waits for its dialog. The slowDownload latch holds /panel.mp3 midway until a test
 * releases it.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast30465Test extends PodcastSectionTest<Podcast30465, Podcast30465_Episode> {
	/** Whether the server answers /7.html with a Shoutcast status page, and how often it was asked. */
	private volatile boolean statusPage = true;
	/**
	 * Incremented on the server's thread, once for every /7.html request, whichever page is
	 * served.
	 */
	private volatile int statusPageRequests;

	public Podcast30465Test() {
		super(Podcast30465.class, Podcast30465_Episode.class);
	}

	/** This section's feed is its own, /talks.xml: its second talk has no date or speaker. */
	@Override
	protected String feedItems() {
		return "";
	}

	@Override
	protected Playlist playlist() {
		return Podcast30465_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30465_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Before
	public void setUp() throws Exception {
		server.createContext("/talks.xml", exchange -> {
			// The first item carries a date and an author, the second neither, which is why
			// Keynote is shared with a guest and a date and Panel with its bare title.
			byte[] feed = ("<rss><channel><item><title>Keynote</title><pubDate>Thu, 17 Dec 2026 09:00:00 +0000</pubDate>"
					+ "<author>A guest</author><enclosure url=\"" + base + "/keynote.mp3\" /></item>"
					+ "<item><title>Panel</title><enclosure url=\"" + base + "/panel.mp3\" /></item></channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.createContext("/keynote.mp3", exchange -> {
			// Sent whole, so a Keynote download ends at once with a 1000-byte file.
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.close();
		});
		server.createContext("/panel.mp3", exchange -> {
			// Declares 3 << 20 = 3,145,728 bytes but first sends only 5 << 19 = 2,621,440 and
			// flushes them, so the download is seen in progress; the last 1 << 19 = 524,288 bytes
			// wait for slowDownload, which makes the total match.
			exchange.sendResponseHeaders(200, 3 << 20);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[5 << 19]);
			out.flush();
			// A cancelled download can close the connection before the last write, so an
			// IOException, like an interrupt or the 60-second timeout, just ends the exchange.
			try {
				slowDownload.await(60, TimeUnit.SECONDS);
				out.write(new byte[1 << 19]);
			}
			catch (InterruptedException | java.io.IOException e) {
				// the test is over
			}
			exchange.close();
		});
		server.createContext("/7.html", exchange -> {
			statusPageRequests++;
			// Always answers 200: with statusPage on it sends listeners 3, status 1, peak 7, max
			// 50, unique 2, bitrate 128 and the song Night Song; off, a page with no such line.
			byte[] page = (statusPage ? "<html><body>3,1,7,50,2,128,Night Song</body></html>" : "<html>Not here</html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		// Opened only after the routes exist, so any request the screen makes on start finds them.
		open();
	}

	private void loadServerFeed() {
		// One entry of type playlist pointing at /talks.xml; after it the tests find Keynote at
		// row 0 and Panel at row 1.
		load(base + "/talks.xml", "Talks", "", "playlist");
	}

	/** Stops the talk the screen started with, and hands it a playlist of the one entry, as its manager would. */
	private void load(String file, String title, String description, String type) {
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		// services.run lets the stop finish before the new playlist is built and broadcast.
		services.run();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, null, "Podcast30465/podcast_playlist_18");
		Podcast30465_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {file},
				new String[] {title}, new String[] {description}, new String[] {type}).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Podcast30465.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	/** Asks for the row's track info, as the menu's track-info entry (group 6) does, and reads the dialog that shows it. */
	private String trackInfo(int row) throws Exception {
		// Android prepares a managed dialog on each show, Robolectric only when it creates one.
		screen.removeDialog(2);
		// The item's id carries the row index, so any row is picked without opening a real context
		// menu.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		ShadowLooper.idleMainLooper();
		// Up to 100 rounds of 20 ms, about two seconds, until infoTask clears, with the looper
		// idled so the result the task posts runs.
		for (int i = 0; i < 100 && screen.infoTask != null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView stream = (TextView) dialog.findViewById(R.id.shoutcast_text);
		// Title, description and the stream text, or nothing when that view is hidden, joined by
		// |.
		return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|" + ((TextView) dialog.findViewById(R.id.description_text)).getText()
				+ "|" + (stream.getVisibility() == View.VISIBLE ? stream.getText() : "");
	}

	@Test
	public void theLauncherOpensTheTalksWhichPlayTheFirstAndAreLoadedFromTheSavedFileNextTime() throws Exception {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int position = 0;
		// Walks the launcher's entries until one equals Panels, so the test does not depend on
		// where the entry sits.
		while (!"Panels".equals(sections.getItemAtPosition(position))) {
			position++;
		}
		shadowOf(sections).performItemClick(position);
		assertEquals(Podcast30465.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		// list() and row() read the screen setUp opened, which shows the three bundled talks and
		// plays the first from a local file.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Opening talk", row(0, R.id.row_title));
		assertEquals("Dec 2, 2026", row(0, R.id.date_text));
		assertEquals("Guest talk", row(2, R.id.row_title));
		assertEquals("Opening talk", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isLocal());
		assertTrue(screen.getFileStreamPath("Podcast30465_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Podcast30465_PlaylistManager.readStatus(screen));

		controller.pause().stop().destroy();
		services.run();
		Playlist saved = Podcast30465_PlaylistManager.getCurrentPlaylist();
		saved.getItem(2).title = "Saved talk";
		// The destroyed screen's playlist is renamed in memory, saved over the file, then cleared
		// from the manager, so the new screen can show Saved talk only by reading the file.
		new Playlist.PlaylistLoader(saved).save(screen, "Podcast30465_playlist.json");
		Podcast30465_PlaylistManager.setCurrentPlaylist(null);
		screen = Robolectric.buildActivity(Podcast30465.class).setup().get();
		services.run();
		assertEquals("Saved talk", row(2, R.id.row_title));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
	@Test
	public void aDownloadedTalkPlaysFromItsFileAndItsDeletionIsTold() throws Exception {
		loadServerFeed();
		// Before a download the menu offers downloading, streaming and sharing; once the file is
		// cached it offers Play and Delete download instead.
		assertEquals("Download and play,Download,Stream,Share", titles(0));
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		assertEquals("Downloaded", row(0, R.id.status_text));
		File file = cachedFile(0);
		assertEquals(1000, file.length());
		assertEquals("Play,Delete download,Share", titles(0));

		choose(0, "Play");
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
		// Deleting removes the cached file and tells the user with a toast.
		choose(0, "Delete download");
		services.runUntil(() -> !services.cache.isCached(uri(0)));
		assertFalse(file.exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndPlayStartsTheTalkOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		// Waiting for Keynote to become current, then checking isLocal, shows that play began from
		// the downloaded file.
		services.runUntil(() -> "Keynote".equals(services.audio.getCurrentItem().title));
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
	}

	@Test
	public void aStreamedTalkPausesStartsOverAndStops() {
		loadServerFeed();
		choose(0, "Stream");
		assertTrue(services.audio.isStreaming());
		// Seeking to 5000 ms and then choosing Start over must bring the position back to 0; while
		// streaming, the menu also offers Pause, Stop and Start over.
		services.audio.seekTo(5000);
		assertEquals("Download and play,Download,Stream,Pause,Stop,Start over,Share", titles(0));
		choose(0, "Start over");
		assertEquals(0, services.audio.getCurrentPosition());
		choose(0, "Pause");
		assertTrue(services.audio.isPaused());
		choose(0, "Stop");
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void aDownloadCancelledMidwayLeavesNoFile() throws Exception {
		loadServerFeed();
		choose(1, "Download");
		// While downloading, Panel's data goes to a .part file beside the cache file; the server's
		// held half keeps the download in DOWNLOADING long enough for both conditions to hold.
		File part = new File(cachedFile(1).getPath() + ".part");
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.DOWNLOADING && part.exists());
		assertEquals("Cancel download,Share", titles(1));
		choose(1, "Cancel download");
		// Releasing the latch after the cancel lets the server's handler end; the entry must then
		// be CANCELLED with neither the .part file nor the final file left.
		slowDownload.countDown();
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.CANCELLED && !part.exists());
		assertEquals("Cancelled", row(1, R.id.status_text));
		assertFalse(cachedFile(1).exists());
	}

	@Test
	public void shareSendsTheTalkWithItsSpeakerAndDate() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		// Speaker and date come from the feed's author and pubDate, shown as Dec 17, 2026.
		assertEquals("Listening to Keynote (A guest, Dec 17, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aDownloadWhoseFileIsGoneIsOfferedAgainOnceTheScreenHasCheckedTheCache() throws Exception {
		loadServerFeed();
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		// The file is deleted without telling the cache, so only the screen's check on start can
		// notice it.
		cachedFile(0).delete();
		// Each check of the cache clears the entry's flag first, then its state; a start checks it.
		for (int i = 0; i < 3 && services.cache.getEntryState(uri(0)) != CacheItem.CacheState.NONE; i++) {
			// At most three stop-and-restart cycles, each waited out until the state reads NONE.
			controller.pause().stop().restart().resume();
			services.runUntil(() -> services.cache.getEntryState(uri(0)) == CacheItem.CacheState.NONE);
		}
		assertEquals("Download and play,Download,Stream,Share", titles(0));
	}
	@Test
	public void aTappedTalkOpensWithItsDetailsAndPlaysPausesStartsOverAndStops() {
		Podcast30465_Episode episode = openEpisode(1);
		assertEquals("Second talk", text(episode, R.id.title_text));
		// Row 1 of the bundled playlist; the track line counts from 1, giving 2 of 3.
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertEquals("The next talk, bundled with the app", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Second talk", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audio.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));

		// Rewind must bring the position from 1000 back to 0, and Stop leaves the player stopped.
		services.audio.seekTo(1000);
		select(episode, R.id.rewind);
		assertEquals(0, services.audio.getCurrentPosition());
		select(episode, R.id.stop);
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void theEpisodeScreenShowsADownloadsProgressDeletesItAndSharesTheTalk() throws Exception {
		loadServerFeed();
		Podcast30465_Episode episode = openEpisode(1);
		select(episode, R.id.download);
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		services.runUntil(() -> progress.getVisibility() == View.VISIBLE);
		// 3072 is the 3,145,728 bytes the server declares for /panel.mp3, counted in KiB, while
		// only part of them has arrived.
		assertEquals(3072, progress.getMax());
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
		// Releasing the latch lets the rest of the file arrive.
		slowDownload.countDown();
		services.runUntil(() -> services.cache.isCached(uri(1)));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		// The options menu is rebuilt so that the Delete item's visibility reflects the finished
		// download.
		episode.invalidateOptionsMenu();
		assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
		assertEquals(View.GONE, progress.getVisibility());

		select(episode, R.id.delete);
		services.runUntil(() -> !services.cache.isCached(uri(1)));
		assertEquals("Deleted", text(episode, R.id.status_text));

		select(episode, R.id.share);
		// Panel has no author or date in the feed, so its share text has no brackets.
		assertEquals("Listening to Panel " + uri(1), shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withTheDownloadPlayModeTheEpisodesPlayButtonDownloadsTheTalk() throws Exception {
		loadServerFeed();
		// With DEFAULT_PLAY_MODE set to DOWNLOAD, the play button caches the file instead of
		// streaming it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast30465_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		services.runUntil(() -> services.cache.isCached(uri(0)));
		assertEquals("Downloaded", text(episode, R.id.status_text));
	}
	@Test
	public void trackInfoOfABundledTalkShowsItsTitleAndDescription() throws Exception {
		// A bundled talk has no stream status, so the third field is empty.
		assertEquals("Opening talk|The first talk, bundled with the app|", trackInfo(0));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndAStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		load(base + "/radio", "Radio", "Live", "stream");
		// The dialog's lines are joined with the platform's line separator, so the expected text
		// is built with it.
		String nl = System.getProperty("line.separator");
		assertEquals("Radio" + nl + nl + "Night Song|Live|Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 7" + nl
				+ "Max listeners: 50" + nl + "Bitrate: 128 kbit/s", trackInfo(0));

		// Without a status line the dialog shows only the title and description; the third ask
		// sends no request, so there are two in all: one answered with the status line and one
		// without it.
		statusPage = false;
		assertEquals("Radio|Live|", trackInfo(0));
		assertEquals("Radio|Live|", trackInfo(0));
		assertEquals(2, statusPageRequests);
	}
	@Test
	public void theOptionsMenuSharesThePlayingTalkAndGoesToIt() {
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The current item is the bundled opening talk, whose uri is its file name, opening.wav.
		assertEquals("Listening to Opening talk opening.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent episode = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30465_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void refreshExpandsTheFeedAgainAndSavesIt() {
		File saved = screen.getFileStreamPath("Podcast30465_playlist.json");
		// Deleting the saved file first makes its return proof that refresh saved the playlist
		// again.
		assertTrue(saved.delete());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(saved.exists());
		assertEquals(3, list().getAdapter().getItemCount());
	}
}
