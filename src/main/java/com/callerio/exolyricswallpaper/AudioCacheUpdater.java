package com.callerio.exolyricswallpaper;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                map = read(filename);
                AudioCacheService.registerCacheMap(filename, map);
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(map.toJson().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reply(result, new Intent(intent));
    }

    private AudioCacheMap read(String filename) throws IOException, JSONException {
        try {
            InputStream in = openFileInput(filename);
            try {
                return AudioCacheMap.fromJson(Playlist.readText(in));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
