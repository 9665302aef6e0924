/*
 * Drives AudioCacheService through a ServiceHost and local broadcasts, checking that cache entries
 * and download results land in the cache file they belong to. The test clears the static cacheMaps
 * first, sets an entry before any file is chosen, then switches files and sends downloader
 * broadcasts tagged with a cache file name. A result for a file not in use is written to that file
 * on disk. A cancel tagged with the old file still ends the foreground state of a download
 * requested under it.
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The song cache's workers, where no song screen leads. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the broadcast actions and extras the downloader and cache exchange, as this test
     * spells them.
     */
    private static final String P = "example.exolyricswallpaper.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void entriesAndDownloadsFollowTheirCacheFile() throws Exception {
        // cacheMaps is static and outlives a test, so it is cleared first; otherwise a map left by
        // another test would answer here.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ServiceHost host = new ServiceHost(app);
        // what the cache knew before it had a file goes into its first file
        host.cache.setItemStatus("http://localhost:8089/early.mp3", CacheItem.CacheState.QUEUED);
        // The entry queued before any file was set carries into the first file, and after the host
        // runs, the cache reports it downloaded.
        host.cache.changeCacheFile(CacheSettings.CACHE_FILE);
        host.run();
        assertTrue(host.cache.isDownloaded("http://localhost:8089/early.mp3"));
        List<String> downloaded = new ArrayList<String>();
        // Records each DOWNLOADED broadcast the cache sends, as its from-URI and to-path extras.
        IntentFilterReceiver.listen(app, P + "AudioCache.broadcast.DOWNLOADED", downloaded, P + "extra.FROM_URI", P + "extra.TO_PATH");

        // the downloader finishes a request made while another cache file was in use
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(P + "extra.FROM_URI", "http://localhost:8089/a.mp3")
                .putExtra(P + "extra.TO_PATH", "/cache/a.mp3"));
        host.run();

        // The broadcast named other.dat, not the file in use, so the current map gains nothing.
        // other.dat on disk records the path, the cached flag and the DOWNLOADED state, and the
        // cache still relays the broadcast once.
        assertTrue(!host.cache.isDownloaded("http://localhost:8089/a.mp3"));
        AudioCacheMap other = AudioCacheMap.fromJson(Playlist.readText(app.openFileInput("other.dat")));
        assertEquals("/cache/a.mp3", other.getPath("http://localhost:8089/a.mp3"));
        assertTrue(other.getItem("http://localhost:8089/a.mp3").cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState("http://localhost:8089/a.mp3"));
        assertEquals("[http://localhost:8089/a.mp3 /cache/a.mp3]", downloaded.toString());

        // a download asked for before the file changed, then cancelled, is no longer waited for
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.cache.download("http://localhost:8089/b.mp3");
        // The pending download keeps the service in the foreground. The cancel below carries the
        // file name that was in use when the download was asked for, and it must still end that
        // state after the switch to other.dat.
        assertFalse(shadowOf(host.cache).isForegroundStopped());
        host.cache.changeCacheFile("other.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", CacheSettings.CACHE_FILE)
                .putExtra(P + "extra.FROM_URI", "http://localhost:8089/b.mp3"));
        ServiceHost.idle();
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }
}
