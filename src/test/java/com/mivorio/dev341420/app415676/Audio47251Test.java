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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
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
 * The Audio47251 section ("Tones"): its playlist, playback, modes, track info, sounds and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio47251Test {
	private static final String FILE = "Audio47251_playlist.json";
	private Services services;
	private ActivityController<Audio47251> controller;
	private Audio47251 screen;
	private HttpServer server;
	private String base;
	/** What the second server's status page answers: an HTTP status, or 200 with a page that is no status page. */
	private volatile int badPageStatus;
	private final AtomicInteger badPageRequests = new AtomicInteger();
	private HttpServer badServer;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio47251_PlaylistManager.setLoadedPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>4,1,9,40,3,64,Morning Show</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.createContext("/tune.mp3", exchange -> {
			byte[] meta = "StreamTitle='Sea Tune';".getBytes("UTF-8");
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
		badServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		badServer.createContext("/7.html", exchange -> {
			badPageRequests.incrementAndGet();
			byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(badPageStatus, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		badServer.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		badServer.stop(0);
	}

	/** Opens the section as a person does: from the launcher's list. */
	private Audio47251 openFromLauncher() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Audio47251.class.getName());
		assertEquals("Tones", sections.getItemAtPosition(position));
		shadowOf(sections).performItemClick(position);
		controller = Robolectric.buildActivity(Audio47251.class, shadowOf(launcher).getNextStartedActivity()).setup();
		services.run();
		return screen = controller.get();
	}

	private Audio47251 open() {
		controller = Robolectric.buildActivity(Audio47251.class).setup();
		services.run();
		return screen = controller.get();
	}

	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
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
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, Audio47251.class.getName(), "Audio47251/playlist_7");
		String[] titles = Arrays.copyOf(new String[] {"Radio", "Other radio", "Tune", "Lost"}, files.length);
		Audio47251_PlaylistManager.setLoadedPlaylist(expander.expand(files, titles, new String[] {"On the air", "", "", "Not bundled"}, types).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Audio47251.PlaylistManager.broadcast.PLAYLIST_LOADED"));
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
		// Robolectric prepares a managed dialog only when it makes it, Android on every show:
		// dropping it lets the next lookup's dialog be prepared anew.
		screen.removeDialog(2);
		return shown;
	}

	@Test
	public void fromTheLauncherATappedTrackPlaysAndTheControlsFollowThePlayer() {
		openFromLauncher();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Dusk", ((TextView) list().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
		tap(0);
		assertTrue(services.audio.isPlaying());
		assertEquals("Dawn", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("1:00", text(R.id.time_total));
		android.widget.SeekBar seekBar = (android.widget.SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		services.run();
		assertEquals(5000, services.audio.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		click(R.id.next);
		assertEquals("Tide", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Dawn", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePlaylistIsExpandedSavedLoadedNextTimeAndRefreshed() {
		open();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio47251_PlaylistManager.readStatus(screen));

		open();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio47251_PlaylistManager.readStatus(screen));

		screen.getFileStreamPath(FILE).delete();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndTheServiceFollows() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));

		// Repeating all, next after the last track starts over.
		tap(4);
		assertEquals("Live", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Dawn", text(R.id.track_title));
		assertTrue(services.audio.isPlaying());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScreenMadeAgainWhilePlayingFollowsThePlayer() {
		open();
		tap(2);
		controller.recreate();
		screen = controller.get();
		services.run();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals("Tune", text(R.id.track_title));
		assertEquals(3, services.audio.trackIndex);
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sun Choir");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		choose(0, "Track info");
		assertEquals("Dawn|Sun Choir|", trackInfoShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A morning tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
		String bad = "http://127.0.0.1:" + badServer.getAddress().getPort() + "/live";
		open();
		load(new String[] {base + "/live", bad}, new String[] {"stream", "stream"});
		choose(0, "Track info");
		assertEquals("Radio\n\nMorning Show|-|Online\nListeners: 4 (3 unique)\nPeak listeners: 9\nMax listeners: 40\nBitrate: 64 kbit/s", trackInfoShown());

		// A server that answers with an HTTP error is asked again; one that has no status page is not.
		badPageStatus = 404;
		choose(1, "Track info");
		assertEquals("Other radio|-|", trackInfoShown());
		choose(1, "Track info");
		trackInfoShown();
		assertEquals(2, badPageRequests.get());
		badPageStatus = 200;
		choose(1, "Track info");
		trackInfoShown();
		choose(1, "Track info");
		assertEquals("Other radio|-|", trackInfoShown());
		assertEquals(3, badPageRequests.get());
	}

	@Test
	public void trackInfoOfAFileOnTheWebShowsTheTitleItsServerNamesAndAMissingAssetItsOwn() throws Exception {
		open();
		load(new String[] {base + "/live", base + "/live2", base + "/tune.mp3", "lost.wav"}, new String[] {"stream", "stream", "remote", "asset"});
		choose(2, "Track info");
		assertEquals("Sea Tune|-|", trackInfoShown());
		choose(3, "Track info");
		assertEquals("Lost|-|", trackInfoShown());
		assertEquals("Not bundled", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void setAsRingtoneCopiesTheTrackButNotALiveStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		Robolectric.setupContentProvider(Audio47021MenuTest.MediaStoreProvider.class, "media");
		choose(1, "Set as ringtone");
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tide.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		choose(4, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackAndAFileOnTheWebWithItsAddress() {
		open();
		choose(3, "Share");
		assertEquals("Listening to Tune http://example.com/audio/tune.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Dawn", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
