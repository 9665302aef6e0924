package com.callerio.exolyricswallpaper;

import android.os.Environment;

/** The song cache's settings. */
final class CacheSettings {

    /** The cache file that the song screens share. */
    static final String CACHE_FILE = "audio_cache.dat";

    private CacheSettings() {
    }

    /** Downloaded tracks are kept. */
    static boolean isCachingEnabled() {
        return true;
    }

    /** Tracks left queued for download are fetched when a song screen next checks its list. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** The cache folder, on shared storage, can be written. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
