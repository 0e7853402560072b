package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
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
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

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
 * The Audio47332 section ("Melodies"): its playlist, playback, track info, sounds and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio47332Test {
	private static final String FILE = "Audio47332_playlist.json";
	private Services services;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio47332_PlaylistManager.setCurrentPlaylist(null);
	}

	private Audio47332 open() {
		Audio47332 screen = Robolectric.buildActivity(Audio47332.class).setup().get();
		services.run();
		return screen;
	}

	private static RecyclerView list(Audio47332 screen) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private static String text(Audio47332 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(Audio47332 screen, int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	/** Builds the row's context menu as a long press does, and picks the item with the title. */
	private void choose(Audio47332 screen, int row, String title) {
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

	/**
	 * Lets the info task finish off the main thread; gives the dialog's title and stream status.
	 * Robolectric prepares a dialog only when it creates it, so the shown one is removed after.
	 */
	private static String trackInfoShown(Audio47332 screen) throws InterruptedException {
		for (int i = 0; i < 100 && screen.pendingTask != null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView stream = (TextView) dialog.findViewById(R.id.shoutcast_text);
		String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|" + (stream.getVisibility() == View.VISIBLE ? stream.getText() : "");
		screen.removeDialog(2);
		return shown;
	}

	@Test
	public void theLauncherOpensTheSectionAndATappedTrackPlays() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Audio47332.class.getName());
		shadowOf(sections).performItemClick(index);
		assertEquals("Melodies", sections.getItemAtPosition(index));
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		Audio47332 screen = Robolectric.buildActivity(Audio47332.class, opened).setup().get();
		services.run();

		list(screen).getChildAt(0).performClick();
		services.run();
		AudioService audio = services.audio;
		assertTrue(audio.isPlaying());
		assertEquals("Opening", text(screen, R.id.track_title));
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
		click(screen, R.id.next);
		assertEquals("Ding", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Opening", text(screen, R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(audio.isStopped());
		assertEquals("0:00", text(screen, R.id.time_current));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void opensWithTheExpandedPlaylistAndLoadsTheSavedOneNextTime() {
		Audio47332 screen = open();
		assertEquals(5, list(screen).getAdapter().getItemCount());
		assertEquals("Gong", ((TextView) list(screen).getChildAt(2).findViewById(R.id.row_title)).getText().toString());
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio47332_PlaylistManager.readStatus(screen));

		Audio47332 again = open();
		assertEquals(5, list(again).getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio47332_PlaylistManager.readStatus(again));

		screen.getFileStreamPath(FILE).delete();
		again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(again.getFileStreamPath(FILE).exists());
		assertEquals(5, list(again).getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndThePlayerFollows() {
		Audio47332 screen = open();
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals("ONE_TRACK", screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

		list(screen).getChildAt(1).performClick();
		services.run();
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Ding", text(screen, R.id.track_title));
		assertTrue(services.audio.isPlaying());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
		Audio47332 screen = open();
		choose(screen, 0, "Track info");
		assertEquals("Opening|", trackInfoShown(screen));
		assertEquals("A short tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndAPageThatIsNoStatusPageIsNotAskedForAgain() throws Exception {
		final String[] page = {"<html><body>3,1,7,50,2,128,Night Song</body></html>"};
		final AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			byte[] body = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(page[0].isEmpty() ? 404 : 200, page[0].isEmpty() ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Audio47332 screen = open();
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, Audio47332.class.getName(), "Audio47332/playlist_8");
			Audio47332_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
					new String[] {"Live"}, new String[] {""}, new String[] {"stream"}).build());
			LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.mivorio.dev341420.app415676.Audio47332.PlaylistManager.broadcast.PLAYLIST_LOADED"));
			services.run();

			choose(screen, 0, "Track info");
			assertEquals("Live\n\nNight Song|Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 50\nBitrate: 128 kbit/s", trackInfoShown(screen));
			// A server error is not held against the stream: it is asked again.
			page[0] = "";
			choose(screen, 0, "Track info");
			assertEquals("Live|", trackInfoShown(screen));
			choose(screen, 0, "Track info");
			trackInfoShown(screen);
			assertEquals(3, asked.get());
			// A page that is no status page is: the title shows at once.
			page[0] = "<html>Not here</html>";
			choose(screen, 0, "Track info");
			assertEquals("Live|", trackInfoShown(screen));
			choose(screen, 0, "Track info");
			assertEquals("Live|", trackInfoShown(screen));
			assertEquals(4, asked.get());
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	public void aRingtoneIsSetOnceTheSettingsGrantComesBackAndALiveStreamIsRefused() {
		Audio47332 screen = open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(Audio47021MenuTest.MediaStoreProvider.class, "media");
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(screen, 1, "Set as ringtone");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		screen.onActivityResult(50, 0, null);
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "ding.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		choose(screen, 4, "Set as notification sound");
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackOrWhatPlaysOrTheAppsName() {
		Audio47332 screen = open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Mivorio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		choose(screen, 2, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Gong", sent.getStringExtra(Intent.EXTRA_TEXT));

		list(screen).getChildAt(3).performClick();
		services.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Tune http://example.com/audio/tune.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
