/*
 * Hosts a WebView that opens either an asset page named by the NAVIGATION_PAGE intent extra, the
 * saved WebView state, or a home URL from resources, in that order of preference. The inner
 * WebViewClient decides, URL by URL, whether a link is handed to another app by intent or loaded
 * in the WebView, and keeps lastUrl so an about:blank load can go back to the previous target. The
 * inner WebChromeClient answers page location requests; while a runtime permission request is
 * pending, it parks the callback and origin in activity fields until onRequestPermissionsResult
 * completes them. Page callbacks and menu creation share pageLoading and refreshMenuItem to drive
 * the refresh indicator, and the lifecycle methods pause and resume the WebView and cookie
 * syncing.
 */
package com.callerio.exolyricswallpaper;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class Html122517 extends AndromoActivity {

	/**
	 * Request code for the location permission request; onRequestPermissionsResult passes results
	 * with any other code to the superclass.
	 */
	private static final int RUNTIME_PERMISSION_REQUEST = 1;
	/**
	 * Fine and coarse location are always requested together, and the result counts as granted
	 * only if every entry was granted.
	 */
	private static String[] locationPermissions =
			new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	WebView webView;
	MenuItem refreshMenuItem;
	int pendingRequestCode = -1;
	/**
	 * Static, so all instances share one checker; isAdEnabled queries it with the key "none".
	 */
	private static AndromoActivity.PolicyChecker adController = new AndromoActivity.PolicyChecker();
	private int lastErrorCode = -1;
	private boolean useAlternateUrlHandling = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so that onCreateOptionsMenu can show the
	 * indicator again if the menu is built while a page is still loading.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and the prompt handling in
	 * GeolocationChromeClient; while it is false, every location prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the pending prompt callback and its origin from the permission request until the
	 * result arrives; both are reset to null after the callback is invoked there.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html122517_activity_title);
	}

	@Override
	protected final boolean isAdEnabled() {
		return adController.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html122517_activity_title);

		// The instance must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeolocationChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new ExternalLinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >=21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// The one zoomEnabled flag drives all four zoom and viewport settings; the on-screen zoom
		// buttons stay hidden even when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are sent to ACTION_VIEW with the server's MIME type; if no activity accepts
		// that type, the bare URL is opened externally instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String useragent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// No app handles this MIME type, so open the URL instead
					CompatChecker.openExternally(webView.getContext(), url);
				}
			}
		});

		// getStringExtra returns null when the extra is absent, which is why the null check below
		// is needed.
		String internalPage = "";
		Intent intent = getIntent();
		if (intent != null)
			internalPage = intent.getStringExtra("com.callerio.exolyricswallpaper.NAVIGATION_PAGE");

		// If passed an intent with a page, go with that
		if (internalPage != null && !internalPage.equals("")) {
			String url = "file:" + File.separator + File.separator + File.separator + "android_asset" +
					File.separator + "Html122517" + internalPage;
			webView.loadUrl(url);
		}

		// If we have no page but do have a saved state, use that
		else if (savedInstanceState != null) {
			// Reached only when no page extra was given; this restores the history saved by
			// onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		}

		// Finally, load up the home page
		else
			webView.loadUrl(getString(R.string.Html122517_webview_content));

		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Get references to the menu items we need to manage
		refreshMenuItem = menu.findItem(R.id.refresh);

		// If the page was still loading, reinitiate refreshing
		if (pageLoading)
			showRefreshing();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pressing the BACK key goes back in browser history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// Returns true even when webView is null, so the event is always consumed.
				if (webView != null)
					webView.reload();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Called by name through reflection; if the method is missing or fails, nothing happens.
		callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted;

		// Only our request code with a pending prompt is handled here. Empty grantResults, as from
		// an interrupted request, counts as denied; for example, [GRANTED, DENIED] also gives
		// false.
		if (requestCode == RUNTIME_PERMISSION_REQUEST && geolocationCallback != null && geolocationOrigin != null) {
			granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED)
						granted = false;
				}
			}

			// The last argument false tells the WebView not to keep the decision for later
			// prompts.
			geolocationCallback.invoke(geolocationOrigin, granted, false);
			geolocationCallback = null;
			geolocationOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();

		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// Calls a no-argument WebView method by reflection, ignoring any failure
	private void callWebViewMethod(String methodName) {
		// Any missing-method, access or invocation error is swallowed, so the lifecycle call never
		// throws from here.
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// Fail silently
			} catch (IllegalAccessException e) {
				// Fail silently
			} catch (InvocationTargetException e) {
				// Fail silently
			}
		}
	}

	/**
	 * Expands the refresh item's action view to act as a loading indicator. The item is null until
	 * the menu exists, which is the case pageLoading covers.
	 */
	protected final void showRefreshing() {
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	// Hands special URL schemes to other apps and remembers the last URL handled
	private final class ExternalLinkWebViewClient extends WebViewClient {

		/**
		 * Starts empty; the about:blank branch parses it to choose what to reopen.
		 */
		String lastUrl = "";

		/**
		 * Records the URI before trying, so it is remembered even if no app opens it. Any
		 * exception shows a toast and returns false.
		 */
		private boolean openWithIntent(Uri uri, String description) {
			lastUrl = uri.toString();

			try {
				Intent intent = CompatChecker.createIntent(uri, description);

				startActivity(intent);

				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}


		/**
		 * An errorMessage of 0 suppresses the toast, so the failure is silent.
		 */
		private boolean startIntentWithFallback(String type, Uri uri, int errorMessage) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(type, uri);
				startActivity(intent);

				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returning true keeps the URL out of the WebView, and returning false lets the WebView
		 * load it. Checks run in order: app URIs, tel, sms (only when alternate handling is off),
		 * mailto, geo, market, vnd.youtube, alternate handling, the webkit asset, about:blank, and
		 * finally everything else.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// App URIs are always consumed, even when opening fails, in which case a toast names
			// the URI.
			if (UriChecks.isAppUri(uri)) {
				if (!CompatChecker.openAppUri(Html122517.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();

				return true;
			}
			else if ("tel".equals(scheme)) {
				// The tel URI is converted to a dial URI and rewritten before ACTION_DIAL, which
				// opens the dialer without placing the call.
				Uri tel = IntentFactory.rewriteUri(UriChecks.toDialUri(uri), 5432);
				startIntentWithFallback(Intent.ACTION_DIAL, tel, R.string.dialer_not_available);
				return true;
			}
			else if (!useAlternateUrlHandling && ("sms".equals(scheme)
					|| "smsto".equals(scheme))) {
				// With alternate handling on, sms links skip this branch and reach the alternate
				// branch instead; here the scheme is passed as the intent description.
				Uri sms = IntentFactory.rewriteUri(uri, 5432);
				openWithIntent(sms, scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				Uri mailto = IntentFactory.rewriteUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, mailto, R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				Uri map = IntentFactory.rewriteUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, map, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				Uri market = IntentFactory.rewriteUri(uri, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, market, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				Uri youtube = IntentFactory.rewriteUri(uri, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, youtube, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useAlternateUrlHandling) {
				Uri newUri = null;
				String newUrl = null;

				// Try to launch the default handler
				try {
					if (UriChecks.isWebUri(uri)) {
						lastUrl = uriString;
						return false;
					}
					else {
						newUri = IntentFactory.toLaunchableUri(uri);
						newUrl = newUri.toString();

						try {
							CompatChecker.openExternally(view.getContext(), newUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(),
									R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = newUrl;
						return true;
					}
				} catch (Exception e) {
					// Even on failure the URL is consumed, with a toast. If a converted URI was
					// already built, it is the one shown and remembered; otherwise the original
					// is.
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					}
					else if (newUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.toDisplayString(newUri)),
								Toast.LENGTH_SHORT).show();

						lastUrl = newUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}

					lastUrl = uriString;
					return true;
				}
			}
			// If loading local content in webkit
			else if ("file:///android_asset/webkit/".equals(uriString)) {
				// Only this exact URL is matched; it loads in the WebView and leaves lastUrl
				// unchanged.
				return false;
			}
			// If about:blank, try to return to the last page
			else if ("about:blank".equalsIgnoreCase(uriString)) {
				// If the last target used one of the schemes listed below, it is routed through
				// handleUrl again, so for example "tel:123" reopens the dialer; otherwise lastUrl
				// is reloaded. With lastUrl still empty, its scheme is null, so it goes to
				// loadUrl.
				boolean retryOverrideHandling = false;
				Uri prevUri = Uri.parse(lastUrl);

				if (prevUri != null) {
					String prevScheme = prevUri.getScheme();

					if ("andromo".equals(prevScheme)
							|| "tel".equals(prevScheme)
							|| "mailto".equals(prevScheme)
							|| "geo".equals(prevScheme)
							|| "market".equals(prevScheme)
							|| "vnd.youtube".equals(prevScheme)
							|| "sms".equals(prevScheme)
							|| "smsto".equals(prevScheme)) {
						retryOverrideHandling = true;
					}
				}

				if (retryOverrideHandling)
					// Hand it back to URI interceptor
					handleUrl(view, prevUri);
				else
					// Return to most recent real page
					view.loadUrl(lastUrl);

				return true;
			}

			// Finally, give it back to webview
			lastUrl = uriString;

			// Every URL not matched above is remembered and loaded normally.
			return false;
		}

		/**
		 * The string overload used before API 24. A null or empty URL is recorded and blocked from
		 * loading.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True if left blank
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}

		/**
		 * The API 24+ overload sends the request's URI through the same routing.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;

			showRefreshing();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Hides the indicator and flushes cookie changes to storage once each page finishes.
			pageLoading = false;
			if (refreshMenuItem != null)
				MenuItemCompat.collapseActionView(refreshMenuItem);

			// Ask the cookie manager to put our changes to disk
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@SuppressWarnings("deprecation")
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

	}

	private final class GeolocationChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,	WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded it grows to twice the estimated size; for example,
			// an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}


		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback geolocationCallback) {
			if (geolocationEnabled) {
				// Check if fine and coarse location permissions are granted
				if (ContextCompat.checkSelfPermission(Html122517.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html122517.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Don't persist the result with a remember-me checkbox: report false for last parameter
					geolocationCallback.invoke(origin, true, false);
				}
				else {
					// Saved so that the dialog listeners or onRequestPermissionsResult can answer
					// this prompt later.
					Html122517.this.geolocationCallback = geolocationCallback;
					Html122517.this.geolocationOrigin = origin;

					// When the system asks for a rationale, OK starts the permission request,
					// while Cancel or dismissing the dialog denies the prompt right away.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html122517.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html122517.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// geolocationOrigin here is the activity field saved
										// above, since this scope has no parameter with that name.
										Html122517.this.geolocationCallback.invoke(geolocationOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html122517.this, locationPermissions,
												RUNTIME_PERMISSION_REQUEST);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Html122517.this.geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(Html122517.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
								.setOnCancelListener(cancelListener);
						builder.create().show();
					}
					else {
						// The answer arrives in onRequestPermissionsResult under
						// RUNTIME_PERMISSION_REQUEST.
						ActivityCompat.requestPermissions(Html122517.this, locationPermissions,
								RUNTIME_PERMISSION_REQUEST);
					}
				}
			}
			else
				geolocationCallback.invoke(origin, false, false);
		}
	}

}
