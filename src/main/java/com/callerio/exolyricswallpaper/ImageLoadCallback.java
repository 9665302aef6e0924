package com.callerio.exolyricswallpaper;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a loaded image into its view, unless the view has been rebound to another image since:
 * the view's tag holds the path it still waits for.
 */
class ImageLoadCallback {

    private final ImageView view;
    private final String path;

    ImageLoadCallback(ImageView view, String path) {
        this.view = view;
        this.path = path;
    }

    void onLoaded(BitmapDrawable image) {
        if (path.equals(view.getTag())) {
            view.setImageDrawable(image);
            view.setTag(null);
        }
    }
}
