package com.callerio.exolyricswallpaper;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the assets. */
class AssetTagTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    AssetTagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return UrlTagTask.read(retriever);
        } catch (RuntimeException e) {
            return -1;
        } finally {
            UrlTagTask.release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        UrlTagTask.deliver(listener, result);
    }

    @Override
    protected void onCancelled() {
        listener.onTrackInfoQueryCancelled();
    }
}
