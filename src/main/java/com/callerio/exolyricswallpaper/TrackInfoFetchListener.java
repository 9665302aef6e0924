package com.callerio.exolyricswallpaper;

/**
 * Listener called when the track information search has completed
 *
 * @see InfoFetchTask
 */
final class TrackInfoFetchListener implements InfoFetchTask.ResultListener {
    final AudioItem item;
    final Audio472492 activity;

    /**
     * Instantiates a <code>TrackInfoFetchListener</code> for the specified track item and activity
     *
     * @param activity the {@link Audio472492}
     * @param item the active {@link AudioItem}
     */
    TrackInfoFetchListener(Audio472492 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Processes track search results from <code>InfoFetchTask</code> and displays them
     * to the user
     *
     * @param result the track search results {@link LoadResult} from the {@link InfoFetchTask}
     * @see InfoFetchTask.ResultListener#onLoaded(LoadResult)
     */
    @Override
    public final void onLoaded(LoadResult result) {
        // Display is left entirely to the activity, together with the item this listener was
        // created for.
        activity.showTrackInfo(item, result);
    }

    /**
     * Stores the fetched text on the activity when the status code is -1 or -3
     *
     * @param html the fetched text
     * @param code the status code
     * @see InfoFetchTask.ResultListener#onStreamInfoQueryFailure(String, int)
     */
    @Override
    public final void onStreamInfoQueryFailure(String html, int code) {
        // Only codes -1 and -3 store the text. Any other code leaves the activity's last fetched
        // text unchanged.
        if ((code == -1 || code == -3))
            activity.lastBadHtml = html;
        activity.showTrackInfo(item, null);
    }

    @Override
    public final void onStreamInfoQueryCancelled() {
    }
}
