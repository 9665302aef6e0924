package com.callerio.exolyricswallpaper;

final class Audio472489$18 implements Runnable {
   final Audio472489 this$0;
   final AudioItem val$audioItem;

   Audio472489$18(Audio472489 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   /**
    * Used when no track info is available. It shows dialog 2 with just the item's title and
    * description.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio472489.access$4900(this.this$0);
      Audio472489.access$5100(this.this$0);
      this.this$0.trackTitle = this.val$audioItem.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$audioItem.description;
      Audio472489.access$4700(this.this$0);
      this.this$0.infoReady = true;
      this.this$0.showDialog(2);
   }
}
