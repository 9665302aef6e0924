package com.callerio.exolyricswallpaper;

/**
 * The largest bitmap the hardware canvas takes, as MaxTextureSizeLinearLayout records it; 0 until
 * it is recorded.
 */
final class TextureLimits {

    static int maxWidth = 0;
    static int maxHeight = 0;

    private TextureLimits() {
    }
}
