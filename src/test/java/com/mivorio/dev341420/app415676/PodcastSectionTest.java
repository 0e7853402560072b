package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the podcast sections' tests share: the services, a loopback server with the section's feed
 * (/feed.xml; /slow.mp3 stops halfway until the test lets it go on, /gone.mp3 answers 404, any other
 * path is a file of 1000 bytes), and the list, menus and episode screen a test reads and taps.
 */
abstract class PodcastSectionTest<S extends Activity, E extends Activity> {
	protected Services services;
	protected HttpServer server;
	protected String base;
	/** Holds the slow episode's download halfway until a test lets it go on. */
	protected final CountDownLatch slowDownload = new CountDownLatch(1);
	protected ActivityController<S> controller;
	protected S screen;
	private final Class<S> screenClass;
	private final Class<E> episodeClass;

	protected PodcastSectionTest(Class<S> screenClass, Class<E> episodeClass) {
		this.screenClass = screenClass;
		this.episodeClass = episodeClass;
	}

	/** The items of the server's feed, each made with item(). */
	protected abstract String feedItems();

	/** The playlist the section's manager holds. */
	protected abstract Playlist playlist();

	/** Hands the section's manager a playlist, as a load does. */
	protected abstract void setPlaylist(Playlist playlist);

	@Before
	public void setUpSection() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services = new Services();
		setPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/feed.xml", exchange -> {
			byte[] feed = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>" + feedItems()
					+ "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.createContext("/", exchange -> {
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
	public void tearDownSection() {
		slowDownload.countDown();
		server.stop(0);
	}

	/** A feed item: its title, "About" the title, the date and author given, a minute long, its file on the server. */
	protected String item(String title, String path, String date, String author) {
		return "<item><title>" + title + "</title><description>About " + title + "</description>"
				+ "<pubDate>" + date + "</pubDate><itunes:author>" + author + "</itunes:author>"
				+ "<itunes:duration>1:00</itunes:duration><enclosure url=\"" + base + path + "\" /></item>";
	}

	protected void open() {
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		services.run();
	}

	/** Taps the section on the launcher, under its title, and opens the screen it starts. */
	protected void openFromLauncher(String title) {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(screenClass.getName());
		org.junit.Assert.assertEquals(title, sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		controller = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		services.run();
	}

	/**
	 * Opens the screen with the audio stopped and hands it the episodes of the server's feed under
	 * the key, as the manager would; a detail class names the episode screen.
	 */
	protected void loadServerFeed(String key, String detailClassName) {
		open();
		services.audio.onStartCommand(new Intent(services.audio.getStopAction()), 0, 1);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, null, key);
		expander.detailClassName = detailClassName;
		setPlaylist(expander.expand(new String[] {base + "/feed.xml"}, new String[] {"Feed"}, new String[] {""},
				new String[] {"playlist"}).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
				"com.mivorio.dev341420.app415676." + screenClass.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	protected RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	protected String row(int position, int id) {
		return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
	}

	/** The row's context menu, as a long press builds it. */
	protected ContextMenuBuilder menu(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(row).createContextMenu(menu);
		return menu;
	}

	protected String titles(int row) {
		ContextMenuBuilder menu = menu(row);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(i > 0 ? "," : "").append(menu.getItem(i).getTitle());
		}
		return titles.toString();
	}

	/** Picks the row's menu item with the title, and runs the services it starts. */
	protected void choose(int row, String title) {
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

	/** Picks the episode screen's context menu item, as a long press on its play button shows it. */
	protected void choose(E episode, int id) {
		ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		episode.findViewById(R.id.buttons).createContextMenu(menu);
		episode.onContextItemSelected(menu.findItem(id));
		services.run();
	}

	protected String uri(int row) {
		return playlist().getUri(row);
	}

	protected File cachedFile(int row) {
		return new File(services.cache.getFilePath(uri(row)));
	}

	/** Taps the row and opens the episode screen it starts. */
	protected E openEpisode(int row) {
		list().getChildAt(row).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		E episode = Robolectric.buildActivity(episodeClass, intent).setup().get();
		services.run();
		return episode;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Picks the episode screen's options menu item, and runs the services it starts. */
	protected void select(E episode, int id) {
		episode.onOptionsItemSelected(new RoboMenuItem(id));
		services.run();
	}

	/** Streams the first episode from its row menu, then starts it over, pauses and stops it there. */
	protected void streamTheFirstThenStartOverPauseAndStop() {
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

	/** Starts the second episode's download on its screen and cancels it halfway: no file is left. */
	protected void cancelADownloadOnTheEpisodeScreen() throws Exception {
		E episode = openEpisode(1);
		select(episode, R.id.download);
		File part = new File(cachedFile(1).getPath() + ".part");
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.DOWNLOADING && part.exists());
		select(episode, R.id.cancel_download);
		slowDownload.countDown();
		services.runUntil(() -> services.cache.getEntryState(uri(1)) == CacheItem.CacheState.CANCELLED && !part.exists());
		assertEquals("Cancelled", text(episode, R.id.status_text));
		assertFalse(cachedFile(1).exists());
	}

	/** Starts the second episode's download from its row menu and cancels it halfway: no file is left. */
	protected void cancelADownloadFromTheList() throws Exception {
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

	/** Downloads the first episode from its row menu, plays it from its file and deletes the download. */
	protected void downloadTheFirstPlayItFromItsFileAndDeleteIt() throws Exception {
		assertEquals("Download and play,Download,Stream,Share", titles(0));
		choose(0, "Download");
		services.runUntil(() -> services.cache.isCached(uri(0)));
		assertEquals("Downloaded", row(0, R.id.status_text));
		assertEquals(1000, cachedFile(0).length());
		assertEquals("Play,Delete download,Share", titles(0));

		// An audio section that streamed before leaves the service off the cache; this one turns it on.
		services.audio.setPlayFromCache(false);
		choose(0, "Play");
		assertTrue(services.audio.isPlaying());
		assertTrue(services.audio.isLocal());

		File file = cachedFile(0);
		choose(0, "Delete download");
		services.runUntil(() -> !services.cache.isCached(uri(0)));
		assertFalse(file.exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	/** Downloads the second episode on its screen, following its progress, and deletes the file from its menu. */
	protected void downloadOnTheEpisodeScreenWithProgressAndDeleteTheFile() throws Exception {
		E episode = openEpisode(1);
		select(episode, R.id.download);
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		services.runUntil(() -> progress.getVisibility() == View.VISIBLE);
		assertEquals(3072, progress.getMax());
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));

		slowDownload.countDown();
		services.runUntil(() -> services.cache.isCached(uri(1)));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		assertEquals(View.GONE, progress.getVisibility());
		episode.invalidateOptionsMenu();
		assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
		File file = cachedFile(1);
		assertEquals(3 << 20, file.length());

		choose(episode, 19);
		services.runUntil(() -> !services.cache.isCached(uri(1)));
		assertFalse(file.exists());
		assertEquals("Deleted", text(episode, R.id.status_text));
	}

	/** Downloads the third episode, which the server lacks: the row shows the error and a toast the HTTP status. */
	protected void downloadWhatTheServerLacks() throws Exception {
		choose(2, "Download");
		services.runUntil(() -> services.cache.getEntryState(uri(2)) == CacheItem.CacheState.ERROR);
		assertEquals("Error", row(2, R.id.status_text));
		assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
	}
}
