package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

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

	@Test
	public void theLauncherOpensTheSectionAndATappedTrackPlays() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		shadowOf(sections).performItemClick(3);
		assertEquals("Melodies", sections.getItemAtPosition(3));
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
	}
}
