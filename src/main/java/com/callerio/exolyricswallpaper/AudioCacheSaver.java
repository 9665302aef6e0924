/*
 * Runs as a CacheWorker intent handler. It looks up the map that AudioCacheService holds under the
 * given file name and writes it to that file. A map must already be registered there, as
 * AudioCacheLoader and AudioCacheUpdater do, before a save can succeed.
 */
package com.callerio.exolyricswallpaper;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/** Writes the cache map registered under FILENAME to that file, and replies SAVED or ERROR. */
public class AudioCacheSaver extends CacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        runInForeground();
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "ERROR";
        // With no registered map there is nothing to write, but a reply is still sent, with ERROR.
        if (map != null) {
            try {
                write(filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        reply(result, new Intent().putExtra(EXTRA + "FILENAME", filename));
    }
}
