package com.callerio.exolyricswallpaper;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread twice a second, from start until stop. */
class BlinkTimer {

    private static final long PERIOD = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD);
            }
        };
    }

    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
