/*
 * Supplies GalleryContent with Gallery187850's asset folder, photo file-name array and title. The
 * folder ends in a slash because GalleryContent appends a file name straight to it.
 */
package com.callerio.exolyricswallpaper;

/** A photo of Gallery187850, full size. */
public class Gallery187850_Content extends GalleryContent {

    @Override
    protected final String getPhotoFolder() {
        return "Gallery187850/gallery_902040_548182_187850/";
    }

    @Override
    protected final int getPhotoFilesArray() {
        return R.array.Gallery187850_photo_files;
    }

    @Override
    protected final int getTitleResource() {
        return R.string.Gallery187850_activity_title;
    }
}
