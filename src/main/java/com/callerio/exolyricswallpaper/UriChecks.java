package com.callerio.exolyricswallpaper;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms of the links a page opens.
 */
final class UriChecks {

    private static final int DISPLAY_LENGTH = 40;

    private UriChecks() {
    }

    /** An in-app link names a screen of this app. */
    static boolean isAppUri(Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long text with an ellipsis. */
    static String formatForDisplay(String text) {
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The tel link with the separators of its number taken out. */
    static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
