/*
 * Shows bundled HTML pages or a default page in a WebView and decides, for each navigation,
 * whether the page stays in the WebView or goes to another app. PageWebViewClient sends every link
 * through handleUrl. handleUrl turns phone, SMS, mail, map, store and video schemes into intents,
 * and either keeps other URLs in the WebView or hands them out, depending on internalNavigation.
 * PageWebViewClient also drives the refresh spinner and shows a retry dialog when the current page
 * fails. ChromeClient answers geolocation prompts and parks the callback in geoCallback/geoOrigin
 * until onRequestPermissionsResult settles it. The lifecycle methods pause and resume the WebView
 * and cookie sync, and save and restore its history.
 */
package com.mivorio.dev341420.app415676;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html75095 extends MivorioActivity {
	/**
	 * Set to null by onRenderProcessGone; every use outside onCreate checks for null first.
	 */
	WebView webView;
	/**
	 * -1 means not fetched yet, so onCreate asks AppInfo.getCode only once per instance.
	 */
	int appInfoCode = -1;
	private int lastIndex = -1;
	/**
	 * Selects the fallback branch of handleUrl. When true, URLs outside the WebView are resolved
	 * and opened elsewhere. When false, they load in place, and SMS links are sent to an external
	 * intent.
	 */
	private boolean internalNavigation = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can still start the
	 * spinner.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation prompt, held while permissions are requested and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] LOCATION_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	private static ActivityHelper navigationChecker = new ActivityHelper();

	final class PageWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url!=null&&!url.equals("")){
				return handleUrl(view, Uri.parse(url));
			}
			currentUrl = url;
			return true;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleUrl(webView, uri);
		}
		String currentUrl = "";

		/**
		 * Returns true when the activity consumed the URL (intent, toast or its own reload) and
		 * false to let the WebView load it. The app-URI check runs before the scheme checks, and
		 * the scheme checks run before the generic fallback, so that order decides which handler
		 * wins.
		 */
		private boolean handleUrl(WebView webView, Uri uri) {
			final String scheme = uri.getScheme();
			String finalUrl = uri.toString();
			boolean wiseLoggingAtLevel1 = UrlUtils.isAppUri(uri);
			if(wiseLoggingAtLevel1){
				// If IntentHelper.openUri reports failure, a toast shows the URI's display form,
				// but the URL is still consumed and recorded.
				if(!IntentHelper.openUri(Html75095.this, uri)){
					Toast.makeText(getApplicationContext(),getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				return true;
			}
			// Handle specific schemes
			else if("tel".equals(scheme)){
				startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if(!internalNavigation&&("sms".equals(scheme)||"smsto".equals(scheme))){
				startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if("mailto".equals(scheme)){
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme)){
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme)){
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme)){
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else{
				// Try to internal/external navigation
				if(internalNavigation){
					String newPageUrl = null;
					Uri newPageUri = null;
					try{
						if(UrlUtils.shouldLoadInWebView(uri)){
							currentUrl = finalUrl;
							// Let the WebView load this url itself
							return false;
						}
						newPageUri = IntentFactory.resolveUri(uri);
						newPageUrl = newPageUri.toString();
						// A missing handler app is caught here, so the outer catch only sees
						// failures from the checks, from resolving, or from other openUrl errors.
						try{
							IntentHelper.openUrl(webView.getContext(), newPageUrl);
						}
						catch(ActivityNotFoundException e){
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						currentUrl = newPageUrl;
						return true;
					}
					catch(Exception e){
						if(UrlUtils.shouldLoadInWebView(uri)){
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
							currentUrl = finalUrl;
						}
						else if(newPageUri!=null){
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newPageUri)), Toast.LENGTH_SHORT).show();
							currentUrl = newPageUrl;
						}
						else{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							currentUrl = finalUrl;
						}
						return true;
					}
				}
				// Keep navigation in browser content
				else{
					// This exact asset directory URL loads in the WebView without replacing
					// currentUrl.
					if("file:///android_asset/webkit/".equals(finalUrl)){
						return false;
					}
					// about:blank is never kept. The last recorded currentUrl is shown again
					// instead. If that URL has one of the listed intent schemes, it goes back
					// through handleUrl rather than into the WebView. Example: currentUrl
					// "tel:123" makes the dialer open again.
					if("about:blank".equalsIgnoreCase(finalUrl)){
						// Return to the last page instead of about:blank
						Uri currentUrlUri = Uri.parse(currentUrl);
						String checkUrl = null;
						boolean shouldHandleAndroidUrl = false;
						if(currentUrlUri!=null){
							checkUrl = currentUrlUri.getScheme();
							if("mivorio".equals(checkUrl)||"tel".equals(checkUrl)||"mailto".equals(checkUrl)||"geo".equals(checkUrl)||"market".equals(checkUrl)||"vnd.youtube".equals(checkUrl)||"sms".equals(checkUrl)||"smsto".equals(checkUrl)){
								shouldHandleAndroidUrl = true;
							}
						}
						if(shouldHandleAndroidUrl){
							handleUrl(webView, currentUrlUri);
						}
						else{
							webView.loadUrl(currentUrl);
						}

						return true;
					}
					// Stay on the selected page
					else{
						// Any other URL is recorded and loaded by the WebView itself.
						currentUrl = finalUrl;
						return false;
					}
				}
			}
		}

		/**
		 * Records the URI before launching, so the about:blank branch can send it out again. A
		 * failed launch shows errorResource unless it is 0. Returns whether the activity started.
		 */
		private boolean startIntent(String action, Uri uri, int errorResource) {
			currentUrl = uri.toString();
			boolean launchedIntent = false;
			try{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				launchedIntent = true;
			}
			catch(Exception e){
				if(errorResource!=0){
					Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
				}
			}
			return launchedIntent;
		}

		/**
		 * Like startIntent, but IntentHelper.createIntent builds the intent from the scheme, and a
		 * failure always shows the same toast.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			currentUrl = uri.toString();
			boolean launchedIntent = true;
			try{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			}
			catch(Exception e){
				launchedIntent = false;
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return launchedIntent;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if(refreshItem!=null){
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			if(url.equals("about:blank")){
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped, so currentPageUrl keeps the real page for refresh, retry and
			// error matching.
			if(!url.equals("about:blank")){
				currentPageUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if(webView!=null){
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// API 23-and-below variant; the error code and description are not used, and only the
			// failing URL is passed on.
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// Reduces the request to its URL string so both error overloads share handleLoadError.
			handleLoadError(view, request.getUrl().toString());
		}

		private void handleLoadError(final WebView webView, String failingUrl) {
			// Only a failure of the current page itself counts; errors from other URLs, such as
			// subresources, are ignored. The page is replaced with about:blank. The dialog appears
			// only while resumed is true, which onResume sets and onPause clears, and never while
			// the activity is finishing.
			if(currentPageUrl!=null&&currentPageUrl.equals(failingUrl)){
				webView.loadUrl("about:blank");
				if(resumed&&!isFinishing()){
					AlertDialog.Builder builder = new AlertDialog.Builder(Html75095.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// currentPageUrl still holds the failed URL because onPageStarted
							// ignores about:blank, so Retry reloads the page that failed.
							if(currentPageUrl!=null){
								webView.loadUrl(currentPageUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});
					builder.create().show();
				}
			}
		}
	}

	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size. Example: an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize*2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, the origin is denied at once. With both location permissions
			// already held, it is allowed without retaining the choice (third argument false).
			if(geolocationEnabled){
				if(ContextCompat.checkSelfPermission(Html75095.this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(Html75095.this, Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){
					callback.invoke(origin, true, false);
				}
				else{
					// The callback is stored so the later permission result can answer it. A
					// rationale dialog shows first only when the system says a rationale should be
					// shown.
					geoCallback = callback;
					geoOrigin = origin;
					if(!ActivityCompat.shouldShowRequestPermissionRationale(Html75095.this, Manifest.permission.ACCESS_FINE_LOCATION)&&!ActivityCompat.shouldShowRequestPermissionRationale(Html75095.this, Manifest.permission.ACCESS_COARSE_LOCATION)){
						ActivityCompat.requestPermissions(Html75095.this, LOCATION_PERMISSIONS, 1);
					}
					else{

						String message = getString(R.string.location_permission_request);
						// OK requests the permissions, whose result arrives in
						// onRequestPermissionsResult. Cancel, or dismissing the dialog, denies the
						// origin at once.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
									case DialogInterface.BUTTON_POSITIVE:
										// Location permissions are not granted, so request them.
										ActivityCompat.requestPermissions(Html75095.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html75095.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
				}
			}
			else{
				callback.invoke(origin, false, false);
			}
		}
	}

	// Calls a WebView method by name, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		if(webView!=null){
			try{
				// getMethod finds only public methods that take no parameters. Exceptions thrown
				// by the method itself arrive wrapped in InvocationTargetException and are dropped
				// as well.
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch(NoSuchMethodException e){
			}
			catch(IllegalAccessException e){
			}
			catch(InvocationTargetException e){
			}
		}
	}

	/**
	 * Null until onCreateOptionsMenu runs, so the spinner helpers check it first.
	 */
	MenuItem refreshItem;
	/**
	 * URL of the last non-blank page to start loading.
	 */
	private String currentPageUrl;

	/**
	 * Expanding the refresh item's action view acts as the loading indicator; onPageFinished
	 * collapses it.
	 */
	protected final void startRefreshAnimation() {
		if(refreshItem!=null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(appInfoCode==-1){
			appInfoCode = AppInfo.getCode(this);
		}
		setToolbarTitle(R.string.Html75095_activity_title);
		// Creates the sync manager that onResume, onPause and onPageFinished later fetch with
		// getInstance, so this must run before them.
		CookieSyncManager.createInstance(this);
		// Enable web view
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if(geolocationEnabled){
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From API 21: mixed HTTP/HTTPS content in compatibility mode and third-party cookies for
		// this WebView.
		if(android.os.Build.VERSION.SDK_INT>=21){
			webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(android.os.Build.VERSION.SDK_INT>7){
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all four zoom and viewport settings, while on-screen zoom buttons
		// stay hidden so only pinch zoom remains.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			// Downloads open as ACTION_VIEW with the server's MIME type. If no app handles that,
			// the URL goes to IntentHelper.openUrl instead.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e){
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		String url = "";
		Intent intent = getIntent();
		if(intent!=null){
			url = intent.getStringExtra("com.mivorio.dev341420.app415676.NAVIGATION_PAGE");
		}
		if(savedInstanceState==null&&url!=null&&!url.equals("")){
			url = "file:///android_asset/Html75095" + url;
			webView.loadUrl(url);
		}
		else if(savedInstanceState!=null){
			webView.restoreState(savedInstanceState);
		}
		else{
			webView.loadUrl(getString(R.string.Html75095_webview_content));
		}
		// Loads the banner into its holder; onDelayedAdLoad repeats this same step.
		LinearLayout contentAdImageHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdImageHolder);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private boolean resumed = false;

	@Override
	public void onResume() {
		super.onResume();
		// Pauses and resumes the WebView through reflection. Cookie sync and the resumed flag
		// follow the same pair of callbacks.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html75095_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource rather than from code.
		String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	@Override
	protected boolean isParentReachable() {
        // Reachability is delegated to the shared static ActivityHelper with a fixed key.
        return navigationChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdImageHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdImageHolder);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Stores the WebView's history in the bundle so the restoreState branch of onCreate can
		// rebuild it.
		if(webView!=null){
			webView.saveState(outState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key moves through WebView history first and reaches the activity only when
		// there is nothing to go back to.
		if(keyCode==KeyEvent.KEYCODE_BACK&&webView!=null&&webView.canGoBack()){
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a page was already loading before the menu existed, the spinner starts now.
		if(pageLoading){
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.refresh){
			if(webView!=null){
				// Loading currentPageUrl instead of calling reload() returns to the real page
				// after an error replaced it with about:blank. reload() is used only before any
				// page has started.
				if(currentPageUrl!=null){
					webView.loadUrl(currentPageUrl);
				}
				else{
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Matches request code 1 from ChromeClient. The result counts as granted only if there is
		// at least one result and every one is granted, so an empty array counts as a denial. The
		// pending callback is then answered and cleared.
		if(requestCode==1&&geoCallback!=null&&geoOrigin!=null){
			boolean permissionStatus = grantResults.length>0;
			if(permissionStatus){
				for(int permissionResult : grantResults){
					if(permissionResult!=PackageManager.PERMISSION_GRANTED){
						permissionStatus = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, permissionStatus, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else{
			// Other request codes go to the superclass.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
