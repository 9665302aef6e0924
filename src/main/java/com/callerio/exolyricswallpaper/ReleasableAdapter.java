package com.callerio.exolyricswallpaper;

/** An adapter that holds resources to release when its screen is destroyed. */
interface ReleasableAdapter {
    void release();
}
