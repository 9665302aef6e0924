/*
 * Checks Playlist and AudioItem through their public behaviour. It covers next and previous under
 * shuffle and the repeat modes, the id, identity and order comparisons, and a round trip through a
 * JSON file with PlaylistLoader. It also covers parceling an item and building lists from resource
 * arrays or from m3u and pls listings served by a local MediaServer. The tracks helper builds the
 * small asset lists the tests share, and PlaylistManagerTest reuses it.
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** The rules of playlists: play order, repeat, comparison, listings and the JSON file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds count asset tracks whose files cycle through track1 to track3; for count 6, indexes 0
     * and 3 both use track1.wav (0 % 3 + 1 = 1, 3 % 3 + 1 = 1).
     */
    static Playlist tracks(String id, int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "Audio472430/playlist_902040_548182_472430/track" + (i % 3 + 1) + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title " + id);
        // The titles array is passed twice, so each description equals its title.
        return builder.addTracks(files, titles, titles, types).build();
    }

    /**
     * Starts at index 3, shuffles, and steps five times, expecting all six indexes to be visited
     * with the starting one among them.
     */
    @Test
    public void aShuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks("a", 6);
        playlist.setCurrentIndex(3);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        // The starting track counts as played before any step.
        played.add(3);
        for (int i = 1; i < 6; i++) {
            assertTrue(playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(6, played.size());
        // With the repeat mode left as built, an automatic step past the last shuffled track
        // returns false.
        assertFalse(playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
        // A manual step after the end is expected to come back to index 3, the track the shuffled
        // order began with.
        playlist.next(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
    }

    /**
     * At index 2, the last of three tracks: OFF stays at 2 and returns false, ONE_TRACK returns
     * true and stays at 2, and ALL_TRACKS wraps to 0.
     */
    @Test
    public void theRepeatModeDecidesWhatFollowsTheLastTrack() {
        Playlist playlist = tracks("a", 3);
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // From index 0, previous wraps to the last index, 2, even with repeat OFF.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next from the last track wraps to 0 even with repeat OFF; only the automatic
        // step honours OFF.
        assertTrue(playlist.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    /**
     * isSameAs compares ids regardless of size, isIdenticalTo holds only for the same object, and
     * sharesOrderWith holds for two unshuffled lists of one id.
     */
    @Test
    public void listsAreTheSameByIdAndIdenticalOnlyAsOneObject() {
        Playlist a = tracks("a", 3);
        Playlist sameId = tracks("a", 2);
        assertTrue(a.isSameAs(sameId));
        assertFalse(a.isIdenticalTo(sameId));
        assertTrue(a.isIdenticalTo(a));
        assertFalse(a.isSameAs(tracks("b", 3)));
        assertFalse(a.isSameAs(null));

        assertTrue(a.sharesOrderWith(sameId));
        a.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        a.shuffle();
        assertTrue(a.sharesOrderWith(a));
        // After a's shuffle, its order is expected to differ from a fresh unshuffled list with the
        // same id.
        assertFalse(a.sharesOrderWith(tracks("a", 3)));

        // Items from different lists built from the same file and title values count as the same.
        assertTrue(AudioItem.same(a.getItem(0), tracks("c", 1).getItem(0)));
        assertFalse(AudioItem.same(a.getItem(0), a.getItem(1)));
        assertFalse(AudioItem.same(a.getItem(0), null));
        assertEquals(1, a.indexOf(a.getItem(1)));
        // indexOf gives -1 for an item the list does not hold.
        assertEquals(-1, a.indexOf(AudioItem.empty()));
    }

    /**
     * Saves a list with a current index, a repeat mode and an extra artist field, then checks each
     * of them after loading.
     */
    @Test
    public void aSavedListLoadsBackWithItsTime() throws Exception {
        Playlist playlist = tracks("saved", 3);
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.getItem(2).artist = "Artist";
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "saved.json");
        Playlist loaded = loader.toPlaylist(app);
        assertFalse(loader.hasFailed());
        // The saved timestamp is taken at save time, so it is at least the time read just before.
        assertTrue(loader.timestamp >= before);
        assertEquals("saved", loaded.id);
        assertEquals("Title saved", loaded.title);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.size());
        assertEquals("Artist", loaded.getItem(2).artist);
        assertTrue(loaded.getItem(2).matches(playlist.getItem(2)));

        // A missing file makes load throw FileNotFoundException, whereas a file that is not JSON
        // loads without throwing and sets hasFailed instead.
        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = app.openFileOutput("broken.json", 0);
        out.write("not json".getBytes());
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(app, "broken.json");
        assertTrue(broken.hasFailed());
    }

    @Test
    public void anItemTravelsInAParcel() {
        AudioItem item = tracks("a", 1).getItem(0);
        item.year = "2015";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 after writing before it can be read back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        assertEquals("2015", copy.year);
        assertEquals(AudioItem.TrackType.ASSET, copy.trackType);
    }

    /**
     * Looks up the screen's four arrays by name; the lists must count as expandable before they
     * are built with the context-taking addTracks.
     */
    private static Playlist shipped(Application app, String screen) {
        int files = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
        int titles = app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName());
        int descriptions = app.getResources().getIdentifier(screen + "_track_descriptions", "array", app.getPackageName());
        int types = app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName());
        assertTrue(Playlist.isExpandable(app, types, files));
        return new Playlist.PlaylistBuilder(app).addTracks(app, files, titles, descriptions, types).build();
    }

    @Test
    public void shippedListingsExpandIntoTheirTracks() {
        // The arrays of Audio472430 give five items; item 3 is cacheable, while item 4 is a live
        // stream and so is not.
        Playlist m3u = shipped(app, "Audio472430");
        assertEquals(5, m3u.size());
        assertEquals("Track Two", m3u.getItem(1).title);
        assertEquals("Audio472430/playlist_902040_548182_472430/track2.wav", m3u.getItem(1).uri);
        assertTrue(m3u.getItem(1).isAsset());
        assertTrue(m3u.getItem(3).isCacheable());
        assertTrue(m3u.getItem(4).trackType.isLiveStream());
        assertFalse(m3u.getItem(4).isCacheable());

        Playlist pls = shipped(app, "Audio472488");
        assertEquals("Track Three", pls.getItem(2).title);
        assertEquals("Audio472488/playlist_902040_548182_472488/track3.wav", pls.getItem(2).uri);

        Playlist feed = shipped(app, "Audio472492");
        assertEquals("Episode Two", feed.getItem(2).title);
        assertEquals("Another placeholder episode.", feed.getItem(2).description);
        assertTrue(feed.getItem(2).isCacheable());
    }

    /**
     * The m3u listing has two entries and the pls listing one, so the list holds 3 items; the
     * entries with length -1 are expected to be live streams.
     */
    @Test
    public void aListingOnTheWebResolvesItsEntriesAndItsLiveStreams() throws Exception {
        MediaServer server = MediaServer.start();
        try {
            server.serve("/lists/radio.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://localhost:8089/live\n#EXTINF:200,Song\nsongs/a.mp3\n");
            server.serve("/lists/radio.pls", "audio/x-scpls", "[playlist]\nFile1=b.mp3\nLength1=-1\n");
            String[] files = { "http://localhost:8089/lists/radio.m3u", "http://localhost:8089/lists/radio.pls" };
            String[] none = { "", "" };
            Playlist playlist = new Playlist.PlaylistBuilder("web", "Web").addTracks(files, none, none, new String[] { "playlist", "playlist" }).build();
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).trackType.isLiveStream());
            assertEquals("http://localhost:8089/lists/songs/a.mp3", playlist.getItem(1).uri);
            assertTrue(playlist.getItem(1).isCacheable());
            // The pls entry has no title line, so its title is expected to be its file name,
            // b.mp3.
            assertEquals("b.mp3", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).trackType.isLiveStream());

            String[] missing = { "http://localhost:8089/lists/gone.m3u" };
            String[] one = { "" };
            // The server does not serve gone.m3u, so build is expected to return null rather than
            // an empty list.
            assertNull(new Playlist.PlaylistBuilder("web", "Web").addTracks(missing, one, one, new String[] { "playlist" }).build());
        } finally {
            server.stop();
        }
    }

    /**
     * addTracks on a listing leaves the builder pending, so cancel runs before that entry has been
     * read and build gives an empty list.
     */
    @Test
    public void aCancelledBuildReadsNoMoreEntries() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("a", "A");
        builder.addTracks(new String[] { "http://localhost:1/never.m3u" }, new String[] { "" }, new String[] { "" }, new String[] { "playlist" });
        assertTrue(builder.isPending());
        builder.cancel();
        assertEquals(0, builder.build().size());
        assertTrue(builder.isCancelled());
        assertFalse(builder.isRunning() || builder.isPending());
    }
}
