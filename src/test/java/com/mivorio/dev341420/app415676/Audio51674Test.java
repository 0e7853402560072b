package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio51674 section ("Ripples"): its playlist, playback and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio51674Test {
	private Services services;
	private Audio51674 screen;
	private HttpServer server;
	private String base;
	/** What the status page answers: null for an HTTP error, else a page with status 200. */
	private volatile String page;
	private final AtomicInteger pageRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio51674_PlaylistManager.setCurrentPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/7.html", exchange -> {
			pageRequests.incrementAndGet();
			byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
			exchange.sendResponseHeaders(page != null ? 200 : 500, body.length > 0 ? body.length : -1);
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
		screen = Robolectric.buildActivity(Audio51674.class).setup().get();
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

	/** Builds the row's context menu as a long press does, and gives its track info item. */
	private MenuItem trackInfoItem(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(row).createContextMenu(menu);
		assertEquals("Track info", menu.getItem(0).getTitle().toString());
		return menu.getItem(0);
	}

	/** Hands the screen a playlist, as its manager does when it has loaded one. */
	private void load(String... files) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, Audio51674.class.getName(), "Audio51674/playlist");
		Audio51674_PlaylistManager.setCurrentPlaylist(expander.expand(files, new String[] {"Radio", "Lost"}, new String[0], new String[] {"stream", "asset"}).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.mivorio.dev341420.app415676.Audio51674.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	private boolean screenKeptOn() {
		return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/** Lets the lookup finish off the main thread, then gives the rows dialog 2 shows, "|" between them. */
	private String trackInfoShown() throws Exception {
		for (int i = 0; i < 100 && screen.trackInfoTask != null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(!screenKeptOn());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.genre_text, R.id.shoutcast_text, R.id.description_text, R.id.url_text}) {
			TextView row = (TextView) dialog.findViewById(id);
			shown += row.getVisibility() == View.VISIBLE ? "|" + row.getText() : "";
		}
		return shown;
	}

	@Test
	public void fromTheLauncherATappedTrackPlaysAndTheControlsFollowThePlayer() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Audio51674.class.getName());
		assertEquals("Ripples", sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		screen = Robolectric.buildActivity(Audio51674.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		services.run();
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("No track", text(R.id.track_title));

		list().getChildAt(1).performClick();
		services.run();
		assertTrue(services.audio.isPlaying());
		assertEquals("Rustle", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
		assertEquals("0:05", text(R.id.time_current));
		click(R.id.prev);
		assertEquals("Murmur", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Rustle", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		assertEquals("Rustle", services.audio.getCurrentItem().title);

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePlaylistIsExpandedAndSavedThenLoadedNextTime() throws Exception {
		open();
		File saved = screen.getFileStreamPath("Audio51674_playlist.json");
		assertEquals(PlaylistStatus.SAVED, Audio51674_PlaylistManager.readStatus(screen));
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("\"Rustle\"", "\"Rattle\"").getBytes(StandardCharsets.UTF_8));

		open();
		assertEquals(PlaylistStatus.FRESH, Audio51674_PlaylistManager.readStatus(screen));
		assertEquals("Rattle", row(1));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsWhileTheScreenStaysOn() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wind Choir");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		open();
		screen.onContextItemSelected(trackInfoItem(0));
		assertTrue(screenKeptOn());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		// The title is the track's own, and the year is not shown.
		assertEquals("Murmur|Wind Choir|Ambient|murmur.wav", trackInfoShown());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageButABadPageIsNotAskedAgain() throws Exception {
		open();
		load(base + "/live");
		page = "<html><body>5,1,8,30,4,96,Gale Hour</body></html>";
		screen.onContextItemSelected(trackInfoItem(0));
		assertEquals("Radio\n\nGale Hour|Online\nListeners: 5 (4 unique)\nPeak listeners: 8\nMax listeners: 30\nBitrate: 96 kbit/s|" + base + "/live", trackInfoShown());

		// An HTTP error is asked again; a page that is no status page is not.
		page = null;
		screen.onContextItemSelected(trackInfoItem(0));
		assertEquals("Radio|" + base + "/live", trackInfoShown());
		page = "<html><body>Not here</body></html>";
		screen.onContextItemSelected(trackInfoItem(0));
		trackInfoShown();
		screen.onContextItemSelected(trackInfoItem(0));
		assertEquals("Radio|" + base + "/live", trackInfoShown());
		assertEquals(3, pageRequests.get());
	}

	@Test
	public void aMissingAssetShowsItsTitleAndAddressAndATrackGoneSinceItsMenuWasMadeTellsSo() throws Exception {
		open();
		load(base + "/live", "lost.wav");
		MenuItem gone = trackInfoItem(1);
		screen.onContextItemSelected(trackInfoItem(1));
		assertEquals("Lost|lost.wav", trackInfoShown());

		load(base + "/live");
		screen.onContextItemSelected(gone);
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
