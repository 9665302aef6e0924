/*
 * Hosts a WebView screen that loads a bundled asset page or a default page, keeps the action-bar
 * refresh item in step with page loading, and routes links to other apps. onCreate configures the
 * WebView and installs GeoChromeClient and ExternalUrlClient. ExternalUrlClient's page callbacks
 * set pageLoading and expand or collapse refreshItem, which onCreateOptionsMenu also reads when
 * the menu is built after loading began. Location prompts from pages go through GeoChromeClient,
 * which may hold the WebView callback and origin in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers request code 1. The lifecycle methods pause and resume the
 * WebView and cookie syncing.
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

import java.lang.reflect.InvocationTargetException;

/**
 * Settings this screen gives the base activity: it is not the home screen, ad visibility comes
 * from the shared PolicyChecker, and the layout is webview_main.
 */
public class Html122508 extends AndromoActivity {

    int pendingRequestCode = -1;
    private int savedState = -1;
    /**
     * When false, sms and smsto links get their own branch in handleUrl and other URLs take the
     * default branch; when true, sms links and every non-web URL are opened outside the WebView.
     */
    private boolean customUrlHandling = false;
    /**
     * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the loading
     * state if the menu is built mid-load.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * One flag drives every zoom-related WebView setting in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The WebView location callback and its origin are held here while a rationale dialog or
     * system permission request is open, and cleared once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, and both must be
     * granted before a page gets location.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static PolicyChecker helper = new PolicyChecker();
    MenuItem refreshItem;
    WebView webView;

    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebViewMethod(String method) {
        // The method is looked up by name at run time, so a missing method, an access error or an
        // exception thrown inside it is swallowed and the call does nothing; before onCreate
        // assigns webView nothing happens at all.
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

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
        return getString(R.string.Html122508_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Ad visibility is decided by the shared PolicyChecker for the key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Loads the banner into contentAdLayout after the base class's own ad loading; onCreate
        // also loads the same banner when the activity is created.
        AdBanner.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    /**
     * An expanded action view marks a page load in progress, and onPageFinished collapses it
     * again. Nothing happens until onCreateOptionsMenu has found the item.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set the activity title
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html122508_activity_title);

        // Create the set-cookie handler
        CookieSyncManager.createInstance(this);

        // Initialize the WebView and register the callback
        String targetUrl = "";
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new GeoChromeClient());

        // Geolocation is turned on in the WebView settings only if the flag is true at creation;
        // GeoChromeClient checks the same flag again on each prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ExternalUrlClient());

        // Enable JavaScript for the WebView
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setLightTouchEnabled(true);

        // Configure DB and Storage
        settings.setDatabaseEnabled(true);
        // The database path is built from the package name, so it points into this app's own data
        // directory.
        settings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        settings.setDomStorageEnabled(true);

        // Mixed content mode and the third-party cookie call exist only from Lollipop on, hence
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable the plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom settings
        settings.setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom can stay enabled while the on-screen zoom buttons stay hidden.
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(zoomEnabled);
        settings.setLoadWithOverviewMode(zoomEnabled);
        settings.setUseWideViewPort(zoomEnabled);

        // Add a download listener that hands downloads to an external app
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The WebView does not download anything itself. The URL and MIME type are offered
                // to another app, and if no app matches, the bare URL goes to
                // CompatChecker.openExternally.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    CompatChecker.openExternally(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            // The extra holds a path relative to the Html122508 asset folder, not a full URL, and
            // is null when absent.
            targetUrl = intent.getStringExtra("com.callerio.exolyricswallpaper.NAVIGATION_PAGE");
        }

        // Load the requested page, else the saved state, else the default content
        if (targetUrl != null && !targetUrl.equals("")) {
            String filePath = "file:///android_asset/Html122508" + targetUrl;
            webView.loadUrl(filePath);
        } else if (savedInstanceState != null) {
            // This works only because onSaveInstanceState wrote the WebView into this same bundle.
            webView.restoreState(savedInstanceState);
        } else {
            // Start loading the webview
            webView.loadUrl(getString(R.string.Html122508_webview_content));
        }

        // Load the ads
        AdBanner.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand or collapse it; if a page is already
        // loading, the loading state is applied right away.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // The Back key is consumed while the WebView has history, so the activity handles Back
            // only once that history is used up.
            webView.goBack();
            return true;
        }

        // If it wasn't the back key or there's no web page history, bubble
        // up to the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than refresh goes to the base class. Refresh reloads the current page and
        // is reported as handled even if webView is null.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            webView.reload();
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync pair with the matching calls in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the code GeoChromeClient uses, is handled here, and only while a
        // callback is held; every other result goes to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;

            // Location counts as granted only if at least one result came back and every result is
            // granted; an empty array counts as denied.
            if (grantResults.length > 0) {
                granted = true;

                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The final false means the WebView does not remember the answer, so the page is asked
            // again next time. Clearing both fields afterwards stops a later result from reusing a
            // spent callback.
            geoCallback.invoke(geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView history written into outState is what onCreate restores when no page was
        // requested.
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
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

    private final class GeoChromeClient extends WebChromeClient {

        private GeoChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota granted is always twice the estimate; an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // A prompt ends one of three ways: denied at once when geolocation is off, granted at
            // once when both location permissions are held, or otherwise held while permission is
            // requested.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html122508.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html122508.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                geoCallback = callback;
                geoOrigin = origin;

                // If the system says a rationale should be shown for either permission, a dialog
                // explains first: OK sends the request, while Cancel or dismissing the dialog
                // denies at once. Otherwise the request goes out directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html122508.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html122508.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // This denial does not clear geoCallback or geoOrigin; they
                                    // stay set until the next prompt replaces them or a result for
                                    // code 1 arrives.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122508.this, locationPermissions, 1);
                                    break;
                                default:
                                    break;
                            }

                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(Html122508.this);
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    ActivityCompat.requestPermissions(Html122508.this, locationPermissions, 1);
                }
            }

        }
    }

    /**
     * Decides which URLs stay in the WebView and which go to other apps, and reports page start
     * and finish to the refresh item.
     */
    private final class ExternalUrlClient extends WebViewClient {

        /**
         * The last URL handled or loaded. handleUrl replays it when navigation lands on
         * about:blank, which can follow a custom-scheme link.
         */
        String lastUrl = "";

        private ExternalUrlClient() {
        }

        /**
         * The URI is recorded as lastUrl before the launch is tried, so it is kept even if no app
         * can open it; a throw from CompatChecker.createIntent or startActivity shows a toast and
         * returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = CompatChecker.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI and false to let it load. The checks
         * run in order: app URIs first, then tel, sms and smsto (only when customUrlHandling is
         * false), mailto, geo, market and vnd.youtube, each sent to another app. Any other URL is
         * split by customUrlHandling.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriChecks.isAppUri(uri)) {
                if (!CompatChecker.openAppUri(Html122508.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The dial URI goes through UriChecks.toDialUri and IntentFactory.rewriteUri
                // before ACTION_DIAL. The branch returns true whether or not a dialer opened,
                // because launchIntent shows its own toast.
                launchIntent("android.intent.action.DIAL", IntentFactory.rewriteUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!customUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.rewriteUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.rewriteUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.rewriteUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.rewriteUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.rewriteUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (!customUrlHandling) {
                // This exact asset URL is left for the WebView to load, without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) return false;

                // When about:blank follows a special-scheme link, that link is run through
                // handleUrl again; after any other URL, lastUrl is loaded again. For example, a
                // lastUrl with the mailto scheme re-runs the mailto branch, while a lastUrl with
                // the https scheme is reloaded in the WebView.
                if ("about:blank".equalsIgnoreCase(url)) {
                    boolean hasCustomAction = false;
                    Uri lastUri = Uri.parse(this.lastUrl);

                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        hasCustomAction = "andromo".equals(lastScheme)
                                || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme)
                                || "smsto".equals(lastScheme);
                    }

                    if (hasCustomAction) {
                        handleUrl(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(this.lastUrl);
                        return true;
                    }
                } else {
                    // Ordinary navigation: the URL is remembered and the WebView loads it.
                    this.lastUrl = url;
                    return false;
                }
            } else {
                Uri mappedUri = null;
                String mappedUrl = null;
                try {
                    // With custom handling on, web URIs still load in the WebView. Any other URI
                    // is mapped by IntentFactory.toLaunchableUri and opened outside, with a toast
                    // if no app matches.
                    if (UriChecks.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    mappedUri = IntentFactory.toLaunchableUri(uri);
                    mappedUrl = mappedUri.toString();

                    try {
                        CompatChecker.openExternally(view.getContext(), mappedUrl);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = mappedUrl;
                    return true;
                } catch (Exception e) {
                    // Fall through and report the failure
                }

                // Reached only when something in the try block threw. The toast names the mapped
                // URI if mapping succeeded, else the original one, and every path from here
                // returns true.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (mappedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(mappedUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = mappedUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = url;
                return true;
            }
        }

        /**
         * Works like launchUriIntent but with an explicit action; an errorMessage of 0 suppresses
         * the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * The API 24 overload. Both overloads pass the URI to handleUrl, so routing is the same on
         * every version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return this.handleUrl(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked by returning true and is still recorded as lastUrl.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return this.handleUrl(view, uri);
            } else {
                this.lastUrl = url;
                return true;
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Loading is flagged first so a menu created later still shows it; the refresh item is
            // expanded only if it already exists.
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies set during the load are synced to storage once the page finishes.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
}
