package com.callerio.exolyricswallpaper;

/** The song screen Audio472488, for its own playlist, whose listing is a PLS file. */
public class Audio472488Test extends SongScreenTest {

    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio472488.class;
    }

    /** Its ringtone, notification and alarm entries are off. */
    @Override
    boolean offersSounds() {
        return false;
    }
}
