package com.callerio.exolyricswallpaper;

/**
 * Listener called when the track information has been retrieved
 *
 * @see TrackInfoListener
 */
final class TrackInfoDialogListener implements TrackInfoListener {
    final AudioItem item;
    final Audio472492 activity;

    /**
     * Instantiates a <code>TrackInfoDialogListener</code> for the specified track item and activity
     *
     * @param activity the {@link Audio472492}
     * @param item the active {@link AudioItem}
     */
    TrackInfoDialogListener(Audio472492 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills in the track details and shows the track info dialog
     *
     * @param trackInfo the retrieved track details, or null if there are none
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // With no details, the fields are cleared so values from a previous track are not
            // shown.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog is built from the fields above when showDialog runs, so it opens with the new
        // values.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }

    @Override
    public final void onTrackInfoQueryFailure() {
        onTrackInfo(null);
    }

    @Override
    public final void onTrackInfoQueryCancelled() {
    }
}
