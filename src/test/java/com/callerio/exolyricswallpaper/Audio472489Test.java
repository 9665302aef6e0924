/*
 * Runs the shared song-screen tests against Audio472489 and adds two track-info cases: a saved
 * playlist whose only asset file is missing, and a track-info request made with no track picked.
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The song screen Audio472489, for its own playlist, and its own track info helpers. */
public class Audio472489Test extends SongScreenTest {

    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio472489.class;
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemAlone() throws Exception {
        // a saved list, fresh, whose first track is missing from the assets
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio472489.class.getName(), "Saved");
        // The arrays give each track's path, title, description and source type; the one path
        // names no existing asset.
        Playlist saved = builder.addTracks(new String[] { "Audio472489/gone.wav" }, new String[] { "Gone Track" },
                new String[] { "Not there." }, new String[] { "asset" }).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio472489_playlist.json");
        AndromoActivity screen = open(null).get();
        assertEquals("Gone Track", title(screen, 0));

        pick(screen, 0, "Track info");
        // The file can't be read, so the dialog shows only what the saved list holds: the
        // description, and no artist.
        Dialog shown = awaitDialog("Gone Track");
        assertEquals("Not there.", shown(shown, R.id.description_text));
        assertNull(shown(shown, R.id.artist_text));
    }

    @Test
    public void aLookupWithNoTrackSaysSo() {
        AndromoActivity screen = open(null).get();
        // The dialog is asked for with no track chosen, and the screen answers with a toast once
        // pending work is idled.
        screen.showDialog(3);
        ServiceHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }
}
