package com.callerio.exolyricswallpaper;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map in FILENAME, registers it under that name and replies LOADED, or
 * FILE_NOT_FOUND or ERROR; the MERGE_AND_DELETE flag goes back with the reply.
 */
public class AudioCacheLoader extends CacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Intent reply = new Intent().putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        String result = "ERROR";
        try {
            AudioCacheService.registerCacheMap(filename, read(filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reply(result, reply);
    }
}
