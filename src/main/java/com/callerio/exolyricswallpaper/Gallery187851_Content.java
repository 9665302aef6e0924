/*
 * Supplies GalleryContent with Gallery187851's asset folder, photo file-name array and title. The
 * folder ends in a slash because GalleryContent appends a file name straight to it.
 */
package com.callerio.exolyricswallpaper;

/** A photo of Gallery187851, full size. */
public class Gallery187851_Content extends GalleryContent {

    @Override
    protected final String getPhotoFolder() {
        return "Gallery187851/gallery_902040_548182_187851/";
    }

    @Override
    protected final int getPhotoFilesArray() {
        return R.array.Gallery187851_photo_files;
    }

    @Override
    protected final int getTitleResource() {
        return R.string.Gallery187851_activity_title;
    }
}
