package com.callerio.exolyricswallpaper;

import android.net.Uri;

/**
 * Turns the links a page opens into the form another app takes.
 */
final class IntentFactory {

    /** The URI delimiters that stay as they are when a link is re-encoded. */
    private static final String KEPT = ":/?@!$&'()*+,;=";

    private IntentFactory() {
    }

    /**
     * Re-encodes the link, so that spaces and other characters a URI can't hold are escaped. The
     * flags that callers pass for each kind of link select no variant here.
     */
    static Uri rewriteUri(Uri uri, int flags) {
        String rewritten = uri.getScheme() + ":" + Uri.encode(uri.getSchemeSpecificPart(), KEPT);
        if (uri.getEncodedFragment() != null) {
            rewritten += "#" + uri.getEncodedFragment();
        }
        return Uri.parse(rewritten);
    }

    /** The link with its scheme in the lower case that intent filters match. */
    static Uri toLaunchableUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
