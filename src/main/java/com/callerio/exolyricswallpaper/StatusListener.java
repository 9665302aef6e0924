package com.callerio.exolyricswallpaper;

/** Told when the cache state of a track changes. */
interface StatusListener {
    void onStatusChanged(String from_uri, CacheItem.CacheState state);
}
