package com.callerio.exolyricswallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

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
}
