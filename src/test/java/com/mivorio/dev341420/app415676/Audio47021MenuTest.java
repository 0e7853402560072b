/*
 * Drives the track context menu of Audio47021 through Robolectric. Each test opens the screen and
 * may swap in a playlist that points at a local HTTP server. It then builds a row's context menu
 * as a long press would, picks an item, and checks the resulting dialog, file, setting, toast or
 * intent. setUp starts the server on a free port with three fixed answers (a status page, a stream
 * with ICY metadata and a plain body), and tearDown stops it. Track info is gathered by a task, so
 * trackInfoShown polls the screen's task before it reads the dialog.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The track context menu of Audio47021: track info, set as a sound, share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio47021MenuTest {
	private Services services;
	private org.robolectric.android.controller.ActivityController<Audio47021> controller;
	private Audio47021 screen;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Every media source reports a 60000 ms duration and no preparation delay, so players are
		// ready at once and track lengths read 1:00.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		controller = Robolectric.buildActivity(Audio47021.class).setup();
		screen = controller.get();
		services.run();
		// Port 0 lets the system pick a free port; loadServerTracks reads the real one back
		// through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The radio row's expected info, such as Night Song and its counts, appears only in this
		// page. The asserts read the comma list by position: listeners 3 first, peak 7 third, max
		// 50 fourth, unique 2 fifth, bitrate 128 sixth and the song title last.
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>3,1,7,50,2,128,Night Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.createContext("/song.mp3", exchange -> {
			byte[] meta = "StreamTitle='Day Song';".getBytes("UTF-8");
			// The title is copied into a zeroed 32-byte block, so the rest of the block is zero
			// padding.
			byte[] block = new byte[32];
			System.arraycopy(meta, 0, block, 0, meta.length);
			// With icy-metaint 16, a reader skips 16 audio bytes and then reads a length byte of
			// 2, meaning 2 × 16 = 32 metadata bytes that hold the StreamTitle. The declared length
			// 16 + 1 + 32 = 49 matches the bytes written, and icy-br 96 is the bitrate the test
			// expects.
			exchange.getResponseHeaders().add("icy-br", "96");
			exchange.getResponseHeaders().add("icy-metaint", "16");
			exchange.sendResponseHeaders(200, 16 + 1 + 32);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[16]);
			out.write(2);
			out.write(block);
			exchange.close();
		});
		// No ICY headers and four zero bytes, so the track keeps its playlist title and its stream
		// text stays hidden.
		server.createContext("/plain.mp3", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write(new byte[4]);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Hands the screen a playlist of tracks on the test's server, as the manager would. */
	private void loadServerTracks() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, Audio47021.class.getName(), "Audio47021/playlist_31");
		// Rows 0, 1 and 2 become Radio (a live stream at /radio, for which the server has no
		// handler), Song and Plain, and the tests pick rows by this order.
		Playlist playlist = expander.expand(new String[] {base + "/radio", base + "/song.mp3", base + "/plain.mp3"},
				new String[] {"Radio", "Song", "Plain"}, new String[] {"", "", ""}, new String[] {"stream", "remote", "remote"}).build();
		Audio47021_PlaylistManager.setSharedPlaylist(playlist);
		android.support.v4.content.LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	/** Builds the row's context menu as a long press does, and picks the item with the title. */
	private void choose(int row, String title) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// A fixed 480 × 2000 measure and layout makes the rows exist as children. Without it,
		// getChildAt would find nothing, and child index matches row index only while rows are
		// laid out from the top.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu fills the builder as a long press does, and the item whose title
		// matches is handed to onContextItemSelected.
		recycler.getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		// Reached only when the row's menu has no item with that title, which fails the test.
		throw new AssertionError("no menu item " + title);
	}

	/** Lets the info task finish off the main thread, then runs what it posts. */
	private String trackInfoShown() throws Exception {
		// Polls at most 100 rounds of 20 ms, about two seconds, while the task is set. The main
		// looper is idled each round so results the task posts can run.
		for (int i = 0; i < 100 && screen.trackInfoTask != null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One more idle runs anything posted after the task cleared, such as showing the dialog.
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView title = (TextView) dialog.findViewById(R.id.title_text);
		TextView stream = (TextView) dialog.findViewById(R.id.shoutcast_text);
		// The stream text counts only when visible, so a track with no stream info yields its
		// title followed by a bare "|".
		return title.getText() + "|" + (stream.getVisibility() == View.VISIBLE ? stream.getText() : "");
	}

	@Test
	public void trackInfoOfAnAssetThatHasNoTagsShowsItsOwnTitle() throws Exception {
		choose(0, "Track info");
		// An untagged asset shows its playlist title with no stream text, and its playlist
		// description below.
		assertEquals("Intro|", trackInfoShown());
		assertEquals("A short tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
		loadServerTracks();
		choose(0, "Track info");
		String shown = trackInfoShown();
		// Row 0 is Radio. The title gains the page's song after a blank line, and the stream text
		// lists the page's numbers.
		assertTrue(shown, shown.startsWith("Radio\n\nNight Song|Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 50\nBitrate: 128 kbit/s"));
	}

	@Test
	public void trackInfoOfAStreamReadsItsIcyMetadata() throws Exception {
		loadServerTracks();
		choose(1, "Track info");
		String shown = trackInfoShown();
		// The 96 kbit/s comes from the icy-br header, not from a status page.
		assertTrue(shown, shown.startsWith("Song\n\nDay Song|Online") && shown.endsWith("Bitrate: 96 kbit/s"));
	}

	@Test
	public void trackInfoOfAStreamWithoutIcyMetadataShowsItsOwnTitle() throws Exception {
		loadServerTracks();
		choose(2, "Track info");
		assertEquals("Plain|", trackInfoShown());
	}

	@Test
	public void trackInfoSurvivesARotation() throws Exception {
		choose(0, "Track info");
		trackInfoShown();
		// recreate destroys and rebuilds the activity as a rotation does, so screen must be read
		// from the controller again.
		controller.recreate();
		screen = controller.get();
		services.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Intro", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this app's uid and package. With MODE_ALLOWED the screen
	 * sets sounds directly; with MODE_ERRORED it asks first, as the refusal test shows.
	 */
	private void allowWriteSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), mode);
	}

	/** The system's media store, as far as setting a sound needs it. */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			// Answers every insert with the given uri plus id 1, so the screen gets a non-null uri
			// for the new sound.
			return android.content.ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public String getType(android.net.Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void setAsRingtoneCopiesTheTrackAndMakesItTheDefaultSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Registered under the media authority, so MediaStore uris reach this provider during the
		// test.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		choose(0, "Set as alarm sound");
		services.run();
		// The track is copied as intro.wav into the public alarms directory.
		assertTrue(new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "intro.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void withoutTheSettingsGrantTheScreenAsksAndARefusalSetsNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		choose(0, "Set as notification sound");
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting the prompt starts the system's write-settings screen for a result.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Result code 0 is Activity.RESULT_CANCELED, the refusal. After it, no service is started
		// and no notification sound is set.
		screen.onActivityResult(50, 0, null);
		services.run();
		assertNull(shadowOf(screen.getApplication()).getNextStartedService());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aLiveStreamCantBeASound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Row 4 of the bundled playlist is the live stream, so the screen answers with a toast
		// instead of copying anything.
		choose(4, "Set as ringtone");
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackAsText() {
		choose(1, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Row 1 is Chime, and the text is its title after "Listening to".
		assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
