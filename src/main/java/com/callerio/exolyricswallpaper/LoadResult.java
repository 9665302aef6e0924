package com.callerio.exolyricswallpaper;

/** The SHOUTcast statistics of a live stream. */
class LoadResult {

    private static final LoadResult EMPTY = new LoadResult("");

    private final String songTitle;
    /** 0 when the server is offline. */
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    LoadResult(String songTitle) {
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
