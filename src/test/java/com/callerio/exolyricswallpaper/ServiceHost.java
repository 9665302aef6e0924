package com.callerio.exolyricswallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the system's part for the app's services, which Robolectric only records: binds the song
 * screens to one AudioService and one AudioCacheService, and runs every service the app starts,
 * an IntentService's work on a new instance as its worker thread would.
 */
final class ServiceHost {

    final Application app;
    final AudioService audio;
    final AudioCacheService cache;

    ServiceHost(Application app) {
        this.app = app;
        freshBroadcasts();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName player = new ComponentName(app, AudioService.class);
        for (String action : new String[] { "START", "PLAY" }) {
            Intent bind = new Intent("com.callerio.exolyricswallpaper.audio.action." + action).setComponent(player);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, player, audio.onBind(null));
        }
        ComponentName songCache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(songCache), songCache, cache.onBind(null));
    }

    /** Runs the services started so far, and those they start, and returns their intents. */
    List<Intent> run() {
        List<Intent> ran = new ArrayList<Intent>();
        idle();
        for (Intent intent; (intent = next()) != null; idle()) {
            ran.add(intent);
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                // Robolectric records a bind as a start too: the bind intent has no action
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL")) {
                Robolectric.buildService(type).create().get().onStartCommand(intent, 0, 1);
            } else {
                IntentService service = (IntentService) Robolectric.buildService(type).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        }
        return ran;
    }

    /** The next started service; a cancel first, as it takes effect when it arrives. */
    private Intent next() {
        List<Intent> started = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            started.add(intent);
        }
        Intent next = started.isEmpty() ? null : started.get(0);
        for (Intent intent : started) {
            if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL")) {
                next = intent;
                break;
            }
        }
        for (Intent intent : started) {
            if (intent != next) {
                app.startService(intent);
            }
        }
        return next;
    }

    /**
     * The support library keeps one LocalBroadcastManager for the process; Robolectric makes a new
     * application for each test but leaves it, with the receivers of the tests before.
     */
    static void freshBroadcasts() {
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
