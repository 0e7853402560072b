/*
 * Exercises the Audio47021 player screen under Robolectric. Opening the screen expands and saves
 * its bundled five-track playlist, and a later screen reloads it. Taps and buttons drive the audio
 * service, and the screen's controls follow its state. Shuffle and repeat modes are kept in shared
 * preferences and take effect on the next screen. Each test builds screens with open(), which sets
 * up the activity and then runs services before any assert, and every media source reports a
 * 60-second duration.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio47021Test {
	/**
	 * Name of the saved playlist in the app's files directory; its presence shows the expanded
	 * list was written.
	 */
	private static final String FILE = "Audio47021_playlist.json";
	private Services services;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
	}

	private Audio47021 open() {
		Audio47021 screen = Robolectric.buildActivity(Audio47021.class).setup().get();
		services.run();
		return screen;
	}

	private static RecyclerView list(Audio47021 screen) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// A fixed 480 × 2000 layout gives all five rows child views, so getChildAt(row) reaches
		// any of them.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private static String text(Audio47021 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(Audio47021 screen, int id) {
		// Services run after each click so the screen shows the service's new state before the
		// asserts.
		screen.findViewById(id).performClick();
		services.run();
	}

	@Test
	public void opensWithTheExpandedPlaylistAndLoadsTheSavedOneNextTime() {
		Audio47021 screen = open();
		RecyclerView recycler = list(screen);
		assertEquals(5, recycler.getAdapter().getItemCount());
		assertEquals("Chime", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		assertTrue(screen.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio47021_PlaylistManager.getSavedStatus(screen));

		// A second screen finds the saved file and still shows five rows with SAVED status.
		Audio47021 again = open();
		assertEquals(5, list(again).getAdapter().getItemCount());
		assertTrue(Audio47021_PlaylistManager.getSavedStatus(again) == PlaylistStatus.SAVED);

		// With the file deleted, picking refresh makes the screen write the playlist again and
		// keep five rows.
		screen.getFileStreamPath(FILE).delete();
		again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertTrue(again.getFileStreamPath(FILE).exists());
		assertEquals(5, list(again).getAdapter().getItemCount());
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsFollowThePlayer() {
		Audio47021 screen = open();
		list(screen).getChildAt(0).performClick();
		services.run();
		AudioService audio = services.audio;
		assertTrue(audio.isPlaying());
		assertEquals("Intro", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// The provider's 60000 ms duration formats as 1:00.
		assertEquals("1:00", text(screen, R.id.time_total));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would. 5000 ms becomes the
		// player's position and shows as 0:05.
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
		assertEquals("Chime", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Intro", text(screen, R.id.track_title));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(audio.isStopped());
		// After stop, the current time reads 0:00 again.
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeFromTheIndicatorsAndTheMenuAndAreKept() {
		Audio47021 screen = open();
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));

		android.content.SharedPreferences kept = screen.getSharedPreferences("com.mivorio.dev341420.app415676.AudioActivity", Context.MODE_PRIVATE);
		// Modes are kept as enum names under PLAYLIST_MODE and REPEAT_MODE, so the menu's shuffle
		// off and single repeat give SEQUENTIAL and ONE_TRACK.
		assertEquals("SEQUENTIAL", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", kept.getString("REPEAT_MODE", null));

		// The next screen starts with the kept modes, and the service follows them at a track's end.
		Audio47021 again = open();
		list(again).getChildAt(1).performClick();
		services.run();
		// onCompletion is called as at the end of a track; with ONE_TRACK repeat, Chime plays
		// again.
		services.audio.onCompletion(null);
		services.run();
		assertEquals("Chime", text(again, R.id.track_title));
		assertTrue(services.audio.isPlaying());

		again.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlaylistKeptInShuffleModePlaysInARandomOrderWhenReopened() {
		click(open(), R.id.indicator_shuffle);
		// Shuffle was kept on by the first screen. A Random seeded with 7 then goes into
		// Playlist's static field, so the shuffled order is the same on every run.
		org.robolectric.util.ReflectionHelpers.setStaticField(Playlist.class, "random", new java.util.Random(7));
		Audio47021 again = open();
		list(again).getChildAt(0).performClick();
		services.run();
		java.util.List<String> played = new java.util.ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			click(again, R.id.next);
			played.add(text(again, R.id.track_title));
		}
		// Four nexts from Intro give four different titles, and not the playlist's own order.
		assertEquals(4, new java.util.HashSet<String>(played).size());
		assertTrue(!played.equals(java.util.Arrays.asList("Chime", "Bell", "Song", "Radio")));
	}

	@Test
	public void nextAtTheEndStopsAndPlayWithoutAPlaylistDoesNothing() {
		Audio47021 screen = open();
		// Row 4, Radio, is the last track; next after it stops playback and clears the title.
		list(screen).getChildAt(4).performClick();
		services.run();
		assertEquals("Radio", text(screen, R.id.track_title));
		click(screen, R.id.next);
		assertTrue(services.audio.isStopped());
		assertEquals("", text(screen, R.id.track_title));

		// This screen never gets services.run(), only a main looper idle. The asserts expect play
		// to leave the new service stopped with no playlist, and next to toast "No playlist".
		Services fresh = new Services();
		Audio47021 empty = Robolectric.buildActivity(Audio47021.class).setup().get();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		empty.findViewById(R.id.play).performClick();
		assertNull(fresh.audio.getPlaylist());
		assertTrue(fresh.audio.isStopped());
		empty.findViewById(R.id.next).performClick();
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}
}
