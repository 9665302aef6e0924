package com.callerio.exolyricswallpaper;

/**
 * Runnable that displays the track info dialog
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio472492 activity;

    /**
     * Instantiates the runnable with the specified activity and audio item
     *
     * @param activity the {@link Audio472492}
     * @param item the {@link AudioItem} to display the info of
     */
    ShowTrackInfoRunnable(Audio472492 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Runs the task that displays the track info dialog
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        // Only the title and description come from the item. Artist, album and year are always
        // blank on this path.
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
