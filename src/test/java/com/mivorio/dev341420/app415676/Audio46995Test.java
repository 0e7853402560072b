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
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio46995 section, opened from the launcher: its playlist, the player, the modes, and the
 * track menu (track info through its $16-$18 classes, set as a sound, share).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio46995Test {
	private static final String FILE = "Audio46995_playlist.json";
	private Services services;
	private Audio46995 screen;
	private HttpServer server;
	/** What the server's /7.html answers, and how often it was asked. */
	private volatile String statusPage = "<html><body>4,1,9,60,3,192,Evening Tune</body></html>";
	private final AtomicInteger statusHits = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio46995_PlaylistManager.setCurrentPlaylist(null);
		screen = open();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusHits.incrementAndGet();
			byte[] page = statusPage.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Taps the section in the launcher and starts the screen it opens. */
	private Audio46995 open() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int tunes = 0;
		while (!"Tunes".equals(sections.getItemAtPosition(tunes))) {
			tunes++;
		}
		shadowOf(sections).performItemClick(tunes);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		Audio46995 opening = Robolectric.buildActivity(Audio46995.class, opened).setup().get();
		services.run();
		return opening;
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

	/** Hands the screen a live stream on the test's server and an asset that isn't there, as its manager would. */
	private void loadOtherTracks() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist playlist = new Playlist.PlaylistExpander(screen, Audio46995.class.getName(), "Audio46995/playlist_6")
				.expand(new String[] {base + "/live", "gone.wav"}, new String[] {"Live", "Gone"},
						new String[] {"", "Not in the assets"}, new String[] {"stream", "asset"}).build();
		Audio46995_PlaylistManager.setCurrentPlaylist(playlist);
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Audio46995.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	/** Lets the info task finish off the main thread, then returns what dialog 2 shows. */
	private String trackInfoShown() throws Exception {
		for (int i = 0; i < 100 && screen.currentLoadTask != null; i++) {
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
		assertEquals("Step", ((TextView) list().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		list().getChildAt(1).performClick();
		services.run();
		assertTrue(services.audio.isPlaying());
		assertEquals("Step", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		click(R.id.next);
		assertEquals("Beep", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Step", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theExpandedPlaylistIsSavedLoadedNextTimeAndRefreshed() {
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio46995_PlaylistManager.readStatus(screen));
		Audio46995_PlaylistManager.setCurrentPlaylist(null);
		screen = open();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio46995_PlaylistManager.readStatus(screen));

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
		assertEquals("Tone", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		choose(0, "Track info");
		assertEquals("Tone|Ann||1999||A short tone|", trackInfoShown());
	}

	@Test
	public void trackInfoOfAnAssetThatCantBeOpenedShowsItsTitle() throws Exception {
		loadOtherTracks();
		choose(1, "Track info");
		assertEquals("Gone|||||Not in the assets|", trackInfoShown());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
		loadOtherTracks();
		choose(0, "Track info");
		assertEquals("Live\n\nEvening Tune||||Online\nListeners: 4 (3 unique)\nPeak listeners: 9\nMax listeners: 60\nBitrate: 192 kbit/s||", trackInfoShown());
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
		choose(2, "Set as notification sound");
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "beep.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		choose(4, "Set as ringtone");
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

		choose(1, "Share");
		assertEquals("Listening to Step", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The menu's share names the track that plays: the first, played on opening.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
