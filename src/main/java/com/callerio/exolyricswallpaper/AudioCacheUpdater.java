/*
 * Runs as a CacheWorker intent handler. It takes the registered map for the file or loads it,
 * marks the key as pinned and DOWNLOADED at the new path, and writes the whole map back.
 */
package com.callerio.exolyricswallpaper;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the current one
 * (AUDIO_CACHE_FILENAME), saves that file and replies SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends CacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        runInForeground();
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // If no map is registered, the file is read; if the file does not exist yet, an empty
            // map is used. Either way it is registered, so later lookups get this same object.
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                try {
                    map = read(filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerCacheMap(filename, map);
            }
            // If the key already had a different file that still exists, setPath deletes it.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            write(filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply copies the request, so every extra it carried comes back with the result.
        reply(result, new Intent(intent));
    }
}
