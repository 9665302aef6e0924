package com.callerio.exolyricswallpaper;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for Robolectric's own WallpaperManager shadow, which at SDK 35 names a class of a later
 * SDK and fails to load. Records the image that is set.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {

    static byte[] lastImage;

    @Implementation
    protected boolean isWallpaperSupported() {
        return true;
    }

    @Implementation
    protected boolean isSetWallpaperAllowed() {
        return true;
    }

    @Implementation
    protected void setStream(InputStream stream) throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) != -1;) {
            image.write(buffer, 0, read);
        }
        lastImage = image.toByteArray();
    }
}
