package com.callerio.exolyricswallpaper;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen from another one. */
final class ActivityLauncher {

    private ActivityLauncher() {
    }

    static void launch(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}
