package com.callerio.exolyricswallpaper;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Fills a screen's ad container. No ad network is configured in this app, so the container
 * (R.id.contentAdLayout, possibly null) stays empty.
 */
final class AdBanner {

    private AdBanner() {
    }

    static void load(Activity activity, LinearLayout container) {
    }

    static void load(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
        load(activity, container);
    }

    static void refresh() {
    }
}
