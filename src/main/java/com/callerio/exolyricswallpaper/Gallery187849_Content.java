/*
 * Supplies GalleryContent with Gallery187849's asset folder, photo file-name array and title. The
 * folder ends in a slash because GalleryContent appends a file name straight to it.
 */
package com.callerio.exolyricswallpaper;

/** A photo of Gallery187849, full size. */
public class Gallery187849_Content extends GalleryContent {

    @Override
    protected final String getPhotoFolder() {
        return "Gallery187849/gallery_902040_548182_187849/";
    }

    @Override
    protected final int getPhotoFilesArray() {
        return R.array.Gallery187849_photo_files;
    }

    @Override
    protected final int getTitleResource() {
        return R.string.Gallery187849_activity_title;
    }
}
