package com.callerio.exolyricswallpaper;

/**
 * Where a screen places its ad.
 */
final class AdConfig {

    enum AdPosition { NONE }

    private AdConfig() {
    }
}
