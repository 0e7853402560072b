package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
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
 * The Audio47377 section ("Songs"): its playlist, playback, modes and track context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio47377Test {
	private static final String FILE = "Audio47377_playlist.json";
	private Services services;
	private Audio47377 screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio47377_PlaylistManager.setCurrentPlaylist(null);
	}

	private Audio47377 open() {
		screen = Robolectric.buildActivity(Audio47377.class).setup().get();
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

	/** Lets the info task finish off the main thread, then gives the dialog's title and stream status. */
	private String trackInfoShown() throws Exception {
		for (int i = 0; i < 100 && screen.trackInfoTask != null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView stream = (TextView) dialog.findViewById(R.id.shoutcast_text);
		String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|" + (stream.getVisibility() == View.VISIBLE ? stream.getText() : "");
		// Robolectric prepares a managed dialog only when it creates it, Android each time it shows.
		screen.removeDialog(2);
		return shown;
	}

	@Test
	public void theLauncherOpensTheSectionWhereATappedTrackPlaysAndUpReturns() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Audio47377.class.getName());
		assertEquals("Songs", sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		screen = Robolectric.buildActivity(Audio47377.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		services.run();
		assertEquals(5, list().getAdapter().getItemCount());

		list().getChildAt(1).performClick();
		services.run();
		assertTrue(services.audio.isPlaying());
		assertEquals("Hum", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals("Beep", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Hum", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSavedPlaylistIsLoadedNextTimeAndRefreshExpandsTheArraysAgain() throws Exception {
		open();
		File saved = screen.getFileStreamPath(FILE);
		assertTrue(saved.exists());
		assertEquals(PlaylistStatus.SAVED, Audio47377_PlaylistManager.getStatus(screen));
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("\"Hum\"", "\"Hummed\"").getBytes(StandardCharsets.UTF_8));

		open();
		assertEquals("Hummed", row(1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertEquals("Hum", row(1));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("\"Hum\""));
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndAreKept() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

		// The next screen keeps the modes: past the last track, playback starts over.
		open();
		list().getChildAt(4).performClick();
		services.run();
		click(R.id.next);
		assertEquals("Tone", text(R.id.track_title));
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
		open();
		choose(0, "Track info");
		assertEquals("Tone|", trackInfoShown());
		assertEquals("A short tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void aLiveStreamWhosePageIsNoStatusPageIsNotAskedAgainButOneWithAnHttpErrorIs() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		String[] page = {null};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			byte[] body = page[0] != null ? page[0].getBytes("UTF-8") : new byte[0];
			exchange.sendResponseHeaders(page[0] != null ? 200 : 500, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			open();
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, Audio47377.class.getName(), "Audio47377/playlist_19");
			Audio47377_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
					new String[] {"Live"}, new String[] {""}, new String[] {"stream"}).build());
			android.support.v4.content.LocalBroadcastManager.getInstance(screen).sendBroadcast(
					new Intent("com.mivorio.dev341420.app415676.Audio47377.PlaylistManager.broadcast.PLAYLIST_LOADED"));
			services.run();

			choose(0, "Track info");
			assertEquals("Live|", trackInfoShown());
			page[0] = "<html><body>3,1,7,50,2,128,Night Song</body></html>";
			choose(0, "Track info");
			assertTrue(trackInfoShown().startsWith("Live\n\nNight Song|Online\nListeners: 3 (2 unique)"));
			assertEquals(2, asked.get());

			page[0] = "<html><body>Not here</body></html>";
			choose(0, "Track info");
			assertEquals("Live|", trackInfoShown());
			choose(0, "Track info");
			assertEquals("Live|", trackInfoShown());
			assertEquals(3, asked.get());
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	public void setAsASoundAsksForTheSettingsGrantThenCopiesTheTrack() {
		open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(Audio47021MenuTest.MediaStoreProvider.class, "media");
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(2, "Set as notification sound");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		screen.onActivityResult(50, 0, null);
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "beep.wav").exists());
	}

	@Test
	public void shareSendsARemoteTrackWithItsAddress() {
		open();
		choose(3, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tune http://example.com/audio/tune.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
