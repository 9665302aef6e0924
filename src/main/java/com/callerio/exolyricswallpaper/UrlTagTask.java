/*
 * Reads the title, artist, album and year tags of one track and hands them to a listener.
 * doInBackground picks a network or local data source by the string's prefix, read copies the four
 * tags into a TrackInfo, and release frees the retriever whether or not reading worked.
 * onPostExecute passes the result to deliver, which calls onTrackInfo for a TrackInfo and
 * onTrackInfoQueryFailure for anything else. A cancelled task only reports the cancellation.
 */
package com.callerio.exolyricswallpaper;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track on the web or in a file. */
class UrlTagTask extends TrackInfoTask<String> {

    private final TrackInfoListener listener;

    UrlTagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            // A source or read that throws gives -1 instead of a TrackInfo, which deliver turns
            // into onTrackInfoQueryFailure.
            return -1;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(listener, result);
    }

    @Override
    protected void onCancelled() {
        listener.onTrackInfoQueryCancelled();
    }

    /**
     * extractMetadata gives null for a tag the track lacks, so any of the four fields may be null.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing held
        } catch (RuntimeException e) {
            // nothing held
        }
    }

    static void deliver(TrackInfoListener listener, Object result) {
        if (result instanceof TrackInfo) {
            listener.onTrackInfo((TrackInfo) result);
        } else {
            listener.onTrackInfoQueryFailure();
        }
    }
}
