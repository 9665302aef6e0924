/*
 * Decodes images from the app's assets on AsyncTask's thread pool and keeps them in one
 * process-wide LRU memory cache keyed by asset path. load answers from the cache at once, or
 * returns null and later hands the decoded image to an ImageLoadCallback on the main thread.
 * Decoding reads the image bounds first and picks a power-of-two sample size that fits the limits
 * recorded in TextureLimits.
 */
package com.callerio.exolyricswallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images from the assets in the background and keeps them in a memory cache. A bitmap is
 * scaled down to the canvas limits of TextureLimits once those are recorded.
 */
final class ImageLoader {

    private static ImageLoader instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> cache;

    private ImageLoader(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        this.context = context.getApplicationContext();
        // The budget is an eighth of the heap limit in bytes, matching sizeOf's byte counts: a 256
        // MB heap allows 32 MB of bitmaps.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    /**
     * Synchronized so that two threads asking at once still get a single instance.
     */
    static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Returns the cached image of the asset at once; otherwise returns null, loads it in the
     * background and hands it to the callback.
     */
    BitmapDrawable load(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // The thread pool lets several images decode at once instead of one after another.
        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                Bitmap bitmap = decode(assetPath);
                return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
            }

            @Override
            protected void onPostExecute(BitmapDrawable image) {
                // A failed decode is not cached and the callback isn't told, so the view keeps
                // what it already shows.
                if (image != null) {
                    cache.put(assetPath, image);
                    callback.onLoaded(image);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }

    private Bitmap decode(String assetPath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the width and height, without allocating pixels.
            options.inJustDecodeBounds = true;
            decode(assetPath, options);
            options.inSampleSize = 1;
            // A limit of 0 means none is recorded and doesn't scale. Otherwise the sample size
            // doubles until both sides fit: 5000 px wide with a 2048 limit goes 1, 2, 4, giving
            // 1250 px.
            while ((TextureLimits.maxWidth > 0 && options.outWidth / options.inSampleSize > TextureLimits.maxWidth)
                    || (TextureLimits.maxHeight > 0 && options.outHeight / options.inSampleSize > TextureLimits.maxHeight)) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(assetPath, options);
        } catch (IOException e) {
            // A missing or unreadable asset gives null, as an undecodable one does.
            return null;
        }
    }

    private Bitmap decode(String assetPath, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
