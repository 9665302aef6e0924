package com.callerio.exolyricswallpaper;

import java.util.Locale;

/** Formats a time in ms as "m:ss". */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
