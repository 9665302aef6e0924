package com.callerio.exolyricswallpaper;

import android.content.Context;

/** The name that a share says is listened to when the track has none: the app's. */
final class StationNameResolver {

    private StationNameResolver() {
    }

    static String getName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
