/*
 * Runs on the activity to close the progress dialog, drop the pending track-info request and open
 * the track info dialog filled from the audio item alone, with artist, album, year and Shoutcast
 * left empty.
 */
package com.callerio.exolyricswallpaper;

final class Audio472489_ShowTrackInfoRunnable implements Runnable {
   final Audio472489 activity;
   final AudioItem item;

   Audio472489_ShowTrackInfoRunnable(Audio472489 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Used when no track info is available. It shows dialog 2 with just the item's title and
    * description.
    */
   @Override
   public final void run() {
      activity.removeDialog(Audio472489.GETTING_TRACK_INFO);
      activity.clearTrackInfoTask();
      activity.clearTrackInfoItem();
      activity.trackTitle = item.title;
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
      activity.trackShoutcast = "";
      activity.trackDescription = item.description;
      activity.resetTrackInfoScroll();
      // The flag is set before showDialog, so it is already true when the dialog is created.
      activity.showingTrackInfo = true;
      activity.showDialog(Audio472489.TRACK_INFO);
   }
}
