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
public class Podcast30468Test {
	private Services services;
	private HttpServer server;
	private String base;
	/** Holds the slow interview's download halfway until a test lets it go on. */
	private final CountDownLatch slowDownload = new CountDownLatch(1);
	private ActivityController<Podcast30468> controller;
	private Podcast30468 screen;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services = new Services();
		Podcast30468_PlaylistManager.setLoadedPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/feed.xml", exchange -> {
			byte[] feed = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
					+ interview("Author", "/author.mp3") + interview("Panel", "/slow.mp3") + interview("Gone", "/gone.mp3")
					+ "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.createContext("/author.mp3", exchange -> {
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
				slowDownload.await(5, TimeUnit.SECONDS);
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

	private String interview(String title, String path) {
		return "<item><title>" + title + "</title><description>With " + title + "</description>"
				+ "<pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate><itunes:author>The host</itunes:author>"
				+ "<itunes:duration>1:00</itunes:duration><enclosure url=\"" + base + path + "\" /></item>";
	}

	private void open() {
		controller = Robolectric.buildActivity(Podcast30468.class).setup();
		screen = controller.get();
		services.run();
	}

	/** Hands the screen the interviews of the test server's feed, as the manager would. */
	private void loadServerFeed() {
		open();
		services.audio.onStartCommand(new Intent(services.audio.getStopAction()), 0, 1);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, null, "Podcast30468/podcast_playlist_30");
		Podcast30468_PlaylistManager.setLoadedPlaylist(expander.expand(new String[] {base + "/feed.xml"},
				new String[] {"Feed"}, new String[] {""}, new String[] {"playlist"}).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Podcast30468.PlaylistManager.broadcast.PLAYLIST_LOADED"));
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
		return Podcast30468_PlaylistManager.getLoadedPlaylist().getUri(row);
	}

	private File cachedFile(int row) {
		return new File(services.cache.getFilePath(uri(row)));
	}

	private Podcast30468_Episode openEpisode(int row) {
		list().getChildAt(row).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		Podcast30468_Episode episode = Robolectric.buildActivity(Podcast30468_Episode.class, intent).setup().get();
		services.run();
		return episode;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void select(Podcast30468_Episode episode, int id) {
		episode.onOptionsItemSelected(new RoboMenuItem(id));
		services.run();
	}

	@Test
	public void theLauncherOpensTheInterviewsWhichListTheFeedPlayTheFirstAndGoUp() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Podcast30468.class.getName());
		assertEquals("Interviews", sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		controller = Robolectric.buildActivity(Podcast30468.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		services.run();

		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Greeting", row(0, R.id.row_title));
		assertEquals("Dec 7, 2026", row(0, R.id.date_text));
		assertEquals("Long interview", row(2, R.id.row_title));
		assertEquals("Greeting", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertTrue(screen.getFileStreamPath("Podcast30468_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
