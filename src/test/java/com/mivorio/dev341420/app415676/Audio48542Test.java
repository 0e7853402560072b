package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The "Bells" section, Audio48542: opened from the launcher, its playlist, playback, modes and
 * the track menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio48542Test {
	private static final String FILE = "Audio48542_playlist.json";
	private Services services;
	private HttpServer server;
	private final AtomicInteger statusPages = new AtomicInteger();
	private Audio48542 screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Audio48542_PlaylistManager.setCurrentPlaylist(null);
		services = new Services();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Taps the section in the launcher and starts the screen it asks for. */
	private Audio48542 open() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Audio48542.class.getName());
		assertEquals("Bells", sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		screen = Robolectric.buildActivity(Audio48542.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		services.run();
		return screen;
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

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tap(int position) {
		list().getChildAt(position).performClick();
		services.run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	/** Builds the row's context menu as a long press does, and picks the item with the title. */
	private void choose(int position, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Lets the info task finish off the main thread, then returns the dialog's title and stream text. */
	private String trackInfoShown() throws Exception {
		for (int i = 0; i < 100 && screen.trackInfoTask != null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView stream = (TextView) dialog.findViewById(R.id.shoutcast_text);
		return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|" + (stream.getVisibility() == View.VISIBLE ? stream.getText() : "");
	}

	/** Saves a playlist with a live stream on a loopback Shoutcast server and a missing asset, for the screen to load. */
	private void saveLiveStream(String statusPage) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusPages.incrementAndGet();
			byte[] page = statusPage.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		Context context = services.app;
		Playlist playlist = new Playlist.PlaylistExpander(context, Audio48542.class.getName(), "Audio48542/playlist_29")
				.expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/radio", "gone.wav"}, new String[] {"Radio", "Gone"},
						new String[] {"On the air", ""}, new String[] {"stream", "asset"}).build();
		new Playlist.PlaylistLoader(playlist).save(context, FILE);
	}

	@Test
	public void opensFromTheLauncherWithItsExpandedPlaylistAndPlaysATappedTrack() {
		open();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Flute", row(1));
		assertEquals(PlaylistStatus.SAVED, Audio48542_PlaylistManager.getStatus(screen));
		assertTrue(screen.getFileStreamPath(FILE).exists());
		// Nothing played yet, so the first track starts.
		assertEquals("Harp", text(R.id.track_title));

		tap(1);
		assertTrue(services.audio.isPlaying());
		assertEquals("Flute", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		click(R.id.next);
		assertEquals("Organ", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Flute", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Flute", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aScreenOpenedAgainFollowsThePlaybackOfItsPlaylist() {
		open();
		tap(1);
		open();
		assertEquals("Flute", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
	}

	@Test
	public void theSavedPlaylistIsLoadedNextTimeUnlessStaleAndRefreshExpandsItAgain() throws Exception {
		open();
		File saved = screen.getFileStreamPath(FILE);
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		try (FileOutputStream out = new FileOutputStream(saved)) {
			out.write(json.replace("\"Harp\"", "\"Lyre\"").getBytes("UTF-8"));
		}
		open();
		assertEquals("Lyre", row(0));

		assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		open();
		assertEquals("Harp", row(0));

		assertTrue(saved.delete());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertEquals("Harp", row(0));
		assertTrue(saved.exists());
	}

	@Test
	public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenu() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		tap(2);
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Organ", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		tap(4);
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Harp", text(R.id.track_title));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
		open();
		choose(0, "Track info");
		assertEquals("Harp|", trackInfoShown());
		assertEquals("A harp melody", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageAndAMissingAssetIsReported() throws Exception {
		saveLiveStream("<html><body>7,1,12,100,5,128,Evening Song</body></html>");
		open();
		choose(0, "Track info");
		assertEquals("Radio\n\nEvening Song|Online\nListeners: 7 (5 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbit/s", trackInfoShown());
		ShadowDialog.getLatestDialog().dismiss();

		choose(1, "Track info");
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to load track info for Gone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStreamWhosePageIsNoStatusPageIsNotAskedAgain() throws Exception {
		saveLiveStream("<html><body>Welcome</body></html>");
		open();
		choose(0, "Track info");
		assertEquals("Radio|", trackInfoShown());
		ShadowDialog.getLatestDialog().dismiss();

		choose(0, "Track info");
		assertNull(screen.trackInfoTask);
		assertEquals("Radio|", trackInfoShown());
		assertEquals(1, statusPages.get());
	}

	@Test
	public void setAsNotificationSoundCopiesTheTrackAndALiveStreamIsRefused() {
		open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		Robolectric.setupContentProvider(Audio47021MenuTest.MediaStoreProvider.class, "media");
		choose(0, "Set as notification sound");
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "harp.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		choose(4, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackAndTheAddressOfARemoteOne() {
		open();
		choose(3, "Share");
		assertEquals("Listening to Song http://example.com/audio/song.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
