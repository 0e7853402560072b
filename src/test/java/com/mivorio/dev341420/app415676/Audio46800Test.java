package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Audio46800 section ("Murmurs"): its playlist and playback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio46800Test {
	private Services services;
	private Audio46800 screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		Audio46800_PlaylistManager.setCurrentPlaylist(null);
	}

	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void fromTheLauncherATappedTrackPlaysAndTheControlsFollowThePlayer() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(Audio46800.class.getName());
		assertEquals("Murmurs", sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		screen = Robolectric.buildActivity(Audio46800.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		services.run();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("No track", text(R.id.track_title));

		list().getChildAt(1).performClick();
		services.run();
		assertTrue(services.audio.isPlaying());
		assertEquals("Breeze", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		click(R.id.next);
		assertEquals("Hum", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Breeze", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theExpandedPlaylistIsSavedAndLoadedNextTime() throws Exception {
		screen = Robolectric.buildActivity(Audio46800.class).setup().get();
		services.run();
		File saved = screen.getFileStreamPath("Audio46800_playlist.json");
		assertEquals(PlaylistStatus.SAVED, Audio46800_PlaylistManager.readStatus(screen));
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("\"Breeze\"", "\"Breezes\"").getBytes(StandardCharsets.UTF_8));

		screen = Robolectric.buildActivity(Audio46800.class).setup().get();
		services.run();
		assertEquals("Breezes", ((TextView) list().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals(PlaylistStatus.FRESH, Audio46800_PlaylistManager.readStatus(screen));
	}
}
