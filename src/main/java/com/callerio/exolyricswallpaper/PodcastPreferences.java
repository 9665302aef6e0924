package com.callerio.exolyricswallpaper;

import android.content.Context;

/** The player settings of the song screens. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
