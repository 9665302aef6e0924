package com.callerio.exolyricswallpaper;

/** Marks what watches the song cache: AudioCacheService itself. */
interface AudioCacheObserver {
}
