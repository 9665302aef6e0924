/*
 * Forwards a stream info fetch for one item to the activity's showTrackInfo, passing the loaded
 * result, or null on failure; cancellation does nothing.
 */
package com.callerio.exolyricswallpaper;

final class Audio472489_TrackInfoFetchListener implements InfoFetchTask.ResultListener {
   final Audio472489 activity;
   final AudioItem item;

   Audio472489_TrackInfoFetchListener(Audio472489 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStreamInfoQueryFailure(String uri, int code) {
      // Only codes -3 and -1 store the uri. Other error codes are ignored.
      if(code == -3 || code == -1) {
         activity.lastBadHtml = uri;
      }
      // Every failure code still shows track info, just without a result.
      activity.showTrackInfo(item, null);
   }

   @Override
   public final void onStreamInfoQueryCancelled() {
   }

   @Override
   public final void onLoaded(LoadResult result) {
      activity.showTrackInfo(item, result);
   }
}
