/*
 * Checks the launcher entry and the options menu the screens share. The first test resolves the
 * package's MAIN/LAUNCHER activities, expects just one, matching the first name in
 * activity_000_classes, then opens Html122508 to check its title and that no ad was placed. The
 * second builds Html122517's options menu into a MenuBuilder, selects every item but refresh, and
 * pairs each label and started intent by position with getActivityClasses().
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The launcher, and the navigation every screen offers. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theLauncherIsTheFirstEntryAndShowsNoAd() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        String[] entries = app.getResources().getStringArray(R.array.activity_000_classes);
        // Entries are class names relative to the package, so the package name is prefixed to
        // compare.
        assertEquals(app.getPackageName() + "." + entries[0], found.get(0).activityInfo.name);

        Html122508 launcher = Robolectric.buildActivity(Html122508.class).setup().get();
        assertEquals("Lyrics", launcher.getTitle());
        assertFalse(launcher.isAdEnabled());
        // The ad container has no children when ads are off.
        assertEquals(0, ((LinearLayout) launcher.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void everyEntryIsOfferedAndOpens() {
        Html122517 screen = Robolectric.buildActivity(Html122517.class).setup().get();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        List<String> labels = new ArrayList<String>();
        List<Intent> opened = new ArrayList<Intent>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Refresh belongs to the web screen, not to navigation, so it is left out of the
            // pairing.
            if (item.getItemId() != R.id.refresh) {
                labels.add(item.getTitle().toString());
                screen.onOptionsItemSelected(item);
                opened.add(shadowOf(screen).getNextStartedActivity());
            }
        }
        String[] entries = screen.getActivityClasses();
        assertEquals(entries.length, labels.size());
        // Menu items are taken to follow the entry order, so index i in labels and opened belongs
        // to entries[i].
        for (int i = 0; i < entries.length; i++) {
            assertFalse(labels.get(i).isEmpty());
            // The e-mail entry and the rating entry open links rather than screens; every other
            // entry starts the activity it names.
            if (entries[i].equals("Email29469")) {
                assertEquals("Contact Us", labels.get(i));
                assertEquals("mailto:contact@example.com", opened.get(i).getDataString());
            } else if (entries[i].equals("Market295740")) {
                assertEquals("Rate This App", labels.get(i));
                assertEquals("market://details?id=com.callerio.exolyricswallpaper", opened.get(i).getDataString());
            } else {
                assertEquals(screen.getPackageName() + "." + entries[i], opened.get(i).getComponent().getClassName());
            }
        }
    }
}
