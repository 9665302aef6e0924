package com.callerio.exolyricswallpaper;

final class Audio472489$17 implements TrackInfoListener {
   final Audio472489 this$0;
   final AudioItem val$audioItem;

   Audio472489$17(Audio472489 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before the fields are filled. infoReady is then set before dialog 2 is
      // shown, so the dialog is built from complete data.
      this.this$0.removeDialog(3);
      Audio472489.access$4900(this.this$0);
      this.this$0.trackTitle = this.val$audioItem.title;
      // When there is no track info, the fields are set to empty strings rather than null.
      if(trackInfo != null) {
         this.this$0.trackArtist = trackInfo.artist;
         this.this$0.trackAlbum = trackInfo.album;
         this.this$0.trackYear = trackInfo.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$audioItem.description;
      Audio472489.access$4700(this.this$0);
      this.this$0.infoReady = true;
      Audio472489.access$5100(this.this$0);
      this.this$0.showDialog(2);
   }

   @Override
   public final void onTrackInfoQueryFailure() {
      onTrackInfo(null);
   }

   @Override
   public final void onTrackInfoQueryCancelled() {
   }
}
