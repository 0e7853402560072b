package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio48313 section, opened from the launcher: its playlist, the player, the modes, and the
 * track menu (track info through its $16-$18 classes, set as a sound, share).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio48313Test {
	private static final String FILE = "Audio48313_playlist.json";
	private Services services;
	private ActivityController<Audio48313> controller;
	private Audio48313 screen;
	private HttpServer server;
	/** What the server's /7.html answers, and how often it was asked. */
	private volatile String statusPage = "<html><body>5,1,8,40,2,128,Late Show</body></html>";
	private final AtomicInteger statusHits = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio48313_PlaylistManager.setCurrentPlaylist(null);
		screen = open();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusHits.incrementAndGet();
			byte[] page = statusPage.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		// A remote file whose server sends ICY metadata: a title after 16 bytes of audio.
		server.createContext("/song.mp3", exchange -> {
			byte[] meta = "StreamTitle='Far Song';".getBytes("UTF-8");
			byte[] block = new byte[32];
			System.arraycopy(meta, 0, block, 0, meta.length);
			exchange.getResponseHeaders().add("icy-metaint", "16");
			exchange.sendResponseHeaders(200, 16 + 1 + 32);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[16]);
			out.write(2);
			out.write(block);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Taps the section in the launcher and starts the screen it opens. */
	private Audio48313 open() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int chimes = 0;
		while (!"Chimes".equals(sections.getItemAtPosition(chimes))) {
			chimes++;
		}
		shadowOf(sections).performItemClick(chimes);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Audio48313.class, opened).setup();
		services.run();
		return controller.get();
	}

	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	/** Builds the row's context menu as a long press does, and picks the item with the title. */
	private void choose(int row, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Hands the screen tracks on the test's server and an asset that isn't there, as its manager would. */
	private void loadOtherTracks() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist playlist = new Playlist.PlaylistExpander(screen, Audio48313.class.getName(), "Audio48313/playlist_10")
				.expand(new String[] {base + "/live", "gone.wav", base + "/song.mp3"}, new String[] {"Live", "Gone", "Song"},
						new String[] {"", "Not in the assets", ""}, new String[] {"stream", "asset", "remote"}).build();
		Audio48313_PlaylistManager.setCurrentPlaylist(playlist);
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Audio48313.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	/** Lets the info task finish off the main thread, then returns what dialog 2 shows. */
	private String trackInfoShown() throws Exception {
		for (int i = 0; i < 100 && screen.trackInfoTask != null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "").append('|');
		}
		return shown.toString();
	}

	@Test
	public void fromTheLauncherItPlaysItsTracksAndUpReturns() {
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Ping", ((TextView) list().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		list().getChildAt(1).performClick();
		services.run();
		assertTrue(services.audio.isPlaying());
		assertEquals("Ping", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		services.run();
		assertEquals(30000, services.audio.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		click(R.id.next);
		assertEquals("Ring", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Ping", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theExpandedPlaylistIsSavedLoadedNextTimeAndRefreshed() {
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio48313_PlaylistManager.readStatus(screen));
		Audio48313_PlaylistManager.setCurrentPlaylist(null);
		screen = open();
		assertEquals(5, list().getAdapter().getItemCount());

		screen.getFileStreamPath(FILE).delete();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndAreKept() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));

		// Repeat all: past the last track the next one is the first.
		list().getChildAt(4).performClick();
		services.run();
		click(R.id.next);
		assertEquals("Hum", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndStaysAfterRecreation() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dusk");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		choose(0, "Track info");
		assertEquals("Hum||Dusk|2001||A low hum|", trackInfoShown());

		controller.recreate();
		screen = controller.get();
		services.run();
		assertEquals("Hum||Dusk|2001||A low hum|", trackInfoShown());
	}

	@Test
	public void trackInfoOfAnAssetThatCantBeOpenedShowsItsTitle() throws Exception {
		loadOtherTracks();
		choose(1, "Track info");
		assertEquals("Gone|||||Not in the assets|", trackInfoShown());
	}

	@Test
	public void trackInfoOfARemoteFileShowsTheTitleItsServerSends() throws Exception {
		loadOtherTracks();
		choose(2, "Track info");
		assertEquals("Far Song||||||", trackInfoShown());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
		loadOtherTracks();
		choose(0, "Track info");
		assertEquals("Live\n\nLate Show||||Online\nListeners: 5 (2 unique)\nPeak listeners: 8\nMax listeners: 40\nBitrate: 128 kbit/s||", trackInfoShown());
	}

	@Test
	public void aStreamWhosePageIsNoStatusPageIsNotAskedAgain() throws Exception {
		statusPage = "<html><body>Not here</body></html>";
		loadOtherTracks();
		choose(0, "Track info");
		assertEquals("Live||||||", trackInfoShown());
		choose(0, "Track info");
		assertEquals("Live||||||", trackInfoShown());
		assertEquals(1, statusHits.get());
	}

	@Test
	public void aTrackIsSetAsASoundAndShared() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		Robolectric.setupContentProvider(Audio47021MenuTest.MediaStoreProvider.class, "media");
		choose(2, "Set as alarm sound");
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "ring.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		choose(4, "Set as notification sound");
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

		choose(3, "Share");
		assertEquals("Listening to Song http://example.com/audio/song.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		list().getChildAt(1).performClick();
		services.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Ping", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
