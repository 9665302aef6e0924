/*
 * Builds a view's context menu the way a long press does, and either lists the menu's entry titles
 * or selects one entry through the activity's onContextItemSelected.
 */
package com.callerio.exolyricswallpaper;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

/** Long-presses a view and picks an entry of its context menu, as a user does. */
final class ContextMenus {

    private ContextMenus() {
    }

    /** The titles the view's context menu offers. */
    static String titles(Activity activity, View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    static void pick(Activity activity, View view, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares against the CharSequence title as it is; the first match is
            // selected, so a later entry with the same title is never reached.
            if (title.contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        // No entry matched, so the test fails and the message lists the titles offered, taken from
        // a freshly built menu.
        throw new AssertionError("no entry " + title + " in " + titles(activity, view));
    }
}
