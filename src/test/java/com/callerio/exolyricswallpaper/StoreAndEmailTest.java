/*
 * Robolectric tests for the e-mail action and the store-link action: the intent each starts, and
 * the toast each shows when no activity can take it. onlyOpens() makes the package manager resolve
 * view links of the listed schemes only, and withSubLink() swaps the store sub-link string.
 * Manufacturer and installed-package settings choose which route the store link takes.
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The e-mail entry and the routes of the store link. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndEmailTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent started() {
        // Pops the next activity started from the application; null when none was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Lets only links of these schemes open. */
    private void onlyOpens(String... schemes) {
        // With checking on, an intent that no activity resolves is not recorded as started.
        shadowOf(app).checkActivities(true);
        // A made-up viewer that accepts ACTION_VIEW in the default category for the listed schemes
        // only.
        ComponentName viewer = new ComponentName("viewer", "viewer.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** A context whose store sub-link is the given one. */
    private Context withSubLink(final String subLink) {
        final Resources base = app.getResources();
        // Returns the given sub-link for that one string id and leaves every other id to the app's
        // resources.
        @SuppressWarnings("deprecation")
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market295740_sublink ? subLink : base.getString(id);
            }
        };
        // Only the application context this wrapper hands out carries the swapped resources.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        };
    }

    @Test
    public void emailGoesToTheAddressWithSubjectAndText() {
        new Email29469().runIntent(app);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@example.com", mail.getDataString());
        assertEquals("EXO Lyrics Wallpaper", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,", mail.getStringExtra(Intent.EXTRA_TEXT));

        // With checking on and no mail app registered, the send cannot resolve, so a toast is
        // shown instead.
        shadowOf(app).checkActivities(true);
        new Email29469().runIntent(app);
        assertEquals("No e-mail app is set up.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void genericDevicesTryTheStoreAppThenTheWebPage() {
        // With no checking, the first route, the store scheme, is recorded as started.
        new Market295740().runIntent(app);
        assertEquals("market://details?id=com.callerio.exolyricswallpaper", started().getDataString());

        // Only web links resolve now, so the web page is used.
        onlyOpens("http", "https");
        new Market295740().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.callerio.exolyricswallpaper", started().getDataString());
        // Each sub-link takes the place of the default details path; the expected scheme differs
        // between these two, as asserted.
        new Market295740().runIntent(withSubLink("dev?id=42"));
        assertEquals("https://play.google.com/store/apps/dev?id=42", started().getDataString());
        new Market295740().runIntent(withSubLink("search?q=exo"));
        assertEquals("http://play.google.com/store/search?q=exo", started().getDataString());
    }

    @Test
    public void noStoreAppNorBrowserShowsAToast() {
        shadowOf(app).checkActivities(true);
        new Market295740().runIntent(app);
        assertNull(started());
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonDevicesOpenTheAmazonStoreOrSayTheLinkHasNoId() {
        // Another manufacturer switches to that vendor's store scheme and its web page.
        ShadowBuild.setManufacturer("Amazon");
        new Market295740().runIntent(app);
        assertEquals("amzn://apps/com.callerio.exolyricswallpaper", started().getDataString());

        onlyOpens("http");
        new Market295740().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.callerio.exolyricswallpaper", started().getDataString());

        // This sub-link carries no id, so nothing starts and the toast is shown.
        new Market295740().runIntent(withSubLink("developer?name=Callerio"));
        assertNull(started());
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playDevicesOpenTheStoreLinkOnly() {
        // With the store package installed, only the store scheme is tried, and a web link is no
        // fallback.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        onlyOpens("http");
        new Market295740().runIntent(app);
        assertNull(started());
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());

        onlyOpens("market");
        new Market295740().runIntent(app);
        assertEquals("market://details?id=com.callerio.exolyricswallpaper", started().getDataString());
    }
}
