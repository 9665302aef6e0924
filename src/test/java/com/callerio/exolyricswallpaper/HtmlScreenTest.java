package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the two lyric page screens, run against both. */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreenTest {

    /**
     * Simple names of the two screen classes in this package.
     */
    private static final String[] SCREENS = { "Html122508", "Html122517" };

    private AndromoActivity open(String screen, Intent intent) throws Exception {
        Class<? extends AndromoActivity> type = Class.forName("com.callerio.exolyricswallpaper." + screen).asSubclass(AndromoActivity.class);
        AndromoActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling runs any work posted during setup, so the first page load has been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(AndromoActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(AndromoActivity activity) {
        // The client the activity installed on its WebView, taken from the shadow so its callbacks
        // can be called directly.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** Follows a link in the page and answers whether the page view was kept from loading it. */
    @SuppressWarnings("deprecation")
    private static boolean follow(AndromoActivity activity, String url) {
        // Uses the String overload, deprecated in the platform, hence the suppression.
        return client(activity).shouldOverrideUrlLoading(webView(activity), url);
    }

    private static Intent nextStarted(AndromoActivity activity) {
        // Removes and returns the oldest started intent, or null when none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachScreenShowsItsPageOrTheNamedOne() throws Exception {
        for (String screen : SCREENS) {
            AndromoActivity home = open(screen, null);
            // Each screen's home page is the string resource named screen + "_webview_content".
            int content = home.getResources().getIdentifier(screen + "_webview_content", "string", home.getPackageName());
            String page = home.getString(content);
            assertEquals(page, shadowOf(webView(home)).getLastLoadedUrl());
            home.getAssets().open(page.substring("file:///android_asset/".length())).close();

            Intent named = new Intent().putExtra(AndromoActivity.EXTRA_NAVIGATION_PAGE, "/index.html");
            assertEquals("file:///android_asset/" + screen + "/index.html", shadowOf(webView(open(screen, named))).getLastLoadedUrl());
        }
    }

    @Test
    public void backGoesThroughThePageHistoryFirst() throws Exception {
        for (String screen : SCREENS) {
            AndromoActivity activity = open(screen, null);
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // When the page can go back, the key is consumed and goBack is called.
            shadowOf(webView(activity)).setCanGoBack(true);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            shadowOf(webView(activity)).setCanGoBack(false);
            // When it cannot, goBack is not called again, so the count stays at 1.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        }
    }

    @Test
    public void refreshSpinsWhileAPageLoadsAndReloads() throws Exception {
        for (String screen : SCREENS) {
            AndromoActivity activity = open(screen, null);
            // The two classes keep the refresh item in fields of different names.
            MenuItem refresh = screen.equals("Html122508") ? ((Html122508) activity).refreshItem : ((Html122517) activity).refreshMenuItem;
            // Starting a page load expands the item's action view, and finishing collapses it.
            client(activity).onPageStarted(webView(activity), "file:///android_asset/x.html", null);
            assertTrue(refresh.isActionViewExpanded());
            client(activity).onPageFinished(webView(activity), "file:///android_asset/x.html");
            assertFalse(refresh.isActionViewExpanded());

            assertTrue(activity.onOptionsItemSelected(refresh));
            // Choosing refresh reloads the page once.
            assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        }
    }

    @Test
    public void webLinksStayAndOtherSchemesOpenOutside() throws Exception {
        for (String screen : SCREENS) {
            AndromoActivity activity = open(screen, null);
            // Returning false lets the WebView load http and https links itself.
            assertFalse(follow(activity, "https://example.com/lyrics"));

            assertTrue(follow(activity, "tel:+1 (555) 123-4567"));
            Intent dial = nextStarted(activity);
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // Spaces, parentheses and dashes are dropped from the number: "tel:+1 (555) 123-4567"
            // becomes "tel:+15551234567".
            assertEquals("tel:+15551234567", dial.getDataString());

            assertTrue(follow(activity, "sms:5551234"));
            assertEquals(Intent.ACTION_SENDTO, nextStarted(activity).getAction());

            // These schemes each open outside with ACTION_VIEW on a URI of the same scheme.
            String[] viewed = { "mailto:fan@example.com?subject=Hi there", "geo:0,0?q=Seoul", "market://details?id=x", "vnd.youtube:abc" };
            for (String url : viewed) {
                assertTrue(follow(activity, url));
                Intent view = nextStarted(activity);
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(Uri.parse(url).getScheme(), view.getData().getScheme());
            }
            // Uri.parse keeps the part after '?' of the mailto link, space included, as its query.
            assertEquals("subject=Hi there", Uri.parse("mailto:fan@example.com?subject=Hi there").getQuery());
        }
    }

    @Test
    public void aSchemeNoAppTakesShowsItsOwnToast() throws Exception {
        // With activity checking on, a scheme with no handler makes the start fail, so the
        // screen's toast for that scheme appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] cases = {
            { "tel:5551234", "No dialer is available." },
            { "sms:5551234", "No app found to open the link." },
            { "mailto:fan@example.com", "No e-mail app is set up." },
            { "geo:0,0?q=Seoul", "No app found to open the map location." },
            { "market://details?id=x", "No app found to open the store link." },
            { "vnd.youtube:abc", "No app found to open the link." },
        };
        for (String screen : SCREENS) {
            AndromoActivity activity = open(screen, null);
            for (String[] c : cases) {
                assertTrue(follow(activity, c[0]));
                // The link is passed as the assertion message so a failure names its case.
                assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void appLinksOpenTheNamedScreenWithItsPage() throws Exception {
        for (String screen : SCREENS) {
            AndromoActivity activity = open(screen, null);
            // The host names the screen class to start, and the path goes along as its navigation
            // page.
            assertTrue(follow(activity, "andromo://Html122517/songs/index.html"));
            Intent started = nextStarted(activity);
            assertEquals(Html122517.class.getName(), started.getComponent().getClassName());
            assertEquals("/songs/index.html", started.getStringExtra(AndromoActivity.EXTRA_NAVIGATION_PAGE));

            assertTrue(follow(activity, "andromo://Nowhere"));
            // An unknown screen starts nothing and shows a failure toast with the whole link.
            assertNull(nextStarted(activity));
            assertEquals("Failed to open andromo://Nowhere", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aboutBlankReplaysTheLastLink() throws Exception {
        for (String screen : SCREENS) {
            AndromoActivity activity = open(screen, null);
            follow(activity, "tel:5551234");
            // Discards the first dial intent so the next read is the replay.
            nextStarted(activity);
            // about:blank sends the last followed link through again: a tel link dials again.
            assertTrue(follow(activity, "about:blank"));
            assertEquals("tel:5551234", nextStarted(activity).getDataString());

            follow(activity, "https://example.com/a");
            assertTrue(follow(activity, "about:blank"));
            // After an http link, which the WebView kept, about:blank loads that link in the page
            // view.
            assertEquals("https://example.com/a", shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }

    @Test
    public void downloadsGoToAViewerOfTheirTypeElseOfTheLink() throws Exception {
        String url = "https://example.com/song.mp3";
        for (String screen : SCREENS) {
            AndromoActivity activity = open(screen, null);
            // With default resolution the download opens a viewer for its MIME type and URL.
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
            Intent typed = nextStarted(activity);
            assertEquals("audio/mpeg", typed.getType());
            assertEquals(url, typed.getDataString());

            // With checking on, only the https browser registered below resolves, and it has no
            // type filter, so the typed intent fails and the plain link is used.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            ComponentName browser = new ComponentName("browser", "browser.Browser");
            IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
            links.addCategory(Intent.CATEGORY_DEFAULT);
            links.addDataScheme("https");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, links);
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
            Intent link = nextStarted(activity);
            assertNull(link.getType());
            assertEquals(url, link.getDataString());
            // Turns checking off again so the next screen's first download resolves as above.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void locationPromptsAreRefused() throws Exception {
        for (String screen : SCREENS) {
            AndromoActivity activity = open(screen, null);
            // An array lets the anonymous callback hand back its arguments, since it can only
            // capture final locals.
            final Object[] answer = new Object[2];
            shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                    new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String origin, boolean allow, boolean retain) {
                            answer[0] = origin;
                            answer[1] = allow;
                        }
                    });
            assertEquals("https://example.com", answer[0]);
            // Every prompt is answered with allow set to false for the asking origin.
            assertEquals(false, answer[1]);
        }
    }
}
