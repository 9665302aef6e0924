/*
 * Closes the track-info progress dialog and shows a long toast saying no track info could be
 * fetched; the track fields are left untouched.
 */
package com.callerio.exolyricswallpaper;

import android.widget.Toast;

final class Audio472489_TrackInfoErrorRunnable implements Runnable {
   final Audio472489 activity;


   Audio472489_TrackInfoErrorRunnable(Audio472489 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(Audio472489.GETTING_TRACK_INFO);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
