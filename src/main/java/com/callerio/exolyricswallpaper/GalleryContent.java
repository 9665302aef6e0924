/*
 * Shows one photo of a gallery full screen: the one at the index_position extra. Subclasses supply
 * the asset folder, the string-array resource of file names, and the title. onCreate joins folder
 * and file name into an asset path, tags the ImageView with that path and asks ImageLoader for the
 * image. A cached image is shown at once; otherwise ImageLoadCallback shows it once loaded, if the
 * tag still matches.
 */
package com.callerio.exolyricswallpaper;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A photo of a gallery, full size: the one at the "index_position" extra. Each gallery's
 * GalleryNNN_Content names its photos.
 */
abstract class GalleryContent extends AndromoActivity {

    private static AndromoActivity.PolicyChecker policyChecker = new AndromoActivity.PolicyChecker();

    /** The gallery's asset folder. */
    protected abstract String getPhotoFolder();

    protected abstract int getPhotoFilesArray();

    protected abstract int getTitleResource();

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(getTitleResource());
    }

    @Override
    protected final boolean isAdEnabled() {
        return policyChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.photo_content);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the first photo is shown.
        int position = getIntent().getIntExtra("index_position", 0);
        String path = getPhotoFolder() + getResources().getStringArray(getPhotoFilesArray())[position];
        ImageView photo = (ImageView) findViewById(R.id.photo);
        // The tag is set before loading so that the callback finds the view still waiting for this
        // path.
        photo.setTag(path);
        BitmapDrawable image = ImageLoader.getInstance(this).load(path, new ImageLoadCallback(photo, path));
        if (image != null) {
            photo.setImageDrawable(image);
            // The image came from the cache, so the view no longer waits for a load.
            photo.setTag(null);
        }
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
