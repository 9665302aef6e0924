/*
 * Registers, with the context's LocalBroadcastManager, a receiver for one action that adds one
 * string per broadcast to the caller's list, made from the named extras in order and joined by
 * single spaces. An intent with no categories still matches the default-category filter. A missing
 * extra appears as "null". The receiver is not returned, so listen has no way to unregister it.
 */
package com.callerio.exolyricswallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

/** Collects the extras of the app's local broadcasts of one action. */
final class IntentFilterReceiver {

    private IntentFilterReceiver() {
    }

    static void listen(Context context, String action, final List<String> heard, final String... extras) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder said = new StringBuilder();
                for (String extra : extras) {
                    said.append(said.length() == 0 ? "" : " ").append(intent.getStringExtra(extra));
                }
                heard.add(said.toString());
            }
        }, filter);
    }
}
