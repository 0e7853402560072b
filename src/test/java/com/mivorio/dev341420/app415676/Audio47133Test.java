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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio47133Test {
	private static final String FILE = "Audio47133_playlist.json";
	private Services services;
	private HttpServer server;
	/** The status page answers once, then sends a page that is no status page. */
	private final AtomicInteger statusPages = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio47133_PlaylistManager.setLastPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = (statusPages.getAndIncrement() == 0 ? "<body>3,1,7,50,2,128,Night Song</body>" : "<body>Not here</body>").getBytes("UTF-8");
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

	private Audio47133 open() {
		Audio47133 screen = Robolectric.buildActivity(Audio47133.class).setup().get();
		services.run();
		return screen;
	}

	private static RecyclerView list(Audio47133 screen) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private static String text(Audio47133 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(Audio47133 screen, int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	/** Builds the row's context menu as a long press does, and picks the item with the title. */
	private void choose(Audio47133 screen, int row, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list(screen).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				screen.onContextItemSelected(item);
				services.run();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Lets the info task finish off the main thread, then reads the info dialog: title|stream status. */
	private static String trackInfoShown(Audio47133 screen) throws Exception {
		for (int i = 0; i < 100 && screen.trackInfoTask != null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView stream = (TextView) dialog.findViewById(R.id.shoutcast_text);
		String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|" + (stream.getVisibility() == View.VISIBLE ? stream.getText() : "");
		// Robolectric prepares a kept dialog only when it is first shown, Android each time.
		screen.removeDialog(2);
		return shown;
	}

	@Test
	public void theLauncherOpensItAndItExpandsSavesAndLoadsItsPlaylist() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Audio47133.class.getName());
		assertEquals("Signals", sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		assertEquals(Audio47133.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		Audio47133 screen = open();
		RecyclerView recycler = list(screen);
		assertEquals(4, recycler.getAdapter().getItemCount());
		assertEquals("Beep", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio47133_PlaylistManager.getStatus(screen));

		Audio47133_PlaylistManager.setLastPlaylist(null);
		Audio47133 again = open();
		assertEquals(4, list(again).getAdapter().getItemCount());

		screen.getFileStreamPath(FILE).delete();
		again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(again.getFileStreamPath(FILE).exists());
		assertEquals(4, list(again).getAdapter().getItemCount());

		again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void itPlaysAtOnceAndTheControlsFollowThePlayer() {
		Audio47133 screen = open();
		AudioService audio = services.audio;
		assertTrue(audio.isPlaying());
		assertEquals("Start", text(screen, R.id.track_title));

		list(screen).getChildAt(1).performClick();
		services.run();
		assertEquals("Beep", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("1:00", text(screen, R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		services.run();
		assertEquals(5000, audio.getCurrentPosition());
		assertEquals("0:05", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertTrue(audio.isPlaying());
		click(screen, R.id.prev);
		assertEquals("Start", text(screen, R.id.track_title));
		click(screen, R.id.next);
		assertEquals("Beep", text(screen, R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(audio.isStopped());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndAreKept() {
		Audio47133 screen = open();
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));

		// Repeating all tracks, next on the last track starts over.
		Audio47133 again = open();
		list(again).getChildAt(3).performClick();
		services.run();
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Start", text(again, R.id.track_title));
	}

	@Test
	public void trackInfoShowsAnAssetsTextAndAStreamsStatusAndDoesNotAskAgainWhereNoStatusPageIs() throws Exception {
		org.robolectric.android.controller.ActivityController<Audio47133> controller = Robolectric.buildActivity(Audio47133.class).setup();
		services.run();
		Audio47133 screen = controller.get();
		choose(screen, 0, "Track info");
		assertEquals("Start|", trackInfoShown(screen));
		assertEquals("A short tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());

		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Audio47133_PlaylistManager.setLastPlaylist(new Playlist.PlaylistExpander(screen, Audio47133.class.getName(), "Audio47133/playlist_17")
				.expand(new String[] {base + "/live"}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"}).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Audio47133.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
		choose(screen, 0, "Track info");
		String shown = trackInfoShown(screen);
		assertTrue(shown, shown.startsWith("Live\n\nNight Song|Online\nListeners: 3 (2 unique)"));
		choose(screen, 0, "Track info");
		assertEquals("Live|", trackInfoShown(screen));
		assertEquals(2, statusPages.get());
		// The address stays known as bad when the screen is made again, as on a rotation.
		controller.recreate();
		services.run();
		screen = controller.get();
		choose(screen, 0, "Track info");
		assertEquals("Live|", trackInfoShown(screen));
		assertEquals(2, statusPages.get());
	}

	@Test
	public void aTrackIsSetAsAlarmSoundButALiveStreamIsNot() {
		Audio47133 screen = open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		Robolectric.setupContentProvider(Audio47021MenuTest.MediaStoreProvider.class, "media");
		choose(screen, 1, "Set as alarm sound");
		assertTrue(new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "beep.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		choose(screen, 3, "Set as notification sound");
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsARemoteTrackWithItsAddressAndThePlayingOneFromTheMenu() {
		Audio47133 screen = open();
		choose(screen, 2, "Share");
		assertEquals("Listening to Tune http://example.com/audio/tune.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Start", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
