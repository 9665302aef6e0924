/*
 * Turns the outcome of a track-info query for one item into the activity's track-info dialog:
 * fields are filled, scroll and item state reset, and the dialog shown. Failure takes the same
 * path with no data; cancellation does nothing.
 */
package com.callerio.exolyricswallpaper;

final class Audio472489_TrackInfoDialogListener implements TrackInfoListener {
   final Audio472489 activity;
   final AudioItem item;

   Audio472489_TrackInfoDialogListener(Audio472489 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before the fields are filled. showingTrackInfo is then set before
      // dialog 2 is shown, so the dialog is built from complete data.
      activity.removeDialog(Audio472489.GETTING_TRACK_INFO);
      activity.clearTrackInfoTask();
      activity.trackTitle = item.title;
      // Without a result, artist, album and year become empty strings; title and description
      // always come from the item.
      if(trackInfo != null) {
         activity.trackArtist = trackInfo.artist;
         activity.trackAlbum = trackInfo.album;
         activity.trackYear = trackInfo.year;
      } else {
         activity.trackArtist = "";
         activity.trackAlbum = "";
         activity.trackYear = "";
      }

      activity.trackShoutcast = "";
      activity.trackDescription = item.description;
      activity.resetTrackInfoScroll();
      activity.showingTrackInfo = true;
      activity.clearTrackInfoItem();
      activity.showDialog(Audio472489.TRACK_INFO);
   }

   @Override
   public final void onTrackInfoQueryFailure() {
      onTrackInfo(null);
   }

   @Override
   public final void onTrackInfoQueryCancelled() {
   }
}
