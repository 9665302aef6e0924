package com.callerio.exolyricswallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the song cache's workers share: AudioCacheService's "example." protocol, and a
 * notification for the workers it starts in the foreground.
 */
abstract class CacheWorker extends IntentService {

    static final String PREFIX = "example.exolyricswallpaper.";
    static final String EXTRA = PREFIX + "extra.";

    CacheWorker(String name) {
        super(name);
    }

    /** A service started with startForegroundService must show that it runs. */
    void runInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_worker_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
        }
    }

    /** Sends the reply as "example.exolyricswallpaper.[worker].broadcast.[result]". */
    void reply(String result, Intent reply) {
        reply.setAction(PREFIX + getClass().getSimpleName() + ".broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Reads the cache map in the file; FileNotFoundException when there is none. */
    AudioCacheMap read(String filename) throws IOException, JSONException {
        InputStream in = openFileInput(filename);
        try {
            return AudioCacheMap.fromJson(Playlist.readText(in));
        } finally {
            in.close();
        }
    }

    void write(String filename, AudioCacheMap map) throws IOException, JSONException {
        OutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
