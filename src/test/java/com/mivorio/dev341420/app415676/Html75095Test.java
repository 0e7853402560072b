/*
 * Drives the web page screen under Robolectric by calling its WebViewClient callbacks directly
 * with the real WebView. Each test then reads what the shadow recorded (loaded URL, reload and
 * go-back counts) or which intent, dialog or toast the screen produced. The setup method builds a
 * fresh activity before every test, so no state carries over between tests.
 */
package com.mivorio.dev341420.app415676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html75095Test {
	/**
	 * The asset the screen is expected to load on creation, and to load again by URL after an
	 * error.
	 */
	private static final String PAGE = "file:///android_asset/Html75095/index.html";
	private Html75095 screen;
	private WebView webView;
	private ShadowWebView shadowWebView;
	private WebViewClient client;

	/**
	 * The client is read back from the shadow so tests can send the callbacks a real WebView would
	 * send.
	 */
	@Before
	public void open() {
		screen = Robolectric.buildActivity(Html75095.class).setup().get();
		webView = (WebView) screen.findViewById(R.id.webView1);
		shadowWebView = shadowOf(webView);
		client = shadowWebView.getWebViewClient();
	}

	@Test
	public void loadsItsPage() {
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
		assertEquals("Web page", screen.getSupportActionBar().getTitle());
	}

	@Test
	public void refreshReloadsAndAfterAnErrorLoadsTheRecordedPage() {
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(1, shadowWebView.getReloadInvocations());

		// The page start is reported before the error, so the screen has a page to go back to once
		// the error has swapped in a blank page.
		client.onPageStarted(webView, PAGE, null);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
		assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// After the error, refresh is expected to load the recorded page by URL, because reloading
		// would only reload the blank page.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void externalLinksStartTheirIntents() {
		// A true return means the screen handled the link itself, and for a dial link the spaces
		// in the number are dropped from the intent's data.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 555 0100"));
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());

		String[] links = {"mailto:hello@example.com", "geo:0,0?q=Main+Street", "market://details?id=x"};
		for (String link : links) {
			assertTrue(client.shouldOverrideUrlLoading(webView, link));
			Intent view = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link, view.getDataString());
		}
	}

	@Test
	public void aLinkNoAppTakesShowsItsToast() {
		// With activity checking on, Robolectric throws when no activity matches a started intent,
		// which sends the screen to its fallback toasts.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(webView, "tel:5550100");
		assertEquals("Dialer not available", ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "mailto:a@example.com");
		assertEquals("No email clients configured", ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "geo:0,0");
		assertEquals("No app found to open map location", ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "market://details?id=x");
		assertEquals("No app found to open market link", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webLinksLoadInThePageAndAppLinksOpenTheirScreen() {
		// A plain web link returns false, so the WebView loads it itself and no activity starts.
		assertEquals(false, client.shouldOverrideUrlLoading(webView, "http://example.com/"));
		assertNull(shadowOf(screen).getNextStartedActivity());

		// For the app's own scheme the host is read as a screen name, and a name with no matching
		// screen still returns true but shows a toast naming it.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://PodcastPreferences"));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen"));
		assertEquals("Failed to open NoSuchScreen", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backGoesBackInThePageBeforeLeaving() {
		// While the page has history, Back is consumed by going back one page, and the screen does
		// not finish.
		shadowWebView.setCanGoBack(true);
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertTrue(!screen.isFinishing());
	}
}
