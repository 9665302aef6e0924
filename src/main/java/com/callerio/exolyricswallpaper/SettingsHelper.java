package com.callerio.exolyricswallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The wallpaper routes the gallery screens fall back on: the "Set as" chooser, and the system
 * wallpaper settings when no app takes the chooser's image.
 */
final class SettingsHelper {

    private SettingsHelper() {
    }

    /** True when an app takes an image through "Set as" (ACTION_ATTACH_DATA). */
    static boolean isSetAsSupported() {
        return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /** True when the system wallpaper settings can be opened. */
    static boolean canOpenWallpaperSettings() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    static void openWallpaperSettings(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean resolves(Intent intent) {
        PackageManager packageManager = AndromoApplication.getAppContext().getPackageManager();
        return !packageManager.queryIntentActivities(intent, 0).isEmpty();
    }
}
