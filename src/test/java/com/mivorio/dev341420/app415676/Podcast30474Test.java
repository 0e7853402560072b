package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast30474Test {
	private Services services;
	private HttpServer server;
	private String base;
	/** Holds the slow episode's download halfway until a test lets it go on. */
	private final CountDownLatch slowDownload = new CountDownLatch(1);
	private ActivityController<Podcast30474> controller;
	private Podcast30474 screen;
	private boolean listStopped;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services = new Services();
		Podcast30474_PlaylistManager.setCurrentPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/feed.xml", exchange -> {
			byte[] feed = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
					+ episode("Rumour", "/rumour.mp3") + episode("Saga", "/slow.mp3") + episode("Legend", "/gone.mp3") + "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.createContext("/rumour.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 3 << 20);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[5 << 19]);
			out.flush();
			try {
				slowDownload.await(60, TimeUnit.SECONDS);
				out.write(new byte[1 << 19]);
			}
			catch (InterruptedException | java.io.IOException e) {
				// the test is over
			}
			exchange.close();
		});
		server.createContext("/gone.mp3", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		slowDownload.countDown();
		server.stop(0);
	}

	private String episode(String title, String path) {
		return "<item><title>" + title + "</title><description>About " + title + "</description>"
				+ "<pubDate>Mon, 07 Dec 2026 18:00:00 +0000</pubDate><itunes:author>The chronicler</itunes:author>"
				+ "<itunes:duration>1:00</itunes:duration><enclosure url=\"" + base + path + "\" /></item>";
	}

	private void open() {
		controller = Robolectric.buildActivity(Podcast30474.class).setup();
		screen = controller.get();
		listStopped = false;
		services.run();
	}

	/** Hands the screen the episodes of the test server's feed, as the manager would. */
	private void loadServerFeed() {
		open();
		services.audio.onStartCommand(new Intent(services.audio.getStopAction()), 0, 1);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, null, "Podcast30474/podcast_playlist_3");
		Podcast30474_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {base + "/feed.xml"},
				new String[] {"Feed"}, new String[] {""}, new String[] {"playlist"}).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Podcast30474.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private String row(int position, int id) {
		return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
	}

	private ContextMenuBuilder menu(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(row).createContextMenu(menu);
		return menu;
	}

	private String titles(int row) {
		ContextMenuBuilder menu = menu(row);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(i > 0 ? "," : "").append(menu.getItem(i).getTitle());
		}
		return titles.toString();
	}

	/** Picks the row's menu item with the title, and runs the services it starts. */
	private void choose(int row, String title) {
		ContextMenuBuilder menu = menu(row);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				screen.onContextItemSelected(item);
				services.run();
				return;
			}
		}
		throw new AssertionError("no menu item " + title + " in " + titles(row));
	}

	private String uri(int row) {
		return Podcast30474_PlaylistManager.getCurrentPlaylist().getUri(row);
	}

	private File cachedFile(int row) {
		return new File(services.cache.getFilePath(uri(row)));
	}

	private Podcast30474_Episode openEpisode(int row) {
		list().getChildAt(row).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// The episode screen covers the list, which stops (and stops following the cache).
		if (!listStopped) {
			controller.pause().stop();
			listStopped = true;
		}
		Podcast30474_Episode episode = Robolectric.buildActivity(Podcast30474_Episode.class, intent).setup().get();
		services.run();
		return episode;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void select(Podcast30474_Episode episode, int id) {
		episode.onOptionsItemSelected(new RoboMenuItem(id));
		services.run();
	}

	@Test
	public void theLauncherOpensTheChroniclesWhichListTheFeedPlayTheFirstAndGoUp() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Podcast30474.class.getName());
		assertEquals("Chronicles", sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		controller = Robolectric.buildActivity(Podcast30474.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		services.run();

		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Dispatch", row(0, R.id.row_title));
		assertEquals("Nov 3, 2026", row(0, R.id.date_text));
		assertEquals("Annals", row(2, R.id.row_title));
		assertEquals("Dispatch", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertTrue(screen.getFileStreamPath("Podcast30474_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStartAndRefreshReadsTheFeedAgain() throws Exception {
		open();
		controller.pause().stop().destroy();
		services.run();
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast30474_playlist.json");
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		java.nio.file.Files.write(saved.toPath(), json.replace("Dispatch", "Saved dispatch").getBytes("UTF-8"));
		open();
		assertEquals("Saved dispatch", row(0, R.id.row_title));

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		services.run();
		assertEquals("Dispatch", row(0, R.id.row_title));
		assertEquals(PlaylistStatus.SAVED, Podcast30474_PlaylistManager.getStatus(screen));
	}

	@Test
	public void theOptionsMenuSharesWhatPlaysOpensItsChronicleAndStops() {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Dispatch dispatch.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast30474_Episode.class.getName(), opened.getComponent().getClassName());
		assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());
	}

	@Test
	public void aDownloadedChroniclePlaysFromItsFileAndItsDownloadIsDeleted() throws Exception {
		loadServerFeed();
		assertEquals("Download and play,Download,Stream,Share", titles(0));
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		assertEquals("Downloaded", row(0, R.id.status_text));
		assertEquals(1000, cachedFile(0).length());
		assertEquals("Play,Delete download,Share", titles(0));

		choose(0, "Play");
		assertTrue(services.audio.isPlaying());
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
		choose(2, "Download");
		services.runUntil(() -> services.cache.getEntryState(uri(2)) == CacheItem.CacheState.ERROR);
		assertEquals("Error", row(2, R.id.status_text));
		assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndPlayStartsTheChronicleOnceItsFileIsThere() throws Exception {
		loadServerFeed();
		choose(0, "Download and play");
		services.runUntil(() -> "Rumour".equals(services.audio.getCurrentItem().title));
		assertTrue(services.cache.isCached(uri(0)));
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());
	}

	@Test
	public void aStreamedChronicleStartsOverPausesAndStops() {
		loadServerFeed();
		choose(0, "Stream");
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isStreaming());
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
		File part = new File(cachedFile(1).getPath() + ".part");
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.DOWNLOADING && part.exists());
		assertEquals("Downloading", row(1, R.id.status_text));
		choose(1, "Cancel download");
		slowDownload.countDown();
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.CANCELLED && !part.exists());
		assertEquals("Cancelled", row(1, R.id.status_text));
		assertFalse(cachedFile(1).exists());
	}

	@Test
	public void shareSendsTheChronicleWithItsAuthorAndDate() {
		loadServerFeed();
		choose(0, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Rumour (The chronicler, Dec 7, 2026) " + uri(0), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTappedChronicleOpensWithItsDetailsAndPlaysPausesStartsOverAndStops() {
		open();
		Podcast30474_Episode episode = openEpisode(1);
		assertEquals("Bulletin", text(episode, R.id.title_text));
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
		services.runUntil(() -> progress.getVisibility() == View.VISIBLE);
		assertEquals(3072, progress.getMax());
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));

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
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.DOWNLOADING && part.exists());
		select(episode, R.id.cancel_download);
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
		preferences.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast30474_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		services.runUntil(() -> services.cache.isCached(uri(0)));
		assertTrue(services.audio.isStopped());

		// Its context menu's Stream streams whatever the mode.
		Podcast30474_Episode other = openEpisode(1);
		ContextMenuBuilder menu = new ContextMenuBuilder(other);
		other.findViewById(R.id.buttons).createContextMenu(menu);
		other.onContextItemSelected(menu.findItem(14));
		services.run();
		assertEquals("Saga", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());

		select(other, R.id.share);
		Intent sent = shadowOf(other).getNextStartedActivity();
		assertEquals("Listening to Saga (The chronicler, Dec 7, 2026) " + uri(1), sent.getStringExtra(Intent.EXTRA_TEXT));

		preferences.edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
		Podcast30474_Episode third = openEpisode(2);
		third.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Legend", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isStreaming());
	}
}
