package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The song screen Audio472488, for its own playlist. */
public class Audio472488Test extends SongScreenTest {

    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio472488.class;
    }

    /** This screen offers no sound settings: its ringtone, notification and alarm entries are off. */
    @Override
    @Test
    public void aTrackBecomesTheRingtoneAfterSettingsAndStorageAreAllowed() {
        AndromoActivity screen = open(null).get();
        String offered = ContextMenus.titles(screen, row(screen, 0));
        assertFalse(offered, offered.contains("Set as"));
    }

    /** Not offered here. */
    @Override
    public void soundsThatCannotBeSetAreToldWhy() {
    }

    /** Not offered here. */
    @Override
    public void aStorageRequestIsExplainedFirstAndMayBeDeclined() {
    }
}
