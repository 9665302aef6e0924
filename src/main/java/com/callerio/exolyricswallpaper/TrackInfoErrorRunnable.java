package com.callerio.exolyricswallpaper;

import android.widget.Toast;

/**
 * Runnable that tells the user track info is currently unavailable
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio472492 activity;

    TrackInfoErrorRunnable(Audio472492 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast. Toast.makeText needs a thread with a Looper.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
