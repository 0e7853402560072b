package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio47366 section ("Harmonies"): its playlist, playback and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio47366Test {
	private Services services;
	private Audio47366 screen;
	private HttpServer server;
	private String base;
	/** What the status page answers, with status 200. */
	private volatile String page = "";
	private final AtomicInteger pageRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio47366_PlaylistManager.setLoadedPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/7.html", exchange -> {
			pageRequests.incrementAndGet();
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void open() {
		screen = Robolectric.buildActivity(Audio47366.class).setup().get();
		services.run();
	}

	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private String row(int position) {
		return ((TextView) list().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Picks "Track info" in the row's context menu, as a long press builds it, and waits for dialog 2. */
	private String trackInfo(int row) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(row).createContextMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals("Track info", item.getTitle().toString());
		screen.onContextItemSelected(item);
		for (int i = 0; i < 100 && !screen.showingTrackInfo; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView artist = (TextView) dialog.findViewById(R.id.artist_text);
		String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|" + (artist.getVisibility() == View.VISIBLE ? artist.getText() : "-")
				+ "|" + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText() + "|" + ((TextView) dialog.findViewById(R.id.description_text)).getText();
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		return shown;
	}

	/** Hands the screen a playlist, as its manager does when it has loaded one. */
	private void load(String... files) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, Audio47366.class.getName(), "Audio47366/playlist");
		String[] types = new String[files.length];
		Arrays.fill(types, "stream");
		types[0] = "asset";
		Audio47366_PlaylistManager.setLoadedPlaylist(expander.expand(files, new String[] {"Gone", "Radio"}, new String[] {"Not bundled", "On the air"}, types).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(Audio47366_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
		services.run();
	}

	@Test
	public void fromTheLauncherATappedTrackPlaysAndTheControlsFollowThePlayer() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Audio47366.class.getName());
		assertEquals("Harmonies", sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		screen = Robolectric.buildActivity(Audio47366.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		services.run();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("No track", text(R.id.track_title));

		list().getChildAt(1).performClick();
		services.run();
		assertTrue(services.audio.isPlaying());
		assertEquals("Choir", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals("Duet", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Choir", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theExpandedPlaylistIsSavedAndLoadedNextTime() throws Exception {
		open();
		File saved = screen.getFileStreamPath("Audio47366_playlist.json");
		assertEquals(PlaylistStatus.SAVED, Audio47366_PlaylistManager.getStatus(screen));
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("\"Choir\"", "\"Choirs\"").getBytes(StandardCharsets.UTF_8));

		open();
		assertEquals("Choirs", row(1));
		assertEquals(PlaylistStatus.FRESH, Audio47366_PlaylistManager.getStatus(screen));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatusPageButAsksNoPageAgainThatIsNone() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
		open();
		assertEquals("Chord|Quartet||A soft chord", trackInfo(0));

		load("gone.wav", base + "/live");
		assertEquals("Gone|-||Not bundled", trackInfo(0));
		page = "<html><body>5,1,8,30,4,96,Evening Hymn</body></html>";
		assertEquals("Radio\n\nEvening Hymn|-|Online\nListeners: 5 (4 unique)\nPeak listeners: 8\nMax listeners: 30\nBitrate: 96 kbit/s|On the air", trackInfo(1));
		page = "<html><body>Not here</body></html>";
		assertEquals("Radio|-||On the air", trackInfo(1));
		assertEquals("Radio|-||On the air", trackInfo(1));
		assertEquals(2, pageRequests.get());
	}
}
