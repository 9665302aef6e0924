package com.callerio.exolyricswallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens links outside the app and answers what the device offers (e-mail, stores).
 */
final class CompatChecker {

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private CompatChecker() {
    }

    /** True when this device or user may not change the wallpaper. */
    static boolean isWallpaperDisabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(AndromoApplication.getAppContext());
        return !wallpaperManager.isWallpaperSupported() || !wallpaperManager.isSetWallpaperAllowed();
    }

    /** Opens the url in the app that views it; throws ActivityNotFoundException when none does. */
    static void openExternally(Context context, String url) {
        context.startActivity(newTaskIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    /** Opens the screen an andromo://Screen/page link names. */
    static boolean openAppUri(Activity activity, Uri uri) {
        return AndromoActivity.openScreen(activity, uri.getHost(), uri.getPath());
    }

    /** The intent that sends a message to an sms or smsto link. */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(newTaskIntent(context, intent));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The app id of a "details?id=..." link, or "" when it holds none. */
    static String extractAmazonId(String subLink) {
        String id = Uri.parse("market://" + subLink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    static boolean isPlayStoreDevice() {
        try {
            AndromoApplication.getAppContext().getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The Play link of a store sub-link, or null when it is empty. */
    static String resolvePlayId(Context context, String subLink) {
        return subLink == null || subLink.length() == 0 ? null : "market://" + subLink;
    }

    /** Opens the primary link, else the fallback, else shows that the store link can't open. */
    static void openMarketLink(Context context, String primary, String fallback) {
        try {
            openExternally(context, primary);
        } catch (ActivityNotFoundException e) {
            try {
                openExternally(context, fallback);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent newTaskIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
