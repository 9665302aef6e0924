package com.callerio.exolyricswallpaper;

final class Audio472489$16 implements InfoFetchTask.ResultListener {
   final Audio472489 this$0;
   final AudioItem val$audioItem;

   Audio472489$16(Audio472489 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onFilenameResolved(String message, int code) {
      // Only codes -3 and -1 store the message. Other error codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.errorMessage = message;
      }
      Audio472489.access$3200(this.this$0, this.val$audioItem, null);
   }

   @Override
   public final void onStreamInfoQueryCancelled() {
   }

   @Override
   public final void onLoaded(LoadResult result) {
      // Passes the result on with the audio item captured at creation.
      Audio472489.access$3200(this.this$0, this.val$audioItem, result);
   }
}
