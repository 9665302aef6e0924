package com.callerio.exolyricswallpaper;

/** Told, on the main thread, how a tag lookup ended: exactly one of these per lookup. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);

    void onTrackInfoQueryFailure();

    void onTrackInfoQueryCancelled();
}
