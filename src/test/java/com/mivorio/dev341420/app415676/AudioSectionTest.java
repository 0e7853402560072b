package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the audio sections' tests share: the services, tracks a minute long, a loopback server whose
 * /7.html is a live stream's status page, and the list, controls, row menus and track-info dialog
 * that a test reads and taps.
 */
abstract class AudioSectionTest<S extends Activity> {
	protected Services services;
	protected ActivityController<S> controller;
	protected S screen;
	/** A loopback server: /7.html answers statusPage; a test may add files. */
	protected HttpServer server;
	protected String base;
	/** What /7.html answers with status 200; null answers an HTTP error, with no page. */
	protected volatile String statusPage;
	/** How often /7.html was asked. */
	protected final AtomicInteger statusPages = new AtomicInteger();
	private final List<HttpServer> servers = new ArrayList<>();
	private final Class<S> screenClass;

	protected AudioSectionTest(Class<S> screenClass) {
		this.screenClass = screenClass;
	}

	/** Hands the section's manager a playlist, as a load does; null drops the one it holds. */
	protected abstract void setPlaylist(Playlist playlist);

	@Before
	public void setUpSection() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		setPlaylist(null);
		server = startServer();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/7.html", exchange -> {
			statusPages.incrementAndGet();
			String page = statusPage;
			answer(exchange, page != null ? 200 : 500, page);
		});
	}

	@After
	public void tearDownSection() {
		for (HttpServer started : servers) {
			started.stop(0);
		}
	}

	/** Starts a loopback server, stopped after the test. */
	protected HttpServer startServer() throws IOException {
		HttpServer started = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		started.start();
		servers.add(started);
		return started;
	}

	/** Answers with the status and the page, or with no body where there is no page. */
	protected static void answer(HttpExchange exchange, int status, String page) throws IOException {
		byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A file on the web, at the path, whose server sends ICY metadata: the title after 16 bytes of audio, and the bitrate if given. */
	protected void serveIcy(String path, String title, String bitrate) {
		server.createContext(path, exchange -> {
			byte[] meta = ("StreamTitle='" + title + "';").getBytes("UTF-8");
			byte[] block = new byte[32];
			System.arraycopy(meta, 0, block, 0, meta.length);
			exchange.getResponseHeaders().add("icy-metaint", "16");
			if (bitrate != null) {
				exchange.getResponseHeaders().add("icy-br", bitrate);
			}
			exchange.sendResponseHeaders(200, 16 + 1 + 32);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[16]);
			out.write(2);
			out.write(block);
			exchange.close();
		});
	}

	protected void open() {
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		services.run();
	}

	/** Taps the section on the launcher, under its title, and opens the screen it starts. */
	protected void openFromLauncher(String title) {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView sections = (ListView) launcher.findViewById(R.id.sections);
		int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_sections)).indexOf(screenClass.getName());
		assertEquals(title, sections.getItemAtPosition(index));
		shadowOf(sections).performItemClick(index);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(screenClass.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildActivity(screenClass, started).setup();
		screen = controller.get();
		services.run();
	}

	/** Makes the screen again, as a rotation does. */
	protected void recreate() {
		controller.recreate();
		screen = controller.get();
		services.run();
	}

	/** A playlist of the section, expanded as its manager does from arrays; the folder holds its assets. */
	protected Playlist playlist(String folder, String[] files, String[] titles, String[] descriptions, String[] types) {
		return new Playlist.PlaylistExpander(services.app, screenClass.getName(), folder).expand(files, titles, descriptions, types).build();
	}

	/** Hands the screen the playlist, as its manager does when it has loaded one. */
	protected void load(Playlist playlist) {
		setPlaylist(playlist);
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.mivorio.dev341420.app415676." + screenClass.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
		services.run();
	}

	/** Writes the file again with from replaced by to, as an earlier save would hold it. */
	protected static void replace(File file, String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	protected RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler;
	}

	/** The row's title. */
	protected String row(int position) {
		return ((TextView) list().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
	}

	protected String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The dialog's text in the view where it shows, else the text given for it. */
	protected static String visible(Dialog dialog, int id, String hidden) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : hidden;
	}

	/** Taps the row, and runs the services it starts. */
	protected void tap(int position) {
		list().getChildAt(position).performClick();
		services.run();
	}

	protected void click(int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	/** The row's context menu, as a long press builds it. */
	protected ContextMenuBuilder menu(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(row).createContextMenu(menu);
		return menu;
	}

	/** Picks the row's menu item with the title, and runs the services it starts. */
	protected void choose(int row, String title) {
		ContextMenuBuilder menu = menu(row);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				screen.onContextItemSelected(item);
				services.run();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The row menu's first item, which is Track info. */
	protected MenuItem trackInfoItem(int row) {
		MenuItem item = menu(row).getItem(0);
		assertEquals("Track info", item.getTitle().toString());
		return item;
	}

	/** Whether the screen still looks up track info: an AudioPlaylistScreen while its task runs; older screens name their own task. */
	protected boolean lookingUp() {
		return ((AudioPlaylistScreen) screen).trackInfoTask != null;
	}

	/** Lets the lookup finish off the main thread, then gives dialog 2, showing. */
	protected Dialog trackInfoDialog() throws Exception {
		for (int i = 0; i < 100 && lookingUp(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** What a test reads of dialog 2: its title and stream status, "|" between; a section's test may read more. */
	protected String shown(Dialog dialog) {
		return text(dialog, R.id.title_text) + "|" + visible(dialog, R.id.shoutcast_text, "");
	}

	/**
	 * What dialog 2 shows after a lookup, as shown() reads it; then the dialog is closed. An older
	 * screen fills it in onPrepareDialog, which Robolectric calls only when it makes the dialog,
	 * Android on each show: that dialog is dropped, so that the next lookup's is prepared anew. An
	 * AudioPlaylistScreen fills the view it keeps itself, and keeps its dialog.
	 */
	protected String trackInfoShown() throws Exception {
		Dialog dialog = trackInfoDialog();
		String shown = shown(dialog);
		if (screen instanceof AudioPlaylistScreen) {
			dialog.dismiss();
		}
		else {
			screen.removeDialog(2);
		}
		ShadowLooper.idleMainLooper();
		return shown;
	}

	/** Whether the screen keeps the display on, as while it reads track info. */
	protected boolean screenKeptOn() {
		return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/** Gives the assets that the screen opens the tag, as their files' metadata would. */
	protected static void assetTag(int key, String value) {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", key, value);
	}

	/**
	 * Shared storage, mounted and writable, a MediaStore for the sounds, and the WRITE_SETTINGS
	 * grant in the mode given (AppOpsManager.MODE_ALLOWED, or MODE_ERRORED until writeSettings).
	 */
	protected void mediaStore(int writeSettings) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(Audio47021MenuTest.MediaStoreProvider.class, "media");
		writeSettings(writeSettings);
	}

	/** Sets the WRITE_SETTINGS grant, as the system's settings screen does. */
	protected void writeSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), mode);
	}
}
