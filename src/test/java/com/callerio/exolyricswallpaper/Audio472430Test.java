package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The song screen Audio472430, and its playlist when it lists no other playlist. */
public class Audio472430Test extends SongScreenTest {

    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio472430.class;
    }

    /** The screen with track arrays that name no playlist, the files in the playlist's folder. */
    public static class FixedList extends Audio472430 {
        private Resources fixed;

        @Override
        public Resources getResources() {
            if (fixed != null) {
                return fixed;
            }
            final Resources base = super.getResources();
            @SuppressWarnings("deprecation")
            Resources wrapped = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] entries = base.getStringArray(id);
                    if (id == R.array.Audio472430_track_types) {
                        entries[1] = "asset";
                    } else if (id == R.array.Audio472430_track_files) {
                        entries[0] = "track1.wav";
                        entries[1] = "track2.wav";
                    }
                    return entries;
                }
            };
            // the app's class loader, not the system's, inflates its drawables
            ReflectionHelpers.setField(wrapped, "mClassLoader", base.getClass().getClassLoader());
            fixed = wrapped;
            return fixed;
        }
    }

    @Test
    public void aListOfItsOwnTracksIsBuiltAtOnceAndPlaysFromItsFolder() {
        AndromoActivity screen = Robolectric.buildActivity(FixedList.class).setup().get();
        for (android.content.Intent ran : host.run()) {
            assertTrue(!String.valueOf(ran.getAction()).contains("PlaylistManager"));
        }
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        row(screen, 1).performClick();
        host.run();
        assertEquals("More Songs", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
        assertNull(shadowOf(app).peekNextStartedService());

        // opened again to play the first track, with the list there before the player: the song
        // that plays goes on
        Robolectric.buildActivity(FixedList.class, new android.content.Intent().putExtra("AutoPlayTrack", 0)).setup();
        host.run();
        assertEquals("More Songs", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
    }
}
