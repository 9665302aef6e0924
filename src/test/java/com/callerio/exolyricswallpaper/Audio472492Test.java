package com.callerio.exolyricswallpaper;

/** The song screen Audio472492, for its own playlist, whose listing is a podcast feed. */
public class Audio472492Test extends SongScreenTest {

    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio472492.class;
    }

    /** Its ringtone, notification and alarm entries are off. */
    @Override
    boolean offersSounds() {
        return false;
    }
}
