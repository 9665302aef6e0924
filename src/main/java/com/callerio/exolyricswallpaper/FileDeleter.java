package com.callerio.exolyricswallpaper;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback on it. */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
