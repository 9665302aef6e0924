package com.callerio.exolyricswallpaper;

/** An adapter that marks the current position. */
interface PositionAwareAdapter {
    void setCurrentPosition(int position);
}
