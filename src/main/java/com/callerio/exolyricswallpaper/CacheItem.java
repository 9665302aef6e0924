package com.callerio.exolyricswallpaper;

/** One entry of the song cache: a track's cached file and its state. */
class CacheItem {

    enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    /** The track is kept in the cache. */
    boolean cached;
    /** The path of the cached file, "" for none. */
    String fileName = "";
    CacheState state = CacheState.NONE;
    /** The stored playback position in the track, in ms. */
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
