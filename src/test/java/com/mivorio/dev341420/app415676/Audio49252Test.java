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
 * The Audio49252 section ("Rhythms"): its playlist, playback, modes, track info, sounds and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio49252Test {
	private static final String FILE = "Audio49252_playlist.json";
	private Services services;
	private ActivityController<Audio49252> controller;
	private Audio49252 screen;
	private HttpServer server;
	private String base;
	/** The HTTP status the second server answers its status page with: 200 gives a page that is no status page. */
	private volatile int badPageStatus;
	private final AtomicInteger badPageRequests = new AtomicInteger();
	private HttpServer badServer;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio49252_PlaylistManager.setCurrentPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>7,1,12,50,5,128,Night Drums</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.createContext("/groove.mp3", exchange -> {
			byte[] meta = "StreamTitle='Deep Groove';".getBytes("UTF-8");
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
			byte[] page = "<html><body>Nothing</body></html>".getBytes("UTF-8");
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
	private void openFromLauncher() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Audio49252.class.getName());
		assertEquals("Rhythms", sections.getItemAtPosition(position));
		shadowOf(sections).performItemClick(position);
		controller = Robolectric.buildActivity(Audio49252.class, shadowOf(launcher).getNextStartedActivity()).setup();
		services.run();
		screen = controller.get();
	}

	private void open() {
		controller = Robolectric.buildActivity(Audio49252.class).setup();
		services.run();
		screen = controller.get();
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
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, Audio49252.class.getName(), "Audio49252/playlist_11");
		String[] titles = Arrays.copyOf(new String[] {"Radio", "Other radio", "Groove", "Lost"}, files.length);
		Audio49252_PlaylistManager.setCurrentPlaylist(expander.expand(files, titles, new String[] {"On the air", "", "", "Not bundled"}, types).build());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Audio49252.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	/** Lets the info task finish off the main thread, then gives the dialog's title, artist (or "-") and stream text. */
	private String trackInfoShown() throws Exception {
		for (int i = 0; i < 100 && screen.currentTask != null; i++) {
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
	public void fromTheLauncherTheFirstTrackPlaysATappedOneTooAndTheControlsFollowThePlayer() {
		openFromLauncher();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Snare", ((TextView) list().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
		// A new screen starts its first track itself.
		assertTrue(services.audio.isPlaying());
		assertEquals("Drum", text(R.id.track_title));
		tap(1);
		assertEquals("Clap", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		services.run();
		assertEquals(7000, services.audio.getCurrentPosition());
		assertEquals("0:07", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		click(R.id.next);
		assertEquals("Snare", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Clap", text(R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePlaylistIsExpandedSavedLoadedNextTimeAndRefreshed() throws Exception {
		open();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio49252_PlaylistManager.readStatus(screen));

		// The next start shows what the file holds.
		Playlist saved = new Playlist.PlaylistExpander(screen, Audio49252.class.getName(), "Audio49252/playlist_11")
				.expand(new String[] {"drum.wav"}, new String[] {"Saved drum"}, new String[] {""}, new String[] {"asset"}).build();
		new Playlist.PlaylistLoader(saved).save(screen, FILE);
		open();
		assertEquals(1, list().getAdapter().getItemCount());
		assertEquals("Saved drum", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());

		screen.getFileStreamPath(FILE).delete();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenu() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getRepeatMode());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));

		// Repeating all, next after the last track starts over.
		tap(4);
		assertEquals("Beats", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Drum", text(R.id.track_title));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndAMissingAssetItsOwnFields() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Big Band");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Skins");
		open();
		choose(0, "Track info");
		assertEquals("Drum|Big Band|", trackInfoShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Skins", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
		assertEquals("A steady beat", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

		load(new String[] {"drum.wav", "lost.wav"}, new String[] {"asset", "asset"});
		choose(1, "Track info");
		assertEquals("Other radio|-|", trackInfoShown());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatusAndAStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		String bad = "http://127.0.0.1:" + badServer.getAddress().getPort() + "/live";
		open();
		load(new String[] {base + "/live", bad, base + "/groove.mp3"}, new String[] {"stream", "stream", "remote"});
		choose(0, "Track info");
		assertEquals("Radio\n\nNight Drums|-|Online\nListeners: 7 (5 unique)\nPeak listeners: 12\nMax listeners: 50\nBitrate: 128 kbit/s", trackInfoShown());

		// A server that answers with an HTTP error is asked again; one whose page is no status page is not.
		badPageStatus = 500;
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

		// A file on the web shows the item's own title, whatever its server names.
		choose(2, "Track info");
		assertEquals("Groove|-|", trackInfoShown());
	}

	@Test
	public void setAsRingtoneCopiesTheTrackButNotALiveStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		Robolectric.setupContentProvider(Audio47021MenuTest.MediaStoreProvider.class, "media");
		choose(2, "Set as notification sound");
		services.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "snare.wav").exists());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		choose(4, "Set as ringtone");
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackAndAFileOnTheWebWithItsAddress() {
		open();
		choose(3, "Share");
		assertEquals("Listening to Groove http://example.com/audio/groove.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Drum", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
