package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Podcast30462Test {
	private Services services;
	private HttpServer server;
	private Podcast30462 screen;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services = new Services();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		screen = Robolectric.buildActivity(Podcast30462.class).setup().get();
		services.run();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	private String row(int position, int id) {
		return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheFeedsEpisodesWithTheirDates() {
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Welcome", row(0, R.id.row_title));
		assertEquals("Dec 1, 2026", row(0, R.id.date_text));
		assertEquals("Interview", row(2, R.id.row_title));
		assertEquals("", row(2, R.id.status_text));
		assertTrue(screen.getFileStreamPath("Podcast30462_playlist.json").exists());
	}
}
