/*
 * Drives the Shows section under Robolectric against the test server: its bundled playlist and
 * saved copy, an episode screen's play, pause and share, and the Track info dialog for bundled,
 * missing, live and remote entries. setUp adds two server routes. One is a status page whose
 * answer the page field picks and whose hits pageRequests counts; the other is an ICY stream
 * carrying one metadata block. load swaps in a new playlist through the manager's broadcast.
 * trackInfo picks the context-menu entry, and trackInfoShown must follow it, since it waits for
 * the background task and reads the dialog the task leaves.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.OutputStream;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Podcast30464 section ("Shows"): its feed through its manager, a show played from its episode
 * screen, and track info through its DownloadListener, TrackInfoListener, ShowInfoTask and
 * ToastTask.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast30464Test extends PodcastSectionTest<Podcast30464, Podcast30464_Episode> {
	/** What the status page answers: null for an HTTP error, else a page with status 200. */
	private volatile String page;
	/**
	 * Incremented on the server's thread and read by the test, so it is atomic; each request to
	 * /7.html adds one, whatever the answer.
	 */
	private final AtomicInteger pageRequests = new AtomicInteger();

	public Podcast30464Test() {
		super(Podcast30464.class, Podcast30464_Episode.class);
	}

	/** This section's tests read its bundled playlist and their own, not a feed. */
	@Override
	protected String feedItems() {
		return "";
	}

	@Override
	protected Playlist playlist() {
		// The base tests read and replace this section's playlist through the manager's static
		// current playlist, so what is set here is not tied to one screen.
		return Podcast30464_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setPlaylist(Playlist playlist) {
		Podcast30464_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Before
	public void setUp() throws Exception {
		// With page null the route answers 500 and, by passing -1, sends no body; otherwise it
		// answers 200 with the page's UTF-8 bytes, so a test picks an HTTP error, a status page or
		// a plain page by setting page before asking.
		server.createContext("/7.html", exchange -> {
			pageRequests.incrementAndGet();
			byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
			exchange.sendResponseHeaders(page != null ? 200 : 500, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Serves one ICY interval: icy-metaint 16 puts 16 audio bytes first, then a length byte of
		// 2 counting 16-byte units, so 2 × 16 = 32 bytes of zero-padded StreamTitle follow, 16 + 1
		// + 32 = 49 bytes in all.
		server.createContext("/special.mp3", exchange -> {
			byte[] meta = "StreamTitle='Late Special';".getBytes("UTF-8");
			byte[] block = new byte[32];
			System.arraycopy(meta, 0, block, 0, meta.length);
			exchange.getResponseHeaders().add("icy-metaint", "16");
			exchange.getResponseHeaders().add("icy-br", "64");
			exchange.sendResponseHeaders(200, 16 + 1 + 32);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[16]);
			out.write(2);
			out.write(block);
			exchange.close();
		});
	}

	/** Hands the screen a playlist, as its manager does when it has loaded one. */
	private void load(String[] files, String[] types) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, null, "Podcast30464/podcast_playlist_23");
		// Titles are cut to the number of files, so two files get Live and Special, while all
		// three descriptions are passed.
		String[] titles = Arrays.copyOf(new String[] {"Live", "Special", "Lost"}, files.length);
		Podcast30464_PlaylistManager.setCurrentPlaylist(expander.expand(files, titles, new String[] {"On the air", "", "Not bundled"}, types).build());
		// The PLAYLIST_LOADED broadcast is what makes the screen take up the new playlist;
		// services.run follows so the work it starts is done before the caller asserts.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676.Podcast30464.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	/** Picks Track info from the row's context menu, as a long press shows it. */
	private void trackInfo(int row) {
		MenuItem item = menu(row).getItem(0);
		// Checking the title first makes a test fail here, not later, when the row's first menu
		// entry is not Track info.
		assertEquals("Track info", item.getTitle().toString());
		screen.onContextItemSelected(item);
	}

	/** Lets the info task finish off the main thread, then gives the dialog's title, artist (or "-") and stream text. */
	private String trackInfoShown() throws Exception {
		// Waits at most 100 rounds of 20 ms, about two seconds, for trackInfoTask to clear, idling
		// the main looper each round so the result the task posts there can run; the idle after
		// the loop runs whatever the last round posted.
		for (int i = 0; i < 100 && screen.trackInfoTask != null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView artist = (TextView) dialog.findViewById(R.id.artist_text);
		TextView stream = (TextView) dialog.findViewById(R.id.shoutcast_text);
		// A hidden artist view reads as "-" and a hidden stream view as nothing, so "Lost|-|"
		// means a title with neither.
		return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|" + (artist.getVisibility() == View.VISIBLE ? artist.getText() : "-")
				+ "|" + (stream.getVisibility() == View.VISIBLE ? stream.getText() : "");
	}

	@Test
	public void fromTheLauncherATappedShowOpensItsScreenWhichPlaysAndPausesIt() {
		openFromLauncher("Shows");
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Pilot", row(0, R.id.row_title));
		assertEquals("Dec 9, 2026", row(1, R.id.date_text));
		assertEquals("Special", row(2, R.id.row_title));

		// Clicking row 1 starts the episode screen with TRACK_INDEX 1, which that screen shows as
		// 2 of 3.
		list().getChildAt(1).performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
		// Robolectric does not launch started activities, so the episode screen is built from the
		// captured intent.
		Podcast30464_Episode episode = Robolectric.buildActivity(Podcast30464_Episode.class, opened).setup().get();
		services.run();
		assertEquals("Sequel", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Sequel", services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
		assertEquals("Playing", text(episode, R.id.status_text));
		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audio.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareOnAShowSendsItsTitleWithItsPresenterAndDateOnce() {
		open();
		list().getChildAt(1).performClick();
		Podcast30464_Episode episode = Robolectric.buildActivity(Podcast30464_Episode.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		services.run();
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The presenter and date go in brackets after the title, then the item's uri.
		assertEquals("Listening to Sequel (The presenter, Dec 9, 2026) " + playlist().getItem(1).uri,
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theSavedPlaylistIsLoadedOnTheNextStart() throws Exception {
		open();
		File saved = screen.getFileStreamPath("Podcast30464_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		// Editing the saved JSON before the screen is destroyed and reopened shows that the rows
		// come from this file, as nothing bundled is titled Saved pilot.
		Files.write(saved.toPath(), json.replace("Pilot", "Saved pilot").getBytes("UTF-8"));
		controller.pause().stop().destroy();
		open();
		assertEquals("Saved pilot", row(0, R.id.row_title));
	}

	@Test
	public void trackInfoOfAShowShowsItsTagsAndOfAMissingOneItsOwnTitle() throws Exception {
		// Every file descriptor read for metadata maps to the key asset, so the artist and year
		// added for it apply to whichever bundled file the task opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The presenter");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		open();
		trackInfo(0);
		assertEquals("Pilot|The presenter|", trackInfoShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		// No album was added, so its row is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("The first show, bundled with the app", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

		// lost.wav is typed asset but is not in the bundle, so the dialog falls back to the
		// entry's own title and its third description.
		load(new String[] {base + "/live", base + "/special.mp3", "lost.wav"}, new String[] {"stream", "remote", "asset"});
		trackInfo(2);
		assertEquals("Lost|-|", trackInfoShown());
		assertEquals("Not bundled", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerStatusAndOfAFileOnTheWebItsTitle() throws Exception {
		open();
		load(new String[] {base + "/live", base + "/special.mp3"}, new String[] {"stream", "remote"});
		// A Shoutcast status line: current listeners 3, stream status 1, peak 9, max 50, unique 2,
		// bitrate 128 and the song, which the dialog adds to the title after a blank line.
		page = "<html><body>3,1,9,50,2,128,Evening News</body></html>";
		trackInfo(0);
		assertEquals("Live\n\nEvening News|-|Online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 50\nBitrate: 128 kbit/s", trackInfoShown());
		trackInfo(1);
		// (?s) lets .* cross lines; the song and bitrate here are the ones /special.mp3 sends in
		// its metadata block and icy-br header.
		assertTrue(trackInfoShown().matches("(?s)Special\n\nLate Special\\|-\\|Online\n.*Bitrate: 64 kbit/s"));
	}

	@Test
	public void aLiveStreamWhosePageIsNoStatusPageIsNotAskedAgainButOneWithAnHttpErrorIs() throws Exception {
		open();
		load(new String[] {base + "/live"}, new String[] {"stream"});
		// With page still null the server answers 500: the dialog shows only the title, and asking
		// again fetches the page again, giving two requests.
		trackInfo(0);
		assertEquals("Live|-|", trackInfoShown());
		trackInfo(0);
		trackInfoShown();
		assertEquals(2, pageRequests.get());

		// A 200 page without a status line is fetched once and then not asked again, so the count
		// stays at three.
		page = "<html><body>Not here</body></html>";
		trackInfo(0);
		trackInfoShown();
		trackInfo(0);
		assertEquals("Live|-|", trackInfoShown());
		assertEquals(3, pageRequests.get());
	}

	@Test
	public void trackInfoOfARowGoneFromTheReloadedPlaylistIsUnavailable() throws Exception {
		open();
		// The menu is taken while the playlist has three rows; after the reload to one row, its
		// row 2 no longer exists, so selecting it gives a toast and the server is never asked.
		ContextMenuBuilder menu = menu(2);
		load(new String[] {base + "/live"}, new String[] {"stream"});
		screen.onContextItemSelected(menu.getItem(0));
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(0, pageRequests.get());
	}
}
