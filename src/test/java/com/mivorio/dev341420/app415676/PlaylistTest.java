/*
 * Exercises playlist building, saving and navigation, and the playlist manager service. expanded()
 * builds the same five-item playlist from resource arrays for most tests. The expander turns track
 * arrays or a feed URL into a builder, and PlaylistLoader writes and reads a playlist as a private
 * file. The manager handles LOAD, SAVE, EXPAND and CANCEL intents and reports each outcome through
 * a saved status and a static shared playlist, which the tests set and read directly. Two tests
 * serve or refuse feeds on the loopback address.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The Robolectric application, used as the context for resources and private files.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist expanded() {
		// The playlist's folder is expected to be "Audio47021", the first segment of this path.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context, "id", "Audio47021/playlist_31");
		return expander.fromResources(context, R.array.Audio47021_track_files, R.array.Audio47021_track_titles,
				R.array.Audio47021_track_descriptions, R.array.Audio47021_track_types).build();
	}

	@Test
	public void expandingReplacesAnM3uWithItsTracksAndSortsTheKinds() {
		Playlist playlist = expanded();
		// Of the five items, index 2 is expected to be an asset with its own title and
		// description, index 3 downloadable and index 4 a live stream.
		assertEquals(5, playlist.size());
		assertEquals("Audio47021", playlist.folder);
		assertEquals("bell.wav", playlist.getUri(2));
		assertEquals("Bell", playlist.getItem(2).title);
		assertEquals("From the bundled playlist", playlist.getItem(2).description);
		assertTrue(playlist.getItem(2).isAsset());
		assertTrue(playlist.getItem(3).isDownloadable());
		assertTrue(playlist.getItem(4).type.isLiveStream());
		assertTrue(Playlist.isExpandable(context, R.array.Audio47021_track_types, R.array.Audio47021_track_files));
	}

	@Test
	public void aFeedExpandsIntoItsEpisodesWhoseDetailsAreSavedToo() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context, null, "Podcast30462/podcast_playlist_21");
		// The detail class is set before building so that the saved and reloaded playlist still
		// names the screen that shows an episode.
		expander.detailClassName = Podcast30462_Episode.class.getName();
		Playlist playlist = expander.fromResources(context, R.array.Podcast30462_track_files, R.array.Podcast30462_track_titles,
				R.array.Podcast30462_track_descriptions, R.array.Podcast30462_track_types).build();
		// Saving and loading through two separate loaders shows that the file alone carries the
		// playlist, including each episode's date, duration and artist.
		new Playlist.PlaylistLoader(playlist).save(context, "feed.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "feed.json");
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.isSamePlaylist(playlist));
		assertEquals(Podcast30462_Episode.class.getName(), loaded.activityClassName);
		assertEquals(4, loaded.size());
		assertTrue(loaded.getItem(0).isAsset());
		AudioItem show = loaded.getItem(3);
		assertTrue(show.isDownloadable());
		assertEquals("Live show", show.title);
		assertEquals("Mon, 14 Dec 2026 20:00:00 +0000", show.date);
		assertEquals(3690, show.duration);
		assertEquals("The hosts", show.artist);
	}

	@Test
	public void aSavedPlaylistLoadsTheSameAndAMissingFileIsNotFound() throws Exception {
		Playlist playlist = expanded();
		// The index and repeat mode are changed before saving, so reading them back shows that
		// both are stored.
		playlist.setCurrentIndex(3);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		new Playlist.PlaylistLoader(playlist).save(context, "saved.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "saved.json");
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.isSamePlaylist(playlist));
		assertEquals(5, loaded.size());
		assertEquals(3, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Audio47021", loaded.folder);
		// The AssertionError is thrown inside the try but is not a FileNotFoundException, so it
		// escapes the catch and fails the test if the load succeeds.
		try {
			new Playlist.PlaylistLoader().load(context, "missing.json");
			throw new AssertionError("loaded a missing file");
		}
		catch (java.io.FileNotFoundException expected) {
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = expanded();
		// Index 4 is the last of five items, and with the starting repeat mode a manual next from
		// it returns -1, meaning there is no next track.
		playlist.setCurrentIndex(4);
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats only when the track ended: END_OF_TRACK stays on 4, while MANUAL still
		// returns -1.
		assertEquals(4, playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways, from 4 forward to 0 and from 0 back to 4. Under OFF,
		// previous at index 0 stays at 0.
		assertEquals(0, playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(4, playlist.previous());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		assertEquals(0, playlist.previous());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
		Playlist playlist = expanded();
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The index current before the loop counts as played, and each next must return a new
		// index until -1, so five distinct indices means every track came exactly once.
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(playlist.getCurrentIndex());
		for (int index = playlist.next(Playlist.AdvanceReason.MANUAL); index != -1; index = playlist.next(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(played.add(index));
		}
		assertEquals(5, played.size());
	}

	@Test
	public void aFeedThatCantBeFetchedBuildsNoPlaylist() throws Exception {
		// Binding to port 0 takes a free port, and closing it at once leaves a port with nothing
		// listening, so the feed fetch fails and build() returns null.
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context, null, "Podcast30462/podcast_playlist_21");
		assertNull(expander.expand(new String[] {"http://127.0.0.1:" + closed.getLocalPort() + "/feed.xml"},
				new String[] {"Feed"}, new String[] {""}, new String[] {"playlist"}).build());
	}

	@Test
	public void aFeedEpisodeWithAnEmptyOrFractionalDurationExpandsWithNone() throws Exception {
		// One episode has an empty duration and one has the fractional "0:12.5". Both are expected
		// to still expand, each with duration 0.
		byte[] feed = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<item><title>Empty</title><itunes:duration></itunes:duration><enclosure url=\"welcome.wav\"/></item>"
				+ "<item><title>Fraction</title><itunes:duration>0:12.5</itunes:duration><enclosure url=\"news.wav\"/></item>"
				+ "</channel></rss>").getBytes("UTF-8");
		// Port 0 again lets the system choose a port, read back through getAddress(). Stopping the
		// server in finally frees it even when an assertion fails.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress(java.net.InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/feed.xml", exchange -> {
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.start();
		try {
			Playlist playlist = new Playlist.PlaylistExpander(context, null, "Podcast30462/podcast_playlist_21").expand(
					new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"},
					new String[] {"Feed"}, new String[] {""}, new String[] {"playlist"}).build();
			assertEquals(2, playlist.size());
			assertEquals(0, playlist.getItem(0).duration);
			assertEquals(0, playlist.getItem(1).duration);
		}
		finally {
			server.stop(0);
		}
	}

	private Audio47021_PlaylistManager manager() {
		return Robolectric.buildService(Audio47021_PlaylistManager.class).create().get();
	}

	/**
	 * Appends the given name, such as "LOAD", to the manager's action prefix.
	 */
	private static Intent intent(String action) {
		return new Intent("com.mivorio.dev341420.app415676.Audio47021.PlaylistManager.action." + action);
	}

	@Test
	public void theManagerReportsStaleMissingAndFailedSteps() {
		Audio47021_PlaylistManager manager = manager();
		Intent load = intent("LOAD").putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47021_playlist.json");
		manager.onHandleIntent(load);
		// Nothing has been saved under this name yet, so the load reports NOT_FOUND.
		assertEquals(PlaylistStatus.NOT_FOUND, Audio47021_PlaylistManager.getSavedStatus(manager));

		// With the shared playlist cleared, SAVE reports ERROR_SAVING, and EXPAND sent without
		// extras reports ERROR_EXPANDING.
		Audio47021_PlaylistManager.setSharedPlaylist(null);
		manager.onHandleIntent(intent("SAVE").putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47021_playlist.json"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio47021_PlaylistManager.getSavedStatus(manager));
		manager.onHandleIntent(intent("EXPAND"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio47021_PlaylistManager.getSavedStatus(manager));

		Audio47021_PlaylistManager.setSharedPlaylist(expanded());
		manager.onHandleIntent(intent("SAVE").putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47021_playlist.json"));
		assertEquals(PlaylistStatus.SAVED, Audio47021_PlaylistManager.getSavedStatus(manager));
		File saved = manager.getFileStreamPath("Audio47021_playlist.json");
		// Backdating by 2 × 24 × 3600 × 1000 = 172,800,000 ms makes the file two days old. That is
		// twice the 86,400,000 ms MAX_AGE added below, so the load reports STALE and leaves the
		// shared playlist null.
		saved.setLastModified(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
		Audio47021_PlaylistManager.setSharedPlaylist(null);
		// putExtra changes the same load intent, which still carries its file name.
		manager.onHandleIntent(load.putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 3600 * 1000));
		assertEquals(PlaylistStatus.STALE, Audio47021_PlaylistManager.getSavedStatus(manager));
		assertNull(Audio47021_PlaylistManager.getSharedPlaylist());
	}

	@Test
	public void aCancelledManagerDropsWhatItLoads() throws Exception {
		Audio47021_PlaylistManager manager = manager();
		new Playlist.PlaylistLoader(expanded()).save(manager, "Audio47021_playlist.json");
		Audio47021_PlaylistManager.setSharedPlaylist(null);
		// The cancel arrives through onStartCommand before the load is handled. The load is then
		// expected to drop what it read and report CANCELLED_LOADING.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		manager.onHandleIntent(intent("LOAD").putExtra("com.mivorio.dev341420.app415676.PlaylistManager.extra.FILENAME", "Audio47021_playlist.json"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio47021_PlaylistManager.getSavedStatus(manager));
		assertNull(Audio47021_PlaylistManager.getSharedPlaylist());
	}
}
