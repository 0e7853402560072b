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
import android.media.MediaMetadataRetriever;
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
import java.io.OutputStream;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio51673 section ("Echoes"): its playlist, playback, modes, track info, sounds and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio51673Test {
	private static final String FILE = "Audio51673_playlist.json";
	private Services services;
	private Audio51673 screen;
	private HttpServer server;
	private String base;
	/** What the status page answers: null for an HTTP error, else a page with status 200. */
	private volatile String page;
	private final AtomicInteger pageRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio51673_PlaylistManager.setCurrentPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/7.html", exchange -> {
			pageRequests.incrementAndGet();
			byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
			exchange.sendResponseHeaders(page != null ? 200 : 500, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/echo.mp3", exchange -> {
			byte[] meta = "StreamTitle='Valley Echo';".getBytes("UTF-8");
			byte[] block = new byte[32];
			System.arraycopy(meta, 0, block, 0, meta.length);
			exchange.getResponseHeaders().add("icy-metaint", "16");
			exchange.getResponseHeaders().add("icy-br", "128");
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

	private Audio51673 open() {
		screen = Robolectric.buildActivity(Audio51673.class).setup().get();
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

	private void tap(int row) {
		list().getChildAt(row).performClick();
		services.run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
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

	/** Hands the screen a playlist, as its manager does when it has loaded one. */
	private void load(String[] files, String[] types) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, Audio51673.class.getName(), "Audio51673/playlist_20");
		String[] titles = Arrays.copyOf(new String[] {"Radio", "Far echo", "Lost"}, files.length);
		Audio51673_PlaylistManager.setCurrentPlaylist(expander.expand(files, titles, new String[] {"On the air", "", "Not bundled"}, types).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Audio51673.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	/** Lets the info task finish off the main thread, then gives the dialog's title, artist (or "-") and stream text. */
	private String trackInfoShown() throws Exception {
		for (int i = 0; i < 100 && screen.trackInfoTask != null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView artist = (TextView) dialog.findViewById(R.id.artist_text);
		TextView stream = (TextView) dialog.findViewById(R.id.shoutcast_text);
		String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|" + (artist.getVisibility() == View.VISIBLE ? artist.getText() : "-")
				+ "|" + (stream.getVisibility() == View.VISIBLE ? stream.getText() : "");
		// Robolectric prepares a managed dialog only when it makes it, Android on every show.
		screen.removeDialog(2);
		return shown;
	}

	@Test
	public void fromTheLauncherATappedTrackPlaysAndTheControlsFollowThePlayer() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Audio51673.class.getName());
		assertEquals("Echoes", sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		screen = Robolectric.buildActivity(Audio51673.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		services.run();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Ripple", row(1));

		tap(1);
		assertTrue(services.audio.isPlaying());
		assertEquals("Ripple", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		services.run();
		assertEquals(5000, services.audio.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));
		click(R.id.next);
		assertEquals("Drop", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Ripple", text(R.id.track_title));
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
	public void thePlaylistIsExpandedSavedLoadedNextTimeAndRefreshed() throws Exception {
		open();
		File saved = screen.getFileStreamPath(FILE);
		assertTrue(saved.exists());
		assertEquals(PlaylistStatus.SAVED, Audio51673_PlaylistManager.readStatus(screen));
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("\"Ripple\"", "\"Rippled\"").getBytes(StandardCharsets.UTF_8));

		open();
		assertEquals("Rippled", row(1));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertEquals("Ripple", row(1));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("\"Ripple\""));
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
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

		// The next screen keeps the modes: past the last track, playback starts over.
		open();
		tap(4);
		click(R.id.next);
		assertEquals("Echo", text(R.id.track_title));
		Context context = screen;
		assertEquals("SEQUENTIAL", context.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndAMissingAssetItsOwn() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cave Choir");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		open();
		choose(0, "Track info");
		assertEquals("Echo|Cave Choir|", trackInfoShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("2001", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A short echo", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

		load(new String[] {base + "/live", base + "/echo.mp3", "lost.wav"}, new String[] {"stream", "remote", "asset"});
		choose(2, "Track info");
		assertEquals("Lost|-|", trackInfoShown());
		assertEquals("Not bundled", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatusAndOfAFileOnTheWebItsTitle() throws Exception {
		open();
		load(new String[] {base + "/live", base + "/echo.mp3"}, new String[] {"stream", "remote"});
		page = "<html><body>5,1,8,30,4,96,Canyon Hour</body></html>";
		choose(0, "Track info");
		assertEquals("Radio\n\nCanyon Hour|-|Online\nListeners: 5 (4 unique)\nPeak listeners: 8\nMax listeners: 30\nBitrate: 96 kbit/s", trackInfoShown());
		choose(1, "Track info");
		// The stream's own headers tell its title and bitrate.
		assertTrue(trackInfoShown().matches("(?s)Far echo\n\nValley Echo\\|-\\|Online\n.*Bitrate: 128 kbit/s"));
	}

	@Test
	public void aLiveStreamWhosePageIsNoStatusPageIsNotAskedAgainButOneWithAnHttpErrorIs() throws Exception {
		open();
		load(new String[] {base + "/live"}, new String[] {"stream"});
		choose(0, "Track info");
		assertEquals("Radio|-|", trackInfoShown());
		choose(0, "Track info");
		trackInfoShown();
		assertEquals(2, pageRequests.get());

		page = "<html><body>Not here</body></html>";
		choose(0, "Track info");
		trackInfoShown();
		choose(0, "Track info");
		assertEquals("Radio|-|", trackInfoShown());
		assertEquals(3, pageRequests.get());
	}

	@Test
	public void setAsASoundAsksForTheSettingsGrantThenCopiesTheTrackButNotALiveStream() {
		open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(Audio47021MenuTest.MediaStoreProvider.class, "media");
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(2, "Set as alarm sound");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		screen.onActivityResult(50, 0, null);
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "drop.wav").exists());

		choose(4, "Set as ringtone");
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackAndAFileOnTheWebWithItsAddress() {
		open();
		choose(3, "Share");
		assertEquals("Listening to Far echo http://example.com/audio/echo.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Echo", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
